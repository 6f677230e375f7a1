/*
 * Formats calendar times with the clock format from the ccal_timeformat resource, and phrases the
 * time left until an event. Single times, intervals and relative times all use that one format,
 * while timeUntil builds its text in the inherited sb buffer and wraps it in a template string.
 */
package no.fenreza.caneo.calendar;

import android.content.Context;

import no.fenreza.android.util.DateTimeText;
import no.fenreza.caneo.R;

public class CalDateTimeText extends DateTimeText {

	private String timeFormat;
	
	public CalDateTimeText(Context context) {
		super(context);
		this.timeFormat = context.getString(R.string.ccal_timeformat);
	}
	
	public String timeString(long time) {
		return timeString(time, timeFormat);
	}

	@Override
	public String intervalString(long from, long to) {
		String result = timeString(from, timeFormat);
		// When both ends are equal the result is a single time with no " - " part.
		if (from != to)
			result += " - " + timeString(to, timeFormat);
		return result;
	}

	@Override
	public String relativeTimeString(long time, long now) {
		return timeString(time);
	}

	@Override
	public String timeUntil(long timeDiff) {
		String result;
		// Integer division truncates to whole minutes, so any difference under 60000 ms, or a
		// negative one, gives the "now" text.
		long diff = timeDiff / 60000;
		if (diff > 0) {
			sb.setLength(0);
			
			if (diff < 60) {
				sb.append(diff).append(' ');
				if (diff == 1)
					sb.append(context.getString(R.string.time_min));
				else
					sb.append(context.getString(R.string.time_minplural));
			}
			else {
				long hours = diff/60;
				// True only when more than five minutes past the whole hour: 125 minutes gives "2
				// hours", while 126 gives "more than 2 hours".
				if (hours*60 < diff - 5) {
					// if more than five minutes from round hours
					// mark as "more than x hours"
					sb.append(context.getString(R.string.ccal_timetogo_morethan)).append(' ');
				}

				sb.append(hours).append(' ');
				if (hours == 1)
					sb.append(context.getString(R.string.time_hour));
				else
					sb.append(context.getString(R.string.time_hourplural));
			}
			
			result = context.getString(R.string.ccal_timetogo_template, sb.toString());
		}
		else {
			result = context.getString(R.string.ccal_timetogo_now);
		}

		return result;
	}
}
