package no.fenreza.android.util;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

import no.fenreza.android.R;
import no.fenreza.lib.util.TimeUtil;

/**
 * Simple class simplifying display of date and time. Generates formatted date and time strings.
 * Useful areas include calendar display and time interval (for timers).
 * Locale-dependent strings are stored as resources and can be overridden to provide support for multiple languages.
 */
public class DateTimeText {
	
	protected Context context = null;
	/**
	 * sb and cal are reused by every call, so calls on one instance must not overlap.
	 */
	protected StringBuilder sb = new StringBuilder();
	protected Calendar cal = new GregorianCalendar();
	protected Calendar cal2 = new GregorianCalendar();
	
	private String[] dayStrings;
	private String[] monthStrings;
	private String[] amPmStrings;
	
	public DateTimeText(Context c) {
		context = c;
		// Indexing assumes the weekday array starts at Sunday with 7 entries, months start at
		// January with 12, and am/pm has 2.
		dayStrings = context.getResources().getStringArray(R.array.tlib_weekdays);
		monthStrings = context.getResources().getStringArray(R.array.tlib_months);
		amPmStrings = context.getResources().getStringArray(R.array.tlib_ampm);
	}

	/**
	 * Get a string representation of weekday.
	 * @param c Calendar containing the day.
	 * @return Weekday to be used in a string.
	 */
	protected String getDayString(Calendar c) {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7. Friday, 6, gives index 5.
		return dayStrings[c.get(Calendar.DAY_OF_WEEK)-Calendar.SUNDAY];
	}

	/**
	 * Get a string representation of a month.
	 * @param c Calendar containing the month.
	 * @return Month string to be used in a date.
	 */
	protected String getMonthString(Calendar c) {
		// MONTH is zero-based and JANUARY is 0, so February gives index 1.
		return monthStrings[c.get(Calendar.MONTH)-Calendar.JANUARY];
	}

	/**
	 * Create date string from template.
	 * 
	 * Formatted output can be produced based on tags for day, month year, either as number or text.
	 * Tags:<br>
	 * d = day<br>
	 * W = weekday string<br>
	 * m = month<br>
	 * M = month string<br>
	 * y = year<br>
	 * <p>
	 * Any other characters included in template will appear as is in output.
	 * <p>
	 * Capitalized names indicate string-representations, while non-capitalized names produces numbers as text.
	 * Example 1: The template "W d M y" will produce something like this: "Fri 14 Feb 2014". (A week day string, day 14, month "February" and year "2014")
	 * Example 2: Using "d/m/y" for the same date will produce something like this: "14/2/2014".
	 * <p>
	 * If the first character is a string tag, the result will be capitalized.
	 * Example: template: M d => result: February 14
	 * 
	 * @param date Date in milliseconds.
	 * @param template Template used to create string.
	 * @return The resulting string.
	 */
	public String dateString(long date, String template) {
		sb.setLength(0);
		cal.setTimeInMillis(date);
		for(int i = 0; i < template.length(); i++) {
			switch(template.charAt(i)) {
			case 'd':
				// Day numbers are not zero-padded: the 5th prints "5".
				sb.append(cal.get(Calendar.DAY_OF_MONTH));
				break;
			case 'W':
				String day = getDayString(cal);
				// Only a string tag at position 0 is capitalized. "d W" keeps the weekday as
				// stored.
				if(i == 0) {
					sb.append(day.substring(0,1).toUpperCase()).append(day.substring(1));
				} else {
					sb.append(day);
				}
				break;
			case 'm':
				// MONTH is zero-based, so 1 is added: February prints "2", unpadded.
				sb.append(cal.get(Calendar.MONTH) + 1);
				break;
			case 'M':
				String month = getMonthString(cal);
				if(i == 0) {
					sb.append(month.substring(0,1).toUpperCase()).append(month.substring(1));
				} else {
					sb.append(month);
				}
				break;
			case 'y':
				sb.append(cal.get(Calendar.YEAR));
				break;
			default:
				sb.append(template.charAt(i));
				break;
			}			
		}
		return sb.toString();
	}

	/**
	 * Create time string from template.
	 * 
	 * Pattern elements: h=12-hour, H=24-hour, A=AM/PM, m=min, s=sec
	 * Minutes and seconds are always written with two digits.
	 * Any other characters included in template will appear as is in output.
	 * <p>
	 * Example 1: h:m A => Display time of day on a 12-hour clock
	 * Example 2: H:m => Display time of day on a 24-hour clock
	 * 
	 * @param time Time in milliseconds.
	 * @param template Template used to create string.
	 * @return The resulting string.
	 */
	public String timeString(long time, String template) {
		sb.setLength(0);
		cal.setTimeInMillis(time);
		for(int i = 0; i < template.length(); i++) {
			switch(template.charAt(i)) {
			case 'H':
				// Not padded: 09:05 with "H:m" gives "9:05".
				sb.append(cal.get(Calendar.HOUR_OF_DAY));
				break;
			case 'h':
				int h = cal.get(Calendar.HOUR);
				// HOUR runs 0 to 11, and 0 is shown as 12. So 00:30 gives "12" and 13:05 gives
				// "1".
				if(h == 0) {
					h = 12;
				}
				sb.append(h);
				break;
			case 'm':
				addTwoDigits(sb, cal.get(Calendar.MINUTE));
				break;
			case 's':
				addTwoDigits(sb, cal.get(Calendar.SECOND));
				break;
			case 'A':
				// AM_PM is 0 or 1 and indexes amPmStrings directly.
				sb.append(amPmStrings[cal.get(Calendar.AM_PM)]);
				break;
			default:
				sb.append(template.charAt(i));
				break;
			}			
		}
		return sb.toString();
	}

	/**
	 * Get a time string in 24-hour format.
	 * @param relDay Current time, not used.
	 */
	public String relativeTimeString(long time, long relDay) {
		// relDay is ignored; the output is always 24-hour "H:m".
		return timeString(time, "H:m");
	}	
	
	/**
	 * Create string showing interval between two times.
	 * Format: 13:45 - 15:20
	 * @param from Start time of interval in milliseconds.
	 * @param to End time of interval in milliseconds.
	 * @return The resulting string.
	 */
	public String intervalString(long from, long to) {
		String time = timeString(from, "H:m");
		// Equal times give a single time, "13:45". Otherwise the result is "13:45 - 15:20".
		if(from != to) {
			time += " - " + timeString(to, "H:m");
		}
		return time;
	}
	
	/**
	 * Create string describing the length of a time interval.
	 * @param interval Length of the interval.
	 */
	public String intervalString(long interval) {
		return TimeUtil.intervalString(interval);
	}
	
	/**
	 * Create string showing interval between two times.
	 * Currently the same as {@link #intervalString(long, long)}; the current time is not used.
	 * @param from Start time of interval in milliseconds.
	 * @param to End time of interval in milliseconds.
	 * @return The resulting string.
	 */
	public String relativeIntervalString(long from, long to, long time) {
		String s = intervalString(from, to);
		return s;
	}

	/**
	 * Create string showing time until a given time.
	 * @param timeDiff Time remaining.
	 * @return The interval as text.
	 */
	public String timeUntil(long timeDiff) {
		return intervalString(timeDiff);
	}
	
	/**
	 * Add two digits to StringBuilder.
	 */
	protected void addTwoDigits(StringBuilder s, int i) {
		// Values above 99 keep only their last two digits: 123 gives "23" and 5 gives "05".
		if(i > 99) {
			i = i % 100;
		}
		if(i < 10) {
			s.append('0');
		}
		s.append(i);
	}

	
}
