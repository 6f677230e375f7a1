/*
 * Reads Findit JSON responses into retrieval results, using UTF-8 and a UTC timestamp format for
 * the inherited serialization.
 */
package no.fenreza.findit.android.datalayer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import no.fenreza.android.data.manager.BasicDataDef;
import no.fenreza.android.data.manager.DataDef;
import no.fenreza.android.data.manager.JsonSerializationStrategy;
import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.LoggedError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FinditSerializer<T extends DataItem<T>> extends JsonSerializationStrategy<T> {

	private static DateFormat createDateFormat() {
		SimpleDateFormat result = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		result.setCalendar(new GregorianCalendar(TimeZone.getTimeZone("UTC")));
		return result;
	}

	public FinditSerializer(BasicDataDef<T> dataDef) {
		super(dataDef, "UTF-8", createDateFormat());
	}
	
	/**
	 * "customer.id" sets accountId (-1 if the id is absent), and a "user" key that is present but
	 * null overrides it with -2. An "error" flag yields a LoggedError built from "message";
	 * otherwise "result" is parsed and "total" defaults to 0.
	 */
	@Override
	protected DataDef.RetrievalResult<T> readFromJson(JSONTokener tokener) {
		DataDef.RetrievalResult<T> result = new DataDef.RetrievalResult<T>();
		try {
			JSONObject json = new JSONObject(tokener);
			if (json.has("customer")) {
				result.accountId = json.getJSONObject("customer").optLong("id", -1);
			}
			if (json.has("user") && json.isNull("user")) {
				result.accountId = -2;
			}
			boolean error = json.optBoolean("error", false);
			if (error) {
				result.contentError = new LoggedError(json.getString("message"));
			}
			else {
				JSONArray array = json.getJSONArray("result");
				result.totalSize = json.optInt("total", 0);
				result.data = parseArray(array);
			}
		} catch (Exception e) {
			result.contentError = new LoggedError(dataDef.getId(), -4, "JSON parsing error", e);
		}
		return result;
	}

}
