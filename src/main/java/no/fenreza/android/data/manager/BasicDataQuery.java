package no.fenreza.android.data.manager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.DataQuery;

/**
 *  A basic implementation of DataQuery. 
 *  This type of query can be an intersection, using only AND.
 */
public class BasicDataQuery<T extends DataItem<T>> implements DataQuery<T> {

	protected List conditions;

	protected int sortField;
	protected boolean sortAscend;
	
	protected int limit;
	
	protected final BasicDataDef<T> dataDef;

	public BasicDataQuery(BasicDataDef<T> dataDef) {
		sortField = -1;
		sortAscend = true;
		limit = -1;
		conditions = new ArrayList(4);
		this.dataDef = dataDef;
	}
	public BasicDataQuery(DataManager dm, String dataDef) {
		sortField = -1;
		sortAscend = true;
		limit = -1;
		conditions = new ArrayList(4);
		this.dataDef = (BasicDataDef<T>) dm.getDataDef(dataDef);
	}

	/**
	 * Set the sort order of this query. If field is not a valid class
	 * or DB field, the sorting is not performed.
	 * @param field    Class field name
	 * @param ascending If true, sort will be ascending, if false descending
	 */
	public void setSort(String field, boolean ascending) {
		sortField = dataDef.getFieldIndex(field);
		// A field with no database column silently disables sorting.
		if (sortField < 0 || dataDef.dbFields[sortField] == null) {
			sortField = -1;
		}
		sortAscend = ascending;
	}
	
	/**
	 * Set a limit on max items returned by this query.
	 * @param limit
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public int getLimit() {
		return limit;
	}
	
	/**
	 * Adds a condition to the query. Note that all conditions are logical AND.
	 * @param field   Class field name (used as defined in DataDef).
	 * @param operator  Operator to use to compare value to field.
	 * @param value     String representation of value to compare with.
	 */
	public void addCondition(String field, Operator operator, String value) throws DataDefException {
		Condition c = createCondition(field, operator, value);
		conditions.add(c);
	}
	
	/**
	 * Adds a condition to the query. The condition is a string match to the values
	 * defined here.
	 * @param field  Class field name (used as defined in DataDef).
	 * @param values    Array of string values of correct type that will be matched to field.
	 * @throws DataDefException
	 */
	public void addConditionSet(String field, String[] values) throws DataDefException {
		Condition c = createCondition(field, Operator.In, values);
		conditions.add(c);
	}
	
	/**
	 * @return Number of conditions in this query
	 */
	public int numberOfConditions() {
		return conditions.size();
	}

	protected Condition createCondition(String field, Operator op, String... values) throws DataDefException {
		return new Condition(field, op, values);
	}
	
	/**
	 * @return IdCondition, or NULL if no such condition is present in this query
	 */
	protected Condition getIdCondition() {
		for (Iterator i = conditions.iterator(); i.hasNext();) {
			Condition c = (Condition) i.next();
			// The id condition is the one on the external id field.
			if (c.fieldIndex == dataDef.extIdIndex) return c;
		}
		return null;
	}
	
	@Override
	public boolean containsObject(T obj) {
		try {
			for (Iterator i=conditions.iterator(); i.hasNext(); ) {
				Condition cond = (Condition)i.next();
				// Conditions are ANDed. With no conditions every object matches. Any reflection or
				// parse failure counts as no match.
				if (!cond.evaluate(obj)) return false;
			}
		}
		catch(Exception e) {
			// Fails if any condition field cannot be read or compared
			return false;
		}
		return true;
	}
	
	@Override
	public String getDataType() {
		return dataDef.id;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(dataDef.id).append('[');
		if (conditions.size() == 0) sb.append("ALL");
		else {
			((Condition)conditions.get(0)).toString(sb);
			for (int i=1; i<conditions.size(); ++i) {
				sb.append(", ");
				((Condition)conditions.get(i)).toString(sb);
			}
		}
		sb.append(']');
		return sb.toString();
	}
	
	@Override
	public String getSQLWhere() {
		// Null means no WHERE clause, matching every row.
		if (conditions.size() == 0) return null;
		StringBuilder sb = new StringBuilder();
		((Condition)conditions.get(0)).getSQL(sb);
		for (int i=1; i<conditions.size(); ++i) {
			sb.append(" AND ");
			((Condition)conditions.get(i)).getSQL(sb);
		}
		return sb.toString();
	}
	@Override
	public String getSQLOrderBy() {
		if (sortField < 0) return null;
		return sortAscend ? dataDef.dbFields[sortField] + " ASC" : dataDef.dbFields[sortField] + " DESC";
	}

	@Override
	public String getExternalQuery() {
		return null;
	}
	
	public int hashCode() {
		// hashCode and equals rest on toString, so equality ignores sort and limit and depends on
		// condition order. All queries without conditions hash to 0, so two such queries of the
		// same data type are equal.
		return conditions.size() == 0 ? 0 : this.toString().hashCode();
	}
	
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null) {
			if (this == o) result = true;
			else if (o instanceof BasicDataQuery) {
				@SuppressWarnings("rawtypes")
				BasicDataQuery other = (BasicDataQuery) o;
				if (!dataDef.id.equals(other.dataDef.id)) result = false;
				else if (this.hashCode() != other.hashCode()) result = false;
				else result = true;
			}
		}
		return result;
	}
	
	
	/**
	 * Available query operators
	 */
	public static enum Operator {
		Equals("="), NotEquals("<>"), Greater(">"), Less("<"), In("IN");
		
		String sqlStr;
		private Operator(String sql) {
			sqlStr = sql;
		}
	}
	
	/**
	 * A query condition class
	 *
	 */
	public class Condition {
		public int fieldIndex = -1;
		public boolean objectField = false;
		Method objectMethod = null;
		public final Operator operator;
		public final String[] values;
		
		/**
		 * For constructor, values must be array of same type as class field id!
		 * @param field
		 * @param op
		 * @param val
		 * @throws DataDefException
		 */
		public Condition(String field, Operator op, String[] val) throws DataDefException {
			operator = op;
			values = val;
			// Every condition needs at least one value; IN uses all of them, the other operators
			// only the first.
			if (values == null || values.length == 0) {
				throw new DataDefException(dataDef.id, "Condition must have value");
			}
			fieldIndex = dataDef.getFieldIndex(field);
			if (fieldIndex < 0) {
				throw new DataDefException(dataDef.id, "Class field " + field + " not found in DataDef");
			}
			try {
				objectMethod = dataDef.getFieldGetMethod(fieldIndex);
			}
			catch(Exception e) {
				// Reset before throwing so the field index is not left set.
				fieldIndex = -1;
				throw new DataDefException(dataDef.id, "Error retrieving get-method for field " + field, e);
			}
		}
		
		public boolean evaluate(T obj) throws Exception {
			boolean result = true;
			Object o = objectMethod.invoke(obj, (Object[]) null);
			if (o != null) {
				String value = o.toString();
				if (operator == Operator.In) {
					for (int i=0; i<values.length; ++i) {
						// IN returns true on the first matching value.
						if (compareValues(value, values[i]) == 0) return result;
					}
					return false;
				}
				int comp = compareValues(value, values[0]);
				if (operator == Operator.Equals) {
					result = comp == 0;
				}
				else if (operator == Operator.NotEquals) {
					result = comp != 0;
				}
				else if (operator == Operator.Greater) {
					result = comp > 0;
				}
				else if (operator == Operator.Less) {
					result = comp < 0;
				}
				return result;
			}
			// A null field value matches no operator, NotEquals included.
			return false; // Null value cannot be compared
		}

		// Doubles single quotes so a string value cannot end its SQL literal
		private String escape(String v) {
			// Example: it's becomes it''s.
			return v == null ? null : v.replace("'", "''");
		}

		public void getSQL(StringBuilder sb) {
			// Only String values are quoted and escaped. Other types are written as given, and
			// Boolean becomes 1/0 only outside IN.
			boolean isStr = dataDef.fieldTypes[fieldIndex] == BasicDataDef.DataType.String;
			if (operator == Operator.In) {
				sb.append(dataDef.dbFields[fieldIndex]).append(" IN (");
				for (int i=0; i<values.length; ++i) {
					if (isStr) sb.append('\'');
					sb.append(isStr ? escape(values[i]) : values[i]);
					if (isStr) sb.append('\'');
					sb.append(',');
				}
				// Replaces the trailing comma, giving e.g. col IN ('a','b').
				sb.replace(sb.length()-1, sb.length(), ")");
			}
			else {
				sb.append(dataDef.dbFields[fieldIndex]);
				// No spaces are added, so SQL reads col>5 while toString reads field > 5.
				sb.append(operator.sqlStr);
				if (isStr) sb.append('\'');
				if (dataDef.fieldTypes[fieldIndex] == BasicDataDef.DataType.Boolean) {
					// Only "true", in any case, gives 1; every other value gives 0.
					sb.append(values[0].equalsIgnoreCase("true") ? '1' : '0');
				}
				else sb.append(isStr ? escape(values[0]) : values[0]);
				if (isStr) sb.append('\'');
			}
		}
			
		public void getExternalQuery(StringBuilder sb) {
		}

		public void toString(StringBuilder sb) {
			if (operator == Operator.In) {
				// Uses class field names and raw values; this text also feeds hashCode.
				sb.append(dataDef.classFields[fieldIndex]).append(" IN (");
				sb.append(values[0]);
				for (int i=1; i<values.length; ++i) {
					sb.append(',').append(values[i]);
				}
				sb.append(")");
			}
			else {
				sb.append(dataDef.classFields[fieldIndex]).append(' ');
				sb.append(operator.sqlStr).append(' ');
				sb.append(values[0]);
			}
		}

		public int compareValues(String v1, String v2) throws NumberFormatException{
			int result = 0;
			if (dataDef.fieldTypes[fieldIndex] == BasicDataDef.DataType.Boolean) {
				boolean boolLeft = Boolean.parseBoolean(v1);
				boolean boolRight = Boolean.parseBoolean(v2);
				// Booleans have no order: the result is 0 or 1, never negative.
				result = boolLeft == boolRight ? 0 : 1;
			}
			else if (dataDef.fieldTypes[fieldIndex] == BasicDataDef.DataType.Integer) {
				int intLeft = Integer.parseInt(v1);
				int intRight = Integer.parseInt(v2);
				result = (intLeft < intRight) ? -1 : ((intLeft == intRight) ? 0 : 1);
			}
			else if (dataDef.fieldTypes[fieldIndex] == BasicDataDef.DataType.Long || dataDef.fieldTypes[fieldIndex] == BasicDataDef.DataType.Date) {
				Long longLeft = Long.valueOf(v1);
				Long longRight = Long.valueOf(v2);
				result = longLeft.compareTo(longRight);
			}
			else if (dataDef.fieldTypes[fieldIndex] == BasicDataDef.DataType.Float) {
				float floatLeft = Float.parseFloat(v1);
				float floatRight = Float.parseFloat(v2);
				result = Float.compare(floatLeft, floatRight);
			}
			else if (dataDef.fieldTypes[fieldIndex] == BasicDataDef.DataType.Double) {
				double doubleLeft = Double.parseDouble(v1);
				double doubleRight = Double.parseDouble(v2);
				result = Double.compare(doubleLeft, doubleRight);
			}
			else {
				// Other types compare as case-sensitive strings.
				result = v1.compareTo(v2);
			}
			return result;
		}
		
	}
}
