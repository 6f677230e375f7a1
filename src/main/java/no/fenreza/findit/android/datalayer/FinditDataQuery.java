/*
 * Builds the request path and query string for a data definition from its id condition, its
 * external field names and any other conditions. Conditions are created as FinditCondition, so
 * each one writes itself as field:operator=value.
 */
package no.fenreza.findit.android.datalayer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import no.fenreza.android.data.manager.BasicDataDef;
import no.fenreza.android.data.manager.BasicDataQuery;
import no.fenreza.android.data.manager.DataDefException;
import no.fenreza.android.data.manager.DataManager;
import no.fenreza.lib.dl.DataItem;

public class FinditDataQuery<T extends DataItem<T>> extends BasicDataQuery<T> {

	public FinditDataQuery(DataManager dm, String dataDef) {
		super(dm, dataDef);
	}

	public FinditDataQuery(BasicDataDef<T> dataDef) {
		super(dataDef);
	}

	
	@Override
	protected Condition createCondition(String field, Operator op, String... values) throws DataDefException {
		return new FinditCondition(field, op, values);
	}
	
	/**
	 * Example: external name "assets", id values ["3","5"], simple fields [x, "name"] and object
	 * fields ["pos"] give "assets/3+5?select=name+pos". Without an id condition,
	 * "&max=1000&offset=0" and each condition are appended instead.
	 */
	@Override
	public String getExternalQuery() {
		StringBuilder sb = new StringBuilder();
		sb.append(dataDef.getExternalName());
		sb.append('/');
		Condition id = getIdCondition();
		if (id != null) {
			sb.append(id.values[0]);
			for (int i = 1; i < id.values.length; i++) {
				sb.append('+');
				sb.append(id.values[i]);				
			}
		}
		sb.append("?select=");
		String[] fields = dataDef.getExternalFields(false);
		boolean first = true;
		// Simple fields start at index 1, so the field at index 0 is left out of the select list;
		// object fields start at 0. Null names are skipped in both loops.
		for (int i = 1; i < fields.length; i++) {
			if (fields[i] != null) {
				if (!first) sb.append('+');
				sb.append(fields[i]);
				first = false;
			}
		}
		fields = dataDef.getExternalFields(true);
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] != null) {
				if (!first) sb.append('+');
				sb.append(fields[i]);
				first = false;
			}
		}
		// When an id condition is present, the remaining conditions and the paging parameters are
		// omitted.
		if (id == null) {
			for (Condition c : (Iterable<Condition>) conditions) {
				sb.append('&');
				c.getExternalQuery(sb);
			}
			sb.append("&max=1000&offset=0");
		}
		return sb.toString();
	}
	
	protected class FinditCondition extends Condition {

		FinditCondition(String field, Operator op, String[] val) throws DataDefException {
			super(field, op, val);
		}
		@Override
		public void getExternalQuery(StringBuilder sb) {
			sb.append(dataDef.getExternalFields(false)[fieldIndex]);
			sb.append(':');
			
			if (operator == Operator.Equals)
				sb.append("equals=");
			else if (operator == Operator.Greater)
				sb.append("greater=");
			else if (operator == Operator.Less)
				sb.append("less=");
			
			if (dataDef.getFieldType(fieldIndex) == BasicDataDef.DataType.Long) {
				// "0" in a Long field is sent as null.
				if (values[0].equals("0"))
					sb.append("null");
				else
					sb.append(values[0]);
			}
			else if (dataDef.getFieldType(fieldIndex) == BasicDataDef.DataType.Date) {
				// The value must be an epoch-millisecond string; a non-numeric value throws
				// NumberFormatException. No time zone is set on this format, so the device default
				// applies.
				long d = Long.parseLong(values[0]);
				sb.append(dateFormat.format(new Date(d)));
			}
			else {
				sb.append(values[0]);
			}
		}
	}

	/**
	 * "SSS" prints milliseconds padded to three digits, e.g. 5 ms gives ".005" and 250 ms gives ".250".
	 */
	private static final DateFormat dateFormat = 
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
}
