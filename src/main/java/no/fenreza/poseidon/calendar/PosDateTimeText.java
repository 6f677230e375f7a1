/*
 * Produces relative time texts. An event on the same calendar day gets a time-until string; other
 * days get the clock time followed by "tomorrow", "yesterday" or a "W"-format date. Interval texts
 * use only the start time.
 */
package no.fenreza.poseidon.calendar;

import android.content.Context;

import java.util.Calendar;

import no.fenreza.caneo.calendar.CalDateTimeText;
import no.fenreza.poseidon.R;

/** Replacing CalDateTimeText for Poseidon. Provides weekday icons and relative time texts. */
public class PosDateTimeText extends CalDateTimeText {
	/** Weekday icons, index 0 is Sunday */
	public static final int DAY_ICONS[] =   {R.drawable.sun, R.drawable.mon, R.drawable.tue, R.drawable.wed, R.drawable.thu, R.drawable.fri, R.drawable.sat, R.drawable.sun };
	/**
	 * This buffer is reused on every call and cleared with setLength(0).
	 */
	StringBuilder sb2 = new StringBuilder();

	public PosDateTimeText(Context c) {
		super(c);
	}
	
	@Override
	public String relativeTimeString(long time, long now) {
		String s;
		
		cal.setTimeInMillis(time);
		cal2.setTimeInMillis(now);

		// Subtracts day-of-year values, then adjusts the result when the two times fall in
		// different years.
		int dateDiff = cal.get(Calendar.DAY_OF_YEAR) - cal2.get(Calendar.DAY_OF_YEAR);

		if (cal.get(Calendar.YEAR)==cal2.get(Calendar.YEAR)+1) {
			// Next year: for example, time is Jan 1 and now is Dec 31 of a 365-day year. That
			// gives 1 - 365 = -364, plus 365, which equals 1, so the text says tomorrow.
			dateDiff += cal2.getActualMaximum(Calendar.DAY_OF_YEAR);
		} else if (cal.get(Calendar.YEAR)==cal2.get(Calendar.YEAR)-1) {
			// Previous year: time is Dec 31 (day 365) and now is Jan 1. That gives 365 - 1 = 364,
			// minus 365, which equals -1, so the text says yesterday.
			dateDiff -= cal.getActualMaximum(Calendar.DAY_OF_YEAR);
		} else if (cal.get(Calendar.YEAR)!=cal2.get(Calendar.YEAR)){
			// Gaps of more than one year are approximated at 365 days per year. The result only
			// has to avoid -1, 0 and 1.
			int yearDiff = cal.get(Calendar.YEAR) - cal2.get(Calendar.YEAR);
			dateDiff += yearDiff * 365;
		}
		if (dateDiff==0) {
			// On the same calendar day the text comes from the millisecond difference, which is
			// negative for past times.
			s = timeUntil(time - now);
		} else {
			sb2.setLength(0);
			sb2.append(timeString(time)).append(' ');
			if (dateDiff==1) {
				sb2.append(context.getString(R.string.ccal_reldate_tomorrow));
		    } else if (dateDiff==-1) {
		    	sb2.append(context.getString(R.string.ccal_reldate_yesterday));
		    } else {
		    	sb2.append(dateString(time,"W"));
		    }
			s = sb2.toString();
		}
		return s;
	}

    @Override
    public String relativeIntervalString(long begin, long end, long now)
    {
        // end is ignored, so an interval is described by its start time alone.
        return relativeTimeString(begin, now);
    }

}
