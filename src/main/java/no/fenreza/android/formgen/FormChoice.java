/*
 * An input that offers a list of alternatives and maps list positions to stored values and back.
 * With explicit alternative values, a position indexes that array. Without them, for integer and
 * long types the position itself is the value.
 */
package no.fenreza.android.formgen;

import no.fenreza.lib.dm.MetaItemNode.DataType;

public class FormChoice extends FormInput {
	int altLabelArray;
	int[] altLabelsRes;
	String[] altLabelsStr;
	Object[] altValues;

	public int numberOfValues() {
		return (altValues == null ? 0 : altValues.length);
	}

	public Object getValue(int i) {
		return altValues[i];
	}

	public int getAltLabelArray() {
		return altLabelArray;
	}

	public int[] getAltLabelsRes() {
		return altLabelsRes;
	}

	public String[] getAltLabelsStr() {
		return altLabelsStr;
	}

	public Object indexToValue(int index, DataType type) {
		if (altValues != null) {
			if (index >= 0 && index < altValues.length)
				return altValues[index];
		} else {
			if (type == DataType.INTEGER)
				return index;
			else if (type == DataType.LONG)
				return (long) index;
		}
		return null;
	}

	public int valueToIndex(Object value, DataType type) {
		if (value == null)
			return -1;
		if (altValues != null) {
			for (int i = 0; i < altValues.length; i++) {
				if (altValues[i].equals(value))
					return i;
			}
			// With no exact match, a numeric value picks the last alternative not above it,
			// assuming ascending values; e.g. with 10, 20, 30, the value 25 gives index 1 and 5
			// gives index 0.
			if (type != null && type.isNumber()) {
				double dval = ((Number) value).doubleValue();
				int i = altValues.length - 1;
				while (i > 0 && ((Number) altValues[i]).doubleValue() > dval)
					i--;
				return i;
			}
		} else if (type == DataType.INTEGER || type == DataType.LONG) {
			int i = ((Number) value).intValue();
			return i;
		}
		return -1;
	}

	protected FormChoice() {
		super(0, null);
	}
}
