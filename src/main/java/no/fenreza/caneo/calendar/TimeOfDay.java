package no.fenreza.caneo.calendar;

import java.util.Calendar;

/**
 * A daily period of whole hours: from is inclusive, to is exclusive.
 */
public class TimeOfDay {
	private final int from, to;
	public final String label;
	
	public TimeOfDay(int from, int to, String label) {
		this.from = from;
		this.to = to;
		this.label = label;
	}
	
	/**
	 * Check if a certain date falls within this timeperiod.
	 * @param cal a calendar with the necessary date set.
	 * @return true if the hour field of the calendar is within the period
	 */
	public boolean isInside(Calendar cal) {
		boolean inside = false;
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// When from > to the period wraps midnight: 23 to 7 covers hours 23 and 0 to 6. When from
		// equals to, no hour is inside.
		if (from > to) {
			// timeperiod has rolled over (nightperiod)
			if (hour >= from || hour < to) {
				inside = true;
			}
		}
		else if (hour >= from && hour < to) {
			inside = true;
		}
		return inside;
	}
}
