/*
 * Base for units that convert numbers to and from a base unit and format them.
 */
package no.fenreza.android.formgen;

import java.text.DecimalFormat;

public abstract class DataUnit {
	protected static StringBuilder sb = new StringBuilder();
	protected static DecimalFormat format = new DecimalFormat();
	public final int id;
	public final int category;
	/**
	 * Appends i to the shared builder, zero-padded and cut to two digits: 7 gives "07" and 123
	 * gives "23".
	 */
	protected static void addTwoDigits(int i) {
		if (i > 99)
			i = i % 100;
		if (i < 10)
			sb.append('0');
		sb.append(i);
	}
	public DataUnit(int id, int category) {
		this.id = id;
		this.category = category;
	}
	public abstract double convertToBase(Number value);
	public abstract double convertFromBase(Number value);
	public abstract String format(Number value);
}
