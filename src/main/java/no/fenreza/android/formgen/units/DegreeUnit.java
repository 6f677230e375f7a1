/*
 * Passes values through unchanged in both conversion directions and formats an angle as degrees,
 * minutes and truncated hundredths of seconds, reusing the inherited buffer sb on each call. The
 * sign only chooses the optional trailing label.
 */
package no.fenreza.android.formgen.units;

import no.fenreza.android.formgen.DataUnit;

/** Format a degree using format D°MM'SS.SS" followed by an optional label
 * for positive or negative values. Does not do any conversion. */
public class DegreeUnit extends DataUnit {

	final String posLabel;
	final String negLabel;
	
	public DegreeUnit(int id, int category) {
		super(id, category);
		posLabel = null;
		negLabel = null;
	}
	
	public DegreeUnit(int id, int category, String positive, String negative) {
		super(id, category);
		posLabel = positive;
		negLabel = negative;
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
		double deg = value.doubleValue();
		boolean positive = true;
		// Work on the magnitude so the casts below truncate toward zero; a negative value with no
		// negLabel shows no sign at all.
		if(deg<0) {
			deg = deg * -1.0;
			positive = false;
		}
		
		int dg = (int) deg;
		sb.setLength(0);
		sb.append(dg).append('°');
		// Example: 10.5125 gives 10°, then 0.5125*60=30.75 gives 30', then 0.75*60=45.0 gives
		// 45.00".
		deg = (deg - (double)dg) * 60.0;
		dg = (int) deg;
		addTwoDigits(dg);
		sb.append('\'');
		deg = (deg - (double)dg) * 60.0;
		dg = (int) deg;
		addTwoDigits(dg);
		sb.append('.');
		// Hundredths of a second are truncated, not rounded.
		int frac = (int)((deg - (double)dg) * 100.0);
		addTwoDigits(frac);
		sb.append('"');
		if(positive && posLabel!=null)
			sb.append(posLabel);
		else if(!positive && negLabel!=null)
			sb.append(negLabel);
		
		return sb.toString();
	}

}
