package no.fenreza.android.formgen.units;

import no.fenreza.android.formgen.DataUnit;

/** A unit that does conversions from a single scale and offset with
 * no special formatting of the resulting numeric output. For quantities measured
 * by a single scalar. */
public class SimpleUnit extends DataUnit {
	
	protected final String postfix;
	protected final double scale;
	protected final double offset;
	
	/** Unit parameters for a measure with an offset of 0. */
	public SimpleUnit(int id, int category, String label, double scale) {
		super(id, category);
		postfix = label;
		this.scale = scale;
		this.offset = 0.0;
	}
	
	public SimpleUnit(int id, int category, String label, double scale, double offset) {
		super(id, category);
		postfix = label;
		this.scale = scale;
		this.offset = offset;
	}

	@Override
	public double convertFromBase(Number value) {
		// From base is value * scale + offset, and convertToBase is the inverse. A scale of 0
		// makes convertToBase return infinity or NaN.
		return value.doubleValue()*scale + offset;
	}

	@Override
	public double convertToBase(Number value) {
		return (value.doubleValue() - offset)/scale;
	}

	@Override
	public String format(Number value) {
		// NaN is shown as "-" with no postfix.
		if(Double.isNaN(value.doubleValue())) {
			return "-";
		}
		else {
			sb.setLength(0);
			double doubleValue = value.doubleValue();
			// At most two decimals and no forced trailing zeros, so 3.14159 shows as 3.14 and 2.0
			// as 2.
			format.setMaximumFractionDigits(2);
			format.setMinimumFractionDigits(0);
			sb.append(format.format(doubleValue));
			if(postfix!=null)
			{
				sb.append(' ').append(postfix);
			}
			return sb.toString();
		}
	}

}
