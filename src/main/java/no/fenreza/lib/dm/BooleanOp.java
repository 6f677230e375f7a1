/*
 * Defines comparison operators, each with a display symbol and SQL token, evaluated either on
 * objects or on numbers.
 */
package no.fenreza.lib.dm;

public enum BooleanOp
{
	Equals("=", "=")
	{
		public Boolean eval(Object v1, Object v2)
		{
			// Two nulls count as equal and one null as unequal; otherwise Object.equals decides,
			// so Integer 1 and Long 1 are unequal here.
			if((v1 == null) && (v2 == null)) {
				return true;
			} else if((v1 != null) && (v2 != null)) {
				return v1.equals(v2);
			} else {
				return false;
			}
		}

		public Boolean evalNum(Number v1, Number v2)
		{
			if((v1 == null) || (v2 == null)) { return null; }
			// Compares as doubles, so Integer 1 and Long 1 are equal; a null operand yields null
			// rather than false.
			return (v1.doubleValue() == v2.doubleValue());
		}
	},
	NotEquals("!=", "<>")
	{
		public Boolean eval(Object v1, Object v2)
		{
			if((v1 == null) && (v2 == null)) {
				return false;
			} else if((v1 != null) && (v2 != null)) {
				return !v1.equals(v2);
			} else {
				return true;
			}
		}

		public Boolean evalNum(Number v1, Number v2)
		{
			if((v1 == null) || (v2 == null)) { return null; }
			return (v1.doubleValue() != v2.doubleValue());
		}
	},
	Greater(">", ">")
	{
		public Boolean eval(Object v1, Object v2)
		{
			// Ordering applies only to numbers, so eval returns null; evalNum does the comparison.
			return null;
		}

		public Boolean evalNum(Number v1, Number v2)
		{
			if((v1 == null) || (v2 == null)) { return null; }
			return (v1.doubleValue() > v2.doubleValue());
		}
	},
	Less("<", "<")
	{
		public Boolean eval(Object v1, Object v2)
		{
			return null;
		}

		public Boolean evalNum(Number v1, Number v2)
		{
			if((v1 == null) || (v2 == null)) { return null; }
			return (v1.doubleValue() < v2.doubleValue());
		}
	};

	public final String symbol;

	public final String sqlStr;

	private BooleanOp(String sym, String sql)
	{
		symbol = sym;
		sqlStr = sql;
	}

	public abstract Boolean eval(Object v1, Object v2);

	public abstract Boolean evalNum(Number v1, Number v2);
}
