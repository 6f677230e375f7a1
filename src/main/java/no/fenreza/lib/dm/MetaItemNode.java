/*
 * Describes one value slot: its DataType, default value, unit, cardinality and an optional
 * validator. DataType converts strings and numbers into its exact Java class and returns null when
 * conversion fails, which DataValueNode.setValue uses to refuse writes. isValid checks nullness
 * against the required flag, then the exact class, then the validator. createData adds value nodes
 * to a data group from the default value, one per list element when the item allows multiples.
 */
package no.fenreza.lib.dm;

import java.util.List;

/**
 *	Meta description of an item node. When created inside a structure, empty DataItemNodes may automatically
 *  be created according to the specifications of this meta node.
 */

public class MetaItemNode extends MetaNode {
	/**
	 * Null when built from a null default; an untyped item accepts values of any class.
	 */
	final DataType type;
	final Object defaultValue;
	final int unit;
	DataValidator validator = null;

	public interface DataValidator {
		boolean isValid(Object dataValue);
	}

	public enum DataType {
		BOOLEAN(Boolean.class, false) {
			public Object parseString(String val) {
				// Accepts only "0", "1" and case-insensitive "false" or "true"; anything else
				// returns null.
				if (val.equals("0") || val.equalsIgnoreCase("false"))
					return false;
				else if (val.equals("1") || val.equalsIgnoreCase("true"))
					return true;
				else
					return null; // parsing failed

			}

			public Object parseNumber(Number val) {
				// Uses intValue, so 1.9 truncates to 1 and gives true, while 2 gives null.
				if (val.intValue() == 0)
					return false;
				else if (val.intValue() == 1)
					return true;
				else
					return null;
			}
		},

		INTEGER(Integer.class, true) {
			public Object parseString(String val) {
				Integer ret = null;
				// A failed parse returns null instead of throwing.
				try {
					ret = Integer.parseInt(val);
				} catch (NumberFormatException e) {
				}
				return ret;
			}

			public Object parseNumber(Number val) {
				// Narrows without a range check; a long beyond int range wraps.
				return val.intValue();
			}
		},

		LONG(Long.class, true) {
			public Object parseString(String val) {
				Long ret = null;
				try {
					ret = Long.parseLong(val);
				} catch (NumberFormatException e) {
				}
				return ret;
			}

			public Object parseNumber(Number val) {
				return val.longValue();
			}
		},

		FLOAT(Float.class, true) {
			public Object parseString(String val) {
				Float ret = null;
				try {
					ret = Float.parseFloat(val);
				} catch (NumberFormatException e) {
				}
				return ret;
			}

			public Object parseNumber(Number val) {
				return val.floatValue();
			}
		},

		DOUBLE(Double.class, true) {
			public Object parseString(String val) {
				Double ret = null;
				try {
					ret = Double.parseDouble(val);
				} catch (NumberFormatException e) {
				}
				return ret;
			}

			public Object parseNumber(Number val) {
				return val.doubleValue();
			}
		},
		
		STRING(String.class, false) {
			public Object parseString(String val) {
				return val;
			}

			public Object parseNumber(Number val) {
				return val.toString();
			}
		};

		/**
		 * Compared with == against a value's getClass, so only this exact class matches.
		 */
		public final Class<? extends Object> DataClass;
		public final boolean isNumber;

		DataType(Class<? extends Object> c, boolean isNum) {
			DataClass = c;
			isNumber = isNum;
		}

		public boolean isNumber() {
			return isNumber;
		}

		public abstract Object parseString(String val);
		
		public abstract Object parseNumber(Number val);
	}

	public MetaItemNode(String name, DataType type) {
		this(name, type, null, 0, 0);
	}

	public MetaItemNode(String name, Object defaultValue ) {
		super(name);
		// Cardinality 0 makes the item optional and single, and the type is inferred from the
		// default's class.
		cardinality = 0;
		if (defaultValue == null) {
			type = null;
		} else {
			type = findDataType(defaultValue);
		}
		this.defaultValue = defaultValue;
		unit = 0;
	}

	public MetaItemNode(String name, Object defaultValue, int unit) {
		super(name);
		cardinality = 0;
		if (defaultValue == null) {
			type = null;
		} else {
			type = findDataType(defaultValue);
		}
		this.defaultValue = defaultValue;
		this.unit = unit;
	}

	public MetaItemNode(String name, DataType type,
			Object defaultValue, int cardinality, int unit) {
		super (name);
		this.type = type;
		this.defaultValue = defaultValue;
		this.cardinality = cardinality;
		this.unit = unit;
	}

	public static DataType findDataType(Object o) {
		DataType[] types = DataType.values();
		for (int i = 0; i < types.length; ++i) {
			// Exact class match only: a Short or BigDecimal default yields null, which leaves the
			// item untyped.
			if (o.getClass() == types[i].DataClass) {
				return types[i];
			}
		}
		return null;
	}

	public DataType getDataType() {
		return type;
	}

	public int getUnit() {
		return unit;
	}

	public MetaItemNode setValidator(DataValidator val) {
		validator = val;
		return this;
	}

	public boolean isValid(Object value) {
		if (value == null) { 
			return !isRequired(); // value is null both if there is no data of that kind
							  // and if there specifically has been set a null value. We don't differentiate.
		} else {
			if (type == null || (type.DataClass == value.getClass())) {
				// Without a validator, any value of the right class is valid.
				return (validator != null ? validator.isValid(value) : true); 
			} else {
				return false;
			}
		}
	}

	public void createData(DataGroupNode parent, boolean createAll) {
		// A non-null default always creates nodes, even for an optional item when createAll is
		// false.
		if (defaultValue != null) {
			// A List default spreads into one node per element only for a multiple item; otherwise
			// the list itself becomes the value.
			if (isMultiple() && (defaultValue instanceof List)) {
				for (Object o : (List<?>) defaultValue) {
					parent.addNodeRaw(new DataValueNode(this, o));
				}
			} else {
				parent.addNodeRaw(new DataValueNode(this, defaultValue));
			}
		} else {
			// With no default, an empty node is added only if the item is required or createAll
			// asks for every item.
			if (isRequired() || createAll)
				parent.addNodeRaw(new DataValueNode(this, defaultValue));
		}
	}
}
