package no.fenreza.android.formgen.units;

import java.util.Calendar;
import java.util.GregorianCalendar;

import no.fenreza.android.formgen.DataUnit;
import no.fenreza.lib.util.TimeUtil;

/** Formats a time in milliseconds as a date and time string. 
 * Does not do any conversion. */
public class DateTimeUnit extends DataUnit {
	
	/**
	 * This one Calendar is reused by every format call, so an instance must not format from
	 * several threads at once.
	 */
	private Calendar cal = new GregorianCalendar();
	
	public DateTimeUnit() {
		super(38, 39);
	}

	@Override
	public double convertFromBase(Number value) {
		return value.doubleValue();
	}

	@Override
	public double convertToBase(Number value) {
		return value.doubleValue();
	}

	@Override
	public String format(Number value) {
		// The value is taken as epoch milliseconds, and any fraction is dropped.
		cal.setTimeInMillis(value.longValue());
		return TimeUtil.getStringDateTime(cal);
	}

}
