/*
 * Converts lists of DataItem objects to and from JSON arrays, using the field and object tables of
 * a BasicDataDef and reflective get and set calls on the item class. deSerialize reads the whole
 * stream into text and can echo it to a debug writer. readFromJson then parses a top-level array,
 * and parseArray builds items from its elements through parseItem. serialize goes the other way
 * through itemToJson and compileJson. Aggregated child objects are handled by the child
 * definitions' own strategies, which the constructor collects once into containedStrategies.
 * Non-aggregated references are reduced to a small object carrying only the referenced id.
 */
package no.fenreza.android.data.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.util.TimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonSerializationStrategy<T extends DataItem<T>>
    extends BasicDataDef.DataSerializationStrategy<T> {
	/**
	 * Indexed in parallel with dataDef.classObjects. An entry is non-null only for an aggregate
	 * object whose definition supplies a strategy. The array stays null when classObjects is
	 * empty, and then the object loops never index it.
	 */
	JsonSerializationStrategy<?>[] containedStrategies = null;
	final String enc;
	final DateFormat dateFormat;
	/**
	 * The public no-argument constructor of objClass, or null if the lookup failed. When it is
	 * null, deSerialize reports an error instead of parsing.
	 */
	Constructor<T> cons;

	public JsonSerializationStrategy(BasicDataDef<T> dataDef, String encoding, DateFormat df) {
		super(dataDef);
		enc = encoding;
		dateFormat = df;
		try {
			// A null parameter-type array asks for the no-argument constructor. Any lookup failure
			// is swallowed and leaves cons null.
			cons = dataDef.objClass.getConstructor(( Class<?>[] ) null);
		}
		catch ( Exception e ) {
			cons = null;
		}
		if ( dataDef.classObjects.length != 0 ) {
			containedStrategies = new JsonSerializationStrategy[dataDef.classObjects.length];
			for ( int i = 0; i < dataDef.classObjects.length; i ++ ) {
				containedStrategies[i] = null;
				if ( dataDef.classObjects[i] != null
				     && dataDef.extObjects[i] != null
				     && dataDef.objectAggregate[i] ) {
					BasicDataDef<?> bdd = ( BasicDataDef<?> ) dataDef.objectDefs[i];
					if ( bdd != null ) {
						JsonSerializationStrategy<?> jss = ( JsonSerializationStrategy<?>)
							bdd.getSerializationStrategy();

						if ( jss != null )
							containedStrategies[i] = jss;
					}
				}
			}
		}
	}

	@Override
	public DataDef.RetrievalResult<T> deSerialize(InputStream is)
		throws IOException {

		// Without a constructor no item can be created, so the stream is not read and the result
		// carries only contentError with code -4.
		if ( cons != null ) {
			InputStreamReader reader;
			// A null encoding falls back to the platform default charset.
			if ( enc != null )
				reader = new InputStreamReader(is, enc);
			else
				reader = new InputStreamReader(is);

			// Debug write failures are ignored, so a broken debug writer never stops the read.
			if ( debugWriter != null ) {
				try {
					debugWriter.write("RESPONSE " + TimeUtil.getStringDateTime(new GregorianCalendar()));
					debugWriter.append('\n');
				} catch ( IOException e ) {}
			}
			// The whole response is buffered in memory, 1024 chars at a time, so the same text can
			// be copied to the debug writer before parsing.
			StringBuilder sb = new StringBuilder();
			char[] chr = new char[1024];

			int len;
			while( (len=reader.read(chr)) > 0) {
				sb.append(chr, 0, len);
				if ( debugWriter != null ) {
					try {
						debugWriter.write(chr, 0, len);
					} catch ( IOException e ) {}
				}
			}

			if ( debugWriter != null ) {
				try {
					debugWriter.append('\n').append('\n');
				} catch ( IOException e ) {}
			}

			JSONTokener tokener = new JSONTokener(sb.toString());
			return readFromJson(tokener);

		}
		else {
			DataDef.RetrievalResult<T> result = new DataDef.RetrievalResult<T>();
			result.contentError = new LoggedError(dataDef.getId(), -4, "JsonSerializationStrategy couldn't get constructor method");
			return result;
		}
	}

	/**
	 * The top-level value must be a JSON array. Any exception, including reflection failures deep
	 * in parseItem, becomes a contentError with code -4. In that case data is left unset, so no
	 * partial list is returned.
	 */
	protected DataDef.RetrievalResult<T> readFromJson(JSONTokener tokener) {
		DataDef.RetrievalResult<T> result = new DataDef.RetrievalResult<T>();

		try {
			JSONArray array = new JSONArray(tokener);
			result.data = parseArray(array);
		}
		catch ( Exception js ) {
			result.contentError = new LoggedError(dataDef.id, -4, "JSON parsing error", js);
		}

		return result;
	}

	protected List<T> parseArray(JSONArray jarr)
		throws Exception {

		List<T> result = new ArrayList<T>();

		for ( int i = 0; i < jarr.length(); i ++ ) {
			// getJSONObject throws for an element that is not an object, which aborts the whole
			// parse through readFromJson.
			JSONObject json = jarr.getJSONObject(i);

			if ( json != null ) {
				T item = parseItem(json);
				if ( item != null )
					result.add(item);
			}
		}
		return result;
	}

	protected T parseItem(JSONObject json)
		throws Exception {

		// Plain fields are filled first and related objects second. Each value goes through the
		// setter named "set" plus classFields[i].
		T item = cons.newInstance((Object[])null);
		for ( int i = 0; i < dataDef.classFields.length; i ++ ) {
			if ( dataDef.classFields[i] != null
			     && dataDef.extFields[i] != null ) {
				String jsonName = dataDef.extFields[i];
				JSONObject jsn;

				// A dotted external name such as "address.city" reads key "city" from the nested
				// object "address". Only the first dot splits, so "a.b.c" reads key "b.c" from
				// "a". If the nested object is absent, the field is skipped and its setter is
				// never called.
				int div = jsonName.indexOf('.');
				if ( div > -1 ) {
					jsn = json.optJSONObject(jsonName.substring(0, div));
					if ( jsn == null )
						continue;
					jsonName = jsonName.substring(div+1);
				}
				else
					jsn = json;

				// Boolean, Integer, Float and Double use getters that throw when the key is
				// missing or null, and that failure fails the whole parse.
				if ( dataDef.fieldTypes[i] == BasicDataDef.DataType.Boolean ) {
					boolean b = jsn.getBoolean(jsonName);
					Method m = dataDef.objClass.getMethod("set" + dataDef.classFields[i],
														  boolean.class);
					m.invoke(item, b);
				}
				else if ( dataDef.fieldTypes[i] == BasicDataDef.DataType.Integer ) {
					int j = jsn.getInt(jsonName);
					Method m = dataDef.objClass.getMethod("set" + dataDef.classFields[i],
														  int.class);
					m.invoke(item, j);
				}
				else if ( dataDef.fieldTypes[i] == BasicDataDef.DataType.Long ) {
					long l = 0L;
					// isNull is true for both a missing key and JSON null, so either case sets the
					// Long field to 0.
					if ( ! jsn.isNull(jsonName) )
						l = jsn.getLong(jsonName);
					Method m = dataDef.objClass.getMethod("set" + dataDef.classFields[i],
														  long.class);
					m.invoke(item, l);
				}
				else if ( dataDef.fieldTypes[i] == BasicDataDef.DataType.Float ) {
					float f = ( float ) jsn.getDouble(jsonName);
					Method m = dataDef.objClass.getMethod("set" + dataDef.classFields[i],
						float.class);
					m.invoke(item, f);
				}
				else if ( dataDef.fieldTypes[i] == BasicDataDef.DataType.Double ) {
					double d = jsn.getDouble(jsonName);
					Method m = dataDef.objClass.getMethod("set" + dataDef.classFields[i],
														  double.class);
					m.invoke(item, d);
				}
				else if ( dataDef.fieldTypes[i] == BasicDataDef.DataType.Date ) {
					// Dates are parsed with dateFormat and passed to a long setter as epoch
					// milliseconds. A null or missing value leaves the setter uncalled.
					if ( ! jsn.isNull(jsonName) ) {
						String s = jsn.getString(jsonName);
						long l = dateFormat.parse(s).getTime();
						Method m = dataDef.objClass.getMethod("set" + dataDef.classFields[i],
															  long.class);
						m.invoke(item, l);
					}
				}
				else if ( dataDef.fieldTypes[i] == BasicDataDef.DataType.StringMap ) {
					// Every key of the nested object is copied with its optString value. An absent
					// or empty object leaves the setter uncalled.
					JSONObject jMap = jsn.optJSONObject(jsonName);
					if ( jMap != null && jMap.length() > 0 ) {
						Map<String, String> map = new HashMap<String, String>();

						Iterator<String> it = jMap.keys();
						while ( it.hasNext() ) {
							String key = it.next();
							String value = jMap.optString(key);

							map.put(key, value);
						}

						if ( map.size() > 0 ) {
							Method m = dataDef.objClass.getMethod("set" + dataDef.classFields[i],
																  Map.class);
							m.invoke(item, map);
						}
					}
				}
				else if ( dataDef.fieldTypes[i] == BasicDataDef.DataType.Properties ) {
					// Expects an array of objects with "name" and "value" keys. A repeated name
					// overwrites the earlier value, and a missing key throws.
					JSONArray jarr = jsn.optJSONArray(jsonName);

					if ( jarr != null && jarr.length() > 0 ) {
						Map<String, String> map = new HashMap<String, String>();

						for ( int j = 0; j < jarr.length(); j ++ ) {
							JSONObject elem = jarr.getJSONObject(j);
							String key = elem.getString("name");
							String value = elem.getString("value");

							map.put(key, value);
						}
						Method m = dataDef.objClass.getMethod("set" + dataDef.classFields[i],
															  Map.class);
						m.invoke(item, map);
					}
				}
				else {
					// Every other type is read as a string. A null or missing value skips the
					// setter.
					if ( ! jsn.isNull(jsonName) ) {
						String s = jsn.getString(jsonName);
						// Call setter
						Method m = dataDef.objClass.getMethod("set" + dataDef.classFields[i],
																String.class);
						m.invoke(item, s);
					}
				}
			}
		}

		// Objects
		for ( int i = 0; i < dataDef.classObjects.length; i ++ ) {
			// Object keys are looked up on the item's top-level object, never split on dots. For a
			// multiple object, the array is parsed into a list by the child strategy. Otherwise a
			// single nested object is parsed by the child's parseItem.
			if ( containedStrategies[i] != null ) {
				if ( dataDef.multiple[i] ) {
					JSONArray jarr = json.optJSONArray(dataDef.extObjects[i]);
					if ( jarr != null ) {
						// 1-n or m-n aggregate
						Method m = dataDef.objClass.getMethod("set" + dataDef.classObjects[i],
															  List.class);
						m.invoke(item, containedStrategies[i].parseArray(jarr));
					}
				}
				else {
					JSONObject jaggr = json.optJSONObject(dataDef.extObjects[i]);
					if ( jaggr != null ) {
						// n-1 aggregate
						Method m = dataDef.objClass.getMethod("set" + dataDef.classObjects[i],
																dataDef.objectDefs[i].getObjectClass());
						m.invoke(item, containedStrategies[i].parseItem(jaggr));
					}
				}
			}
			else {
				// A reference needs only the id, read under the referenced definition's external
				// id field name. refDef.createObject turns that id into the instance given to the
				// setter.
				if ( ! dataDef.objectAggregate[i] ) {
					JSONObject refObj = json.optJSONObject(dataDef.extObjects[i]);
					if ( refObj != null ) {
						// reference
						BasicDataDef<?> refDef = ( BasicDataDef<?> ) dataDef.objectDefs[i];
						Method m = dataDef.objClass.getMethod("set" + dataDef.classObjects[i],
																refDef.getObjectClass());

						// getLong throws if the id key is missing, which fails the whole parse.
						long l = refObj.getLong(refDef.extFields[refDef.extIdIndex]);
						// Create DataItem instance
						DataItem o = refDef.createObject(l);
						m.invoke(item, o);
					}
				}
			}
		}

		return item;
	}

	@Override
	public String serialize(List<T> items)
		throws Exception {

		// Each item becomes one JSON object. compileJson is a protected step that subclasses may
		// override to change the final text.
		JSONArray arr = new JSONArray();
		for (T item : items ) {
			arr.put(itemToJson(item));
		}
		return compileJson(arr);
	}

	protected String compileJson(JSONArray dataItems)
		throws Exception {

		return dataItems.toString();
	}

	protected JSONObject itemToJson(Object obj)
		throws Exception {
		T item = ( T ) obj;

		JSONObject result = new JSONObject();
		for ( int i = 0; i < dataDef.classFields.length; i ++ ) {
			if ( dataDef.classFields[i] != null
			     && dataDef.extFields[i] != null ) {

				String jsonName = dataDef.extFields[i];
				JSONObject jsn;

				int div = jsonName.indexOf('.');
				if ( div > -1 ) {
					// Mirrors the dotted names in parseItem. Fields sharing a prefix go into one
					// nested object, created when the first of them is written.
					jsn = result.optJSONObject(jsonName.substring(0, div));
					if ( jsn == null ) {
						jsn = new JSONObject();
						result.put(jsonName.substring(0, div), jsn);
					}
					jsonName = jsonName.substring(div+1);
				}
				else
					jsn = result;

				Method m = dataDef.getFieldGetMethod(i);

				if ( dataDef.fieldTypes[i] == BasicDataDef.DataType.Long ) {
					// The getter must return a non-null Long, because unboxing null throws
					// NullPointerException.
					long l = ( Long ) m.invoke(item, ( Object[] ) null);
					// A zero value is written as JSON null. parseItem reads that back as 0 for a
					// Long and skips the setter for a Date.
					if ( l == 0L )
						jsn.put(jsonName, JSONObject.NULL);
					else
						jsn.put(jsonName, l);
				}
				else if ( dataDef.fieldTypes[i] == BasicDataDef.DataType.Date ) {
					long l = ( Long ) m.invoke(item, ( Object[] ) null);
					if ( l == 0L )
						jsn.put(jsonName, JSONObject.NULL);
					else
						jsn.put(jsonName, dateFormat.format(new Date(l)));
				}
				else if ( dataDef.fieldTypes[i] == BasicDataDef.DataType.StringMap ) {
					Map<String, String> map = ( Map<String, String> ) m.invoke(item, ( Object[] ) null);
					// A null map becomes JSON null, which parseItem reads back without calling the
					// setter. Entries with a null key are dropped.
					if ( map == null )
						jsn.put(jsonName, JSONObject.NULL);
					else {
						JSONObject jMap = new JSONObject();
						for ( Map.Entry<String, String> entry : map.entrySet() ) {
							if ( entry.getKey() != null )
								jMap.put(entry.getKey(), entry.getValue());
						}
						jsn.put(jsonName, jMap);
					}
				}
				else if ( dataDef.fieldTypes[i] == BasicDataDef.DataType.Properties ) {
					// Properties are not serialized
				}
				else {
					// Any other value is put as returned by the getter, and JSONObject.put decides
					// how it is represented.
					Object o = m.invoke(item, ( Object[] ) null);
					if ( o == null )
						jsn.put(jsonName, JSONObject.NULL);
					else
						jsn.put(jsonName, o);
				}
			}
		}

		for ( int i = 0; i < dataDef.classObjects.length; i ++ ) {
			// Aggregates are written through the child strategy's itemToJson, and a list becomes
			// an array.
			if ( containedStrategies[i] != null ) {
				Method m = dataDef.objClass.getMethod("get" + dataDef.classObjects[i],
													  ( Class<?>[] ) null);
				Object o = m.invoke(item, ( Object[] ) null);
				if ( o == null )
					result.put(dataDef.extObjects[i], JSONObject.NULL);
				else if ( dataDef.multiple[i] ) {
					List<?> list = ( List<?> ) o;
					JSONArray jarr = new JSONArray();
					for ( Object ob : list )
						jarr.put(containedStrategies[i].itemToJson(ob));
					result.put(dataDef.extObjects[i], jarr);
				}
				else
					result.put(dataDef.extObjects[i], containedStrategies[i].itemToJson(o));
			}
			else {
				// A reference is written as an object holding only its id, obtained through
				// refDef.getObjectId.
				if ( ! dataDef.objectAggregate[i] ) {
					if ( dataDef.classObjects[i] != null && dataDef.extObjects[i] != null ) {
						Method m = dataDef.objClass.getMethod("get" + dataDef.classObjects[i],
								( Class<?>[] ) null);
						Object o = m.invoke(item, ( Object[] ) null);

						if ( o == null ) {
							result.put(dataDef.extObjects[i], JSONObject.NULL);
						} else {
							JSONObject refObj = new JSONObject();

							BasicDataDef<?> refDef = ( BasicDataDef<?> ) dataDef.objectDefs[i];

							Long l = refDef.getObjectId(o);
							refObj.put(refDef.extFields[refDef.extIdIndex], l);
							result.put(dataDef.extObjects[i], refObj);
						}
					}
				}
			}
		}

		return result;
	}
}
