package no.fenreza.android.formgen.units;

import no.fenreza.android.formgen.DataUnit;

/** Format a time in whole seconds as 1 h 3 min 15 sec. Supports hours, 
 * minutes and seconds. Omits a portion if equal to 0. Separates the fields 
 * with a single space. */
public class TimeHmsUnit extends DataUnit {

	private String hrs;
	private String minl;
	private String sec;
	
	public TimeHmsUnit (String hrs, String min, String sec) {
		super(14, 15);
		this.hrs = hrs;
		this.minl = min;
		this.sec = sec;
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
		sb.setLength(0);
		// Fractional seconds are dropped. For example, 3795 gives "1 h 3 min 15 sec" with whatever
		// labels were passed in. Negative input skips hours and minutes and shows as plain
		// seconds.
		long sm = value.longValue();
		long hr = sm / 3600;
		if(hr>0) {
			sb.append(hr).append(' ').append(hrs);
			sm = sm - (hr*3600);
			if(sm>0)
				sb.append(' ');
		}
		
		long mn = (sm / 60);
		if(mn>0) {
			sb.append(mn).append(' ').append(minl);
			sm = sm - (mn*60);
			if(sm>0)
				sb.append(' ');
		}
		
		// Zero gives "0 sec" so the result is never empty. A zero remainder is left out once hours
		// or minutes are shown, so 3600 gives just the hour part.
		if(sm>0 || sb.length()==0) sb.append(sm).append(' ').append(sec);
		return sb.toString();
	}

}
