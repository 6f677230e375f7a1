/*
 * Narrows MetaItemNode to numeric types and adds an optional minimum and maximum, checked before
 * the inherited validity rules. Each constructor throws when a non-numeric type is given or
 * inferred, but a null type from a null default is allowed.
 */
package no.fenreza.lib.dm;

/**
 * <p>
 * Meta description of a number item node. When created inside a structure, empty
 * DataItemNodes may automatically be created according to the specifications of
 * this meta node.
 */

public class MetaNumberNode extends MetaItemNode {
	/**
	 * Both bounds start as NaN; any comparison with NaN is false, so a NaN bound rejects nothing.
	 */
	double minValue = Double.NaN, maxValue = Double.NaN;

	public MetaNumberNode(String name, Object defaultValue) {
		super(name, defaultValue);
		if (type != null && !type.isNumber()) {
			throw new IllegalArgumentException(
					"MetaNumberNode must have numeric DataType");
		}
	}

	public MetaNumberNode(String name, Object defaultValue, int unit) {
		super(name, defaultValue, unit);
		if (type != null && !type.isNumber()) {
			throw new IllegalArgumentException(
					"MetaNumberNode must have numeric DataType");
		}
	}

	public MetaNumberNode(String name, MetaItemNode.DataType type,
			Object defaultValue, int cardinality, int unit) {
		super(name, type, defaultValue, cardinality, unit);
		if (type != null && !type.isNumber()) {
			throw new IllegalArgumentException(
					"MetaNumberNode must have numeric DataType");
		}
	}

	public MetaNumberNode(String name, Object defaultValue, double min,
			double max) {
		this(name, defaultValue);
		minValue = min;
		maxValue = max;
	}

	public MetaNumberNode setRange(double min, double max) {
		minValue = min;
		maxValue = max;
		return this;
	}

	public void setMinValue(double min) {
		minValue = min;
	}

	public void setMaxValue(double max) {
		maxValue = max;
	}

	public double getMinValue() {
		return minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public boolean isValid(Object value) {
		// Range checks apply only to Number values, compared as doubles; with a range of 0 to 10,
		// 12 fails here, while 5 goes on to the class and validator checks in super.
		if (value instanceof Number) {
			double dval = ((Number) value).doubleValue();

			if (minValue != Double.NaN && dval < minValue) {
				return false;
			}
			if (maxValue != Double.NaN && dval > maxValue) {
				return false;
			}
		}
		return super.isValid(value);
	}

}
