/*
 * Formats durations and Calendar values as fixed text layouts and truncates Calendar fields. The
 * formatting methods reuse one static builder, cleared at the start of each call, and are
 * synchronized on the class. addTwoDigits pads or trims numbers to two digits.
 */
package no.fenreza.lib.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The formatting methods share a static StringBuilder and are therefore
 * synchronized.
 */
public class TimeUtil {
	
	private static StringBuilder sb = new StringBuilder();
	private static Calendar currentTime = new GregorianCalendar();
	
	/**
	 * Input is milliseconds truncated to whole seconds. 90061000 gives "1 days 1h 1m 1s" and 59999
	 * gives "59s". Units below seconds that are zero are omitted, so 3600000 gives "1h 0s".
	 */
	public static synchronized String intervalString(long interval) {
		sb.setLength(0);
		long l = interval / 1000;
		if (l >= 86400) {
			long hours = l / 86400;
			sb.append(hours);
			sb.append(" days ");
			l -= hours * 86400;
		}
		if (l >= 3600) {
			long hours = l / 3600;
			sb.append(hours);
			sb.append("h ");
			l -= hours * 3600;
		}
		if (l >= 60) {
			long min = l / 60;
			sb.append(min);
			sb.append("m ");
			l -= min * 60;
		}
		sb.append(l);
		sb.append('s');
		return sb.toString();
	}
	
	public static synchronized String getStringDMYHM(Calendar cal) {
		sb.setLength(0);
		addTwoDigits(sb, cal.get(Calendar.DAY_OF_MONTH));
		sb.append('.');
		// Calendar months start at 0, hence the +1.
		addTwoDigits(sb, cal.get(Calendar.MONTH) + 1);
		sb.append('.');
		sb.append(cal.get(Calendar.YEAR));
		sb.append(' ');
		addTwoDigits(sb, cal.get(Calendar.HOUR_OF_DAY));
		sb.append(':');
		addTwoDigits(sb, cal.get(Calendar.MINUTE));
		return sb.toString();
	}

	public static synchronized String getStringHMSh(Calendar cal) {
		sb.setLength(0);
		addTwoDigits(sb, cal.get(Calendar.HOUR_OF_DAY));
		sb.append(':');
		addTwoDigits(sb, cal.get(Calendar.MINUTE));
		sb.append('.');
		addTwoDigits(sb, cal.get(Calendar.SECOND));
		sb.append('.');
		// Hundredths of a second, so 987 ms prints as "98".
		addTwoDigits(sb, cal.get(Calendar.MILLISECOND) / 10);
		return sb.toString();
	}

	public static synchronized String getStringDateTime(Calendar cal) {
		sb.setLength(0);
		addTwoDigits(sb, cal.get(Calendar.DAY_OF_MONTH));
		sb.append('.');
		addTwoDigits(sb, cal.get(Calendar.MONTH) + 1);
		sb.append('.');
		sb.append(cal.get(Calendar.YEAR));
		sb.append(' ');
		addTwoDigits(sb, cal.get(Calendar.HOUR_OF_DAY));
		sb.append(':');
		addTwoDigits(sb, cal.get(Calendar.MINUTE));
		sb.append('.');
		addTwoDigits(sb, cal.get(Calendar.SECOND));
		return sb.toString();
	}
	
	private static void addTwoDigits(StringBuilder s, int i) {
		// Keeps the last two digits and pads with a zero, so 123 gives "23" and 5 gives "05".
		if (i > 99) { i = i % 100; }
		if (i < 10) {
			s.append('0');
		}
		s.append(i);
	}
	
	/**
	 * Cases fall through on purpose, so each field resets every smaller one too. HOUR_OF_DAY
	 * clears hour, minute, second and millisecond. MONTH also sets day 1 and month 0. Any field
	 * not listed changes nothing.
	 */
	public static void setFieldsToZero(Calendar cal, int topField) {
		switch (topField) {
		case Calendar.MONTH:
			cal.set(Calendar.MONTH, 0);
		case Calendar.DAY_OF_MONTH:
			cal.set(Calendar.DAY_OF_MONTH, 1);
		case Calendar.HOUR_OF_DAY:
			cal.set(Calendar.HOUR_OF_DAY, 0);
		case Calendar.MINUTE:
			cal.set(Calendar.MINUTE, 0);
		case Calendar.SECOND:
			cal.set(Calendar.SECOND, 0);
		case Calendar.MILLISECOND:
			cal.set(Calendar.MILLISECOND, 0);
		}
	}

}
