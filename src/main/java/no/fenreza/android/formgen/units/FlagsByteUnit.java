package no.fenreza.android.formgen.units;

import no.fenreza.android.formgen.DataUnit;
import no.fenreza.lib.util.ServiceStatus;

/** Format a single byte to a string with 8 digits, representing boolean, bit
 * states from 0 (lowest bit) to 7 (highest bit). If the bit at index i
 * is set, the string will have a '1' at index i, else a '0'. */
public class FlagsByteUnit extends DataUnit {

	public FlagsByteUnit() {
		super(37, 0);
	}

	@Override
	public double convertFromBase(Number value) {
		return value.doubleValue();
	}

	@Override
	public double convertToBase(Number value) {
		byte val = value.byteValue();
		// Unlike convertFromBase, this does not return the same number. It maps the flag byte to a
		// status category through ServiceStatus.
		return (double)ServiceStatus.statusCatFromFlags(val);
	}

	@Override
	public String format(Number value) {
		return format(value, 8);
	}
	
	public String format(Number value, int digits) {
		sb.setLength(0);
		byte val = value.byteValue();
		int dig = 1;
		// The mask doubles from 0x01. The eighth mask is 0x80 as a negative byte, which still
		// tests bit 7 of val.
		for(byte mask = 0x01; mask<=0x7F && dig<=digits; mask*=2, dig++)
		{
			if((val&mask)!=0)
				sb.append('1');
			else
				sb.append('0');
		}
		return sb.toString();
	}

}
