/*
 * Maps a DataItem class onto an SQLite table and an external serialized form, using parallel
 * arrays that addField and addObject fill, plus reflection on get/set/is accessor names. Writes go
 * through createChangeSet, which turns ObjectChange lists into ContentValues; databaseModify then
 * applies them in one transaction and recurses into aggregate definitions. Reads go through
 * databaseQuery and databaseQueryImpl, which build objects column by column and load aggregates by
 * their foreign key. External reads and writes pass through an ExternalSource and a serialization
 * strategy that a subclass supplies. setDatabaseName must run before aggregate objects are added,
 * because addObject only hands this table name to the child definition when it is already set.
 */
package no.fenreza.android.data.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.DataSubscription;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dl.LoggedEvent;
import no.fenreza.lib.util.MapToStringUtil;
import no.fenreza.lib.util.TimeUtil;

public class BasicDataDef<T extends DataItem<T>> extends DataDef<T> {

	/**
	 * Maps each Java field kind to the SQLite column type used in createTableSQL; Boolean is
	 * stored as 1/0 and Date as a long in INTEGER columns, and both map kinds are stored as
	 * serialized TEXT.
	 */
	public enum DataType {
		Boolean ("INTEGER"),
		Integer ("INTEGER"),
		Long ("INTEGER"),
		Float ("REAL"),
		Double ("REAL"),
		String ("TEXT"),
		Date ("INTEGER"),
		StringMap("TEXT"),
		Properties("TEXT");
		
		String dbType;
		DataType(String db) {
			dbType = db;
		}
	}
	
	String dbName = null;
	String extName = null;
	/**
	 * Next free slot in the simple-field arrays; addField advances it and throws once it reaches
	 * the size given to the constructor.
	 */
	private int fieldIndex = 0;
	/**
	 * Defaults to 0, so the first field acts as the id unless a later field carries flag bit 2; it
	 * drives the primary key, updates, deletes and createObject.
	 */
	int idIndex = 0;
	/**
	 * Stays -1 unless a field is added with flag bit 1.
	 */
	int extIdIndex = -1;
	/**
	 * Stays -1 when no field has flag bit 4; in that case queries are not filtered by account and
	 * a reset deletes every row.
	 */
	int accountIndex = -1;
	private int objectIndex = 0;
	/**
	 * Set on a child definition by its parent's addObject, to the parent's table name; this names
	 * the child's column that holds the parent id, makes isAggregate true and adds that column to
	 * the child's table.
	 */
	String aggregateForeignKey = null;
	protected String debugFile = null;
	
	// field arrays
	Class<T> objClass;
	/**
	 * Parallel arrays indexed by field position; a null entry means the field is absent there, so
	 * a null dbFields entry gets no column, and a null classFields entry gets no accessor (for the
	 * id this yields AUTOINCREMENT).
	 */
	String[] classFields;
	String[] dbFields;
	String[] extFields;
	DataType[] fieldTypes;
	/**
	 * Parallel arrays indexed by object position; dbObjects holds null for aggregates, which keep
	 * no column in this table.
	 */
	String[] classObjects;
	String[] dbObjects;
	String[] extObjects;
	DataDef<?>[] objectDefs; 
	boolean[] objectAggregate;
	boolean[] multiple;
	
	/**
	 * The two counts fix the array sizes for good; registering more fields or objects than
	 * declared throws IndexOutOfBoundsException.
	 */
	public BasicDataDef(String id, Class<T> objClass, 
			int simpleFieldCount, int objectFieldCount, boolean readOnly) {
		super(id, readOnly);
		this.objClass = objClass;
		classFields = new String[simpleFieldCount];
		dbFields = new String[simpleFieldCount];
		extFields = new String[simpleFieldCount];
		fieldTypes = new DataType[simpleFieldCount];
		classObjects = new String[objectFieldCount];
		dbObjects = new String[objectFieldCount];
		extObjects = new String[objectFieldCount];
		objectDefs = new DataDef<?>[objectFieldCount];
		objectAggregate = new boolean[objectFieldCount];
		multiple = new boolean[objectFieldCount];
	}
	
	public void setDatabaseName(String name) {
		dbName = name;
	}
		
	public void setExternalName(String name) {
		extName = name;
	}

	public void addField(String className, String dbName, 
			String extName, DataType type) {
		addField(className, dbName, extName, type, 0);
	}
	
	/**
	 * Flag bits can combine, for example 6 marks both the id and the account field; if several
	 * fields carry the same bit, the last one added wins.
	 */
	public void addField(String className, String dbName, 
			String extName, DataType type, int flag) {
		if (fieldIndex >= classFields.length) {
			throw new IndexOutOfBoundsException("DataDef "+id+" doesn't have room for another field");
		}
		classFields[fieldIndex] = className;
		dbFields[fieldIndex] = dbName;
		extFields[fieldIndex] = extName;
		fieldTypes[fieldIndex] = type;
		// flag bits: 2 = id field, 1 = external id field, 4 = account id field
		int idFlag = flag & 2;
		if (idFlag != 0) 
			idIndex = fieldIndex;
		int extFlag = flag & 1;
		if (extFlag != 0) 
			extIdIndex = fieldIndex;
		int accFlag = flag & 4;
		if (accFlag != 0) 
			accountIndex = fieldIndex;
		fieldIndex++;
	}
	
	/**
	 * An aggregate gets no column here; instead the child's table gets a column named after this
	 * table, so with dbName "orders" the child's aggregateForeignKey becomes "orders".
	 */
	public void addObject(String className, String dbName, 
			String extName, DataDef<?> def, boolean isAggregate, boolean isMultiple) {
		if (objectIndex >= classObjects.length) {
			throw new IndexOutOfBoundsException("DataDef "+id+" doesn't have room for another object");
		}
		classObjects[objectIndex] = className;
		if (isAggregate) 
			dbObjects[objectIndex] = null;
		else
			dbObjects[objectIndex] = dbName;
		extObjects[objectIndex] = extName;
		objectDefs[objectIndex] = def;
		objectAggregate[objectIndex] = isAggregate;
		multiple[objectIndex] = isMultiple;
		objectIndex++;
		if (isAggregate && (def instanceof BasicDataDef<?>) && this.dbName != null) {
			((BasicDataDef<?>)def).aggregateForeignKey = this.dbName;
		}
	}
	
	/**
	 * Linear search by accessor name; returns the first match or -1.
	 */
	int getFieldIndex(String classField) {
		for (int i=0;i<classFields.length;i++) {
			if (classFields[i] != null && classFields[i].equals(classField))
				return i;
		}
		return -1;
	}

	/**
	 * For a database table, the column count is the fields present in the database
	 */
	int dbColumnCount() {
		// Aggregate objects have null dbObjects and are not counted, and the aggregateForeignKey
		// column is not counted either, so databaseQueryImpl never selects it.
		int result = 0;
		for (int i=0;i<dbFields.length;i++) 
			if (dbFields[i] != null)
				result++;
		for (int i=0;i<dbObjects.length;i++) 
			if (dbObjects[i] != null)
				result++;
		return result;
	}
	
	public DataType getFieldType(int fieldIndex) {
		return fieldTypes[fieldIndex];
	}
	
	/**
	 * Boolean fields are read through isX() and all others through getX(), both with no arguments;
	 * a missing accessor raises NoSuchMethodException.
	 */
	Method getFieldGetMethod(int fieldIndex) throws Exception {
		return (fieldTypes[fieldIndex] == DataType.Boolean) ? 
				objClass.getMethod("is"+classFields[fieldIndex], (Class<?>[])null) :
				objClass.getMethod("get"+classFields[fieldIndex], (Class<?>[])null);
	}
	
	public String[] getExternalFields(boolean objects) {
		return objects ? extObjects : extFields;
	}
	
	/**
	 * Get the class representation of this stored data type 
	 */
	@Override
	public Class<T> getObjectClass() {
		return objClass;
	}
	
	@Override
	public T createObject(long id) throws Exception {
		// Needs a public no-argument constructor and a setX(long) for the id field; every other
		// field keeps its constructor default, so the result only carries the id.
		Constructor<T> cons = objClass.getConstructor((Class<?>[])null);
		T item = cons.newInstance((Object[])null);
		Method m = objClass.getMethod("set"+classFields[idIndex], long.class);
		m.invoke(item, id);
		return item;
	}
	
	@Override
	public Long getObjectId(Object item) throws Exception {
		// The cast assumes the id getter returns long or Long, which reflection boxes to Long.
		Method m = objClass.getMethod("get"+classFields[idIndex], (Class<?>[])null);
		return (Long)m.invoke(item, (Object[])null);
	}
	
	@Override
	public List<T> createList() {
		return new ArrayList<T>();
	}
	
	@Override
	public int referencedTypes() {
		// Counts the non-aggregate objects; createSubQueries uses this to size its array.
		int result = 0;
		for (int i=0;i<objectAggregate.length;i++)
			if (!objectAggregate[i]) result++;
		return result;
	}
	
	@Override
	public boolean isAggregate() {
        return aggregateForeignKey != null;
	}

	@Override
	public boolean syncBetweenSubscriptions() {
		return false;
	}
	
	@Override
	public String getDatabaseName() {
		return dbName;
	}
	
	@Override
	public String getExternalName() {
		return extName;
	}
	
	@Override
	public String createTableSQL() {
		// Returns null when there is no table name, the definition is read-only, or no field has a
		// column. For example, an id field with a null class name plus a String "name" field give
		// "CREATE TABLE t (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)".
		String s = null;
		if (dbName != null && !readOnly) {
			StringBuilder sql = new StringBuilder();
			boolean first = true;
			sql.append("CREATE TABLE ").append(dbName).append(" (");
			for (int i=0;i<dbFields.length;i++) {
				if (dbFields[i] != null) {
					if (!first) 
						sql.append(", ");
					sql.append(dbFields[i]).append(" ").append(fieldTypes[i].dbType);
					if (i == idIndex) {
						sql.append(" PRIMARY KEY");
						if (classFields[i] == null)
							sql.append(" AUTOINCREMENT");
					}
					first = false;
				}
			}
			if (!first) {
				// Each non-aggregate reference becomes an INTEGER column holding the referenced
				// object's id, and an aggregate child gets its parent-id column last.
				for (int i=0;i<dbObjects.length;i++) {
					if (dbObjects[i] != null && !objectAggregate[i]) {
						sql.append(", ");
						sql.append(dbObjects[i]).append(" INTEGER");
                    }
				}
				if (aggregateForeignKey != null) {
					sql.append(", ");
					sql.append(aggregateForeignKey).append(" INTEGER");
				}
				sql.append(")");
				s = sql.toString();
			}
		}
		return s;
	}
	
	@Override
	public void databaseDump(SQLiteDatabase db, Writer out) throws Exception {
		// Writes the table name, then each row as tab-separated values, with ERR for any column
		// that cannot be read as a string.
		out.write(dbName+"\n");
		Cursor c = db.query(dbName, null, null, null, null, null, null);
		// The do/while reads before it checks isAfterLast, so an empty cursor has to be skipped
		// here.
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				for (int j=0;j<c.getColumnCount();j++) {
					String str = "ERR";
					try { str = c.getString(j); }
					catch (Exception e) {}
					out.write(str+"\t");
				}
				out.write('\n');
				c.moveToNext();
			} while (!c.isAfterLast());
		}
		c.close();					
	}

	/**
	 * This is a helper method to transform an object from this data type
	 * to the internal database storage format. 
	 * 
	 * @param object the object to transform
	 * @param id true if the id field should be written to the database
	 * @param accountId the account id written to the account column when the object class has no field for it
	 * @return a ContentValues instance that represents the object in the database
	 * @throws Exception
	 */
	private ContentValues cvFromObject(T object, boolean id, long accountId) throws Exception {
		// Builds a column-to-value map that createChangeSet and addAggregateItem feed to insert or
		// update.
		ContentValues cv = new ContentValues();
		for (int i=0;i<dbFields.length;i++) {
			// Updates pass id=false so the primary key column is never overwritten; inserts keep
			// it.
			if (id || i!=idIndex) {
				// Fields with no class accessor are skipped, except the account column, which then
				// takes the accountId argument; an account field that does have an accessor takes
				// its value from the object instead.
				if (dbFields[i] != null && classFields[i] != null) {
					Method m = getFieldGetMethod(i);
					if (fieldTypes[i] == DataType.Boolean) {
						Boolean b = (Boolean)m.invoke(object, (Object[])null);
						cv.put(dbFields[i], b ? 1 : 0);
					}
					else if (fieldTypes[i] == DataType.Integer)
						cv.put(dbFields[i], (Integer)m.invoke(object, (Object[])null));
					else if (fieldTypes[i] == DataType.Long ||
							fieldTypes[i] == DataType.Date)
						cv.put(dbFields[i], (Long)m.invoke(object, (Object[])null));
					else if (fieldTypes[i] == DataType.Float)
						cv.put(dbFields[i], (Float)m.invoke(object, (Object[])null));
					else if (fieldTypes[i] == DataType.Double)
						cv.put(dbFields[i], (Double)m.invoke(object, (Object[])null));
					else if (fieldTypes[i] == DataType.StringMap) {
						@SuppressWarnings("unchecked")
						Map<String,String> map = (Map<String,String>)m.invoke(object, (Object[])null);
						// StringMap and Properties are both stored as one string produced by
						// MapToStringUtil.
						cv.put(dbFields[i], MapToStringUtil.serializeMapToString(map));
					}
					else if (fieldTypes[i] == DataType.Properties) {
						@SuppressWarnings("unchecked")
						Map<String,String> map = (Map<String,String>)m.invoke(object, (Object[])null);
						cv.put(dbFields[i], MapToStringUtil.serializeMapToString(map));
					}
					else
						cv.put(dbFields[i], (String)m.invoke(object, (Object[])null));
				}
				else if (i == accountIndex) {
					cv.put(dbFields[i], accountId);
				}
			}
		}
		// A reference is stored as the referenced object's id, or 0 when it is null;
		// databaseQueryImpl reads 0 back as no reference.
		for (int i=0;i<dbObjects.length;i++) {
			if (!objectAggregate[i] && dbObjects[i] != null && classObjects[i] != null) {
				Method m = objClass.getMethod("get"+classObjects[i], (Class<?>[])null);
				Object o = m.invoke(object, (Object[])null);
				if (o == null) {
					cv.put(dbObjects[i], 0);
				}
				else {
					Long l = objectDefs[i].getObjectId(o);
					cv.put(dbObjects[i], l);
				}
			}
		}
		return cv;
	}
	
	@Override
	public void addAggregateItem(DatabaseChange dc, Object o, long foreignKey) throws Exception {
        // Queues the child row with its own id and the parent's id in the foreign-key column, then
        // recurses into the child's own aggregates. Each set of grandchildren goes into a nested
        // change keyed by this item's id, and that change is attached only when it has rows.
        @SuppressWarnings("unchecked")
        T item = (T)o;
		if (item != null) {
			ContentValues cv = cvFromObject(item, true, dc.accountId);
			cv.put(aggregateForeignKey, foreignKey);
			dc.insertEntries.add(cv);
			for (int i=0;i<classObjects.length;i++) {
				if (objectAggregate[i]) {
					DatabaseChange change = dc.createAggregateChange(objectDefs[i].getId());
					change.insertEntries = new ArrayList<ContentValues>();
					Method m = objClass.getMethod("get"+classObjects[i], (Class<?>[])null);
					Object oo = m.invoke(item, (Object[])null);
					if (oo != null) {
						if (multiple[i]) {
							for (Object obj : (List<?>)oo)
								objectDefs[i].addAggregateItem(change, obj, item.getId());
						}
						else {
							objectDefs[i].addAggregateItem(change, oo, item.getId());
						}
						if (change.insertEntries.size()>0)
							dc.addAggregateChange(change);
					}
				}
			}
		}		
	}
	
	@Override
	public DatabaseChange createChangeSet(ObjectChange<T> changeObjects) throws Exception {
		// Inserted items keep their id column. Updated items exclude it and record their ids in
		// updateIds, in the same order as updateEntries. Deleted items contribute only their ids.
		DatabaseChange result = new DatabaseChange(id, changeObjects.accountId, changeObjects.fromExternal);
		if (changeObjects.insert != null && changeObjects.insert.size()>0) {
			result.insertEntries = new ArrayList<ContentValues>(changeObjects.insert.size());
			for (T item : changeObjects.insert) {
				result.insertEntries.add(cvFromObject(item, true, changeObjects.accountId));
			}
		}
		if (changeObjects.update != null && changeObjects.update.size()>0) {
			result.updateEntries = new ArrayList<ContentValues>(changeObjects.update.size());
			result.updateIds = new long[ changeObjects.update.size() ];
			for (int i=0;i<changeObjects.update.size();i++) {
				result.updateEntries.add(cvFromObject(changeObjects.update.get(i), false, changeObjects.accountId));
				result.updateIds[i] = changeObjects.update.get(i).getId();
			}
		}
		if (changeObjects.delete != null && changeObjects.delete.size()>0) {
			result.deleteIds = new long[ changeObjects.delete.size() ];
			for (int i=0;i<changeObjects.delete.size();i++) {
				result.deleteIds[i] = changeObjects.delete.get(i).getId();
			}
		}
		// For each aggregate object, one nested change collects the child rows of both inserted
		// and updated items. databaseModify first deletes the old children of updated items, so
		// their children are replaced rather than merged.
		for (int i=0;i<classObjects.length;i++) {
			if (objectAggregate[i]) {
				Method m = objClass.getMethod("get"+classObjects[i], (Class<?>[])null);
				DatabaseChange dc = result.createAggregateChange(objectDefs[i].getId());
				dc.insertEntries = new ArrayList<ContentValues>();
				if (changeObjects.insert != null) {
					for (T item : changeObjects.insert) {
						Object o = m.invoke(item, (Object[])null);
						if (o != null) {
							if (multiple[i]) {
								for (Object obj : (List<?>)o)
									objectDefs[i].addAggregateItem(dc, obj, item.getId());
							}
							else {
                                objectDefs[i].addAggregateItem(dc, o, item.getId());
							}
						}
					}
				}
				if (changeObjects.update != null) {
					for (T item : changeObjects.update) {
						Object o = m.invoke(item, (Object[])null);
						if (o != null) {
							if (multiple[i]) {
								for (Object obj : (List<?>)o)
									objectDefs[i].addAggregateItem(dc, obj, item.getId());
							}
							else {
                                objectDefs[i].addAggregateItem(dc, o, item.getId());
							}
						}
					}
				}	
				if (dc.insertEntries.size()>0)
					result.addAggregateChange(dc);
			}
		}
		return result;
	}
	
	@Override
	public List<T> databaseAggregateQuery(SQLiteDatabase db, long foreignId) throws Exception {
		// Selects the child rows whose foreign-key column equals the parent id, for example
		// "orders=42".
		List<T> result = databaseQueryImpl(db, aggregateForeignKey+"="+foreignId, null, null);
		return result;
	}
	
	private List<T> databaseQueryImpl(SQLiteDatabase db, String where, String orderBy, String limit) throws Exception {
		// Maps each field and object to its cursor column, or -1 when it has none. For example,
		// dbFields [id,null,name] with dbObjects [cust] give columns [id,name,cust], fieldColumns
		// [0,-1,1] and objectColumns [2].
		List<T> result = new ArrayList<T>();
		String[] columns = new String[dbColumnCount()];
		int fieldColumns[] = new int[dbFields.length];
		int objectColumns[] = new int [dbObjects.length];
		int j = 0;
		for (int i=0;i<dbFields.length;i++) {
			if (dbFields[i] != null) {
				columns[j] = dbFields[i];
				fieldColumns[i] = j;
				j++;
			}
			else {
				fieldColumns[i] = -1;
			}
		}
		for (int i=0;i<dbObjects.length;i++) {
			if (dbObjects[i] != null) {
				columns[j] = dbObjects[i];
				objectColumns[i] = j;
				j++;
			}
			else {
				objectColumns[i] = -1;
			}
		}
		
		Cursor c = db.query(dbName, columns, where, null, null, null, orderBy, limit);
		try {
		if (c.getCount() > 0) {
			Constructor<T> cons = objClass.getConstructor((Class<?>[])null);
			c.moveToFirst();
			do {
				T item = cons.newInstance((Object[])null);
				for (int i=0;i<dbFields.length;i++) {
					// Columns without a class accessor, such as an account column, are selected
					// but never set on the object.
					if (dbFields[i] != null && classFields[i] != null) {
						if (fieldTypes[i] == DataType.Boolean) {
							boolean b = (c.getInt(fieldColumns[i])>0);
							Method m = objClass.getMethod("set"+classFields[i], boolean.class);
							m.invoke(item, b);
						}
						else if (fieldTypes[i] == DataType.Integer) {
							Method m = objClass.getMethod("set"+classFields[i], int.class);
							m.invoke(item, c.getInt(fieldColumns[i]));
						}
						else if (fieldTypes[i] == DataType.Long) {
							Method m = objClass.getMethod("set"+classFields[i], long.class);
							m.invoke(item, c.getLong(fieldColumns[i]));
						}
						else if (fieldTypes[i] == DataType.Date) {
							Method m = objClass.getMethod("set"+classFields[i], long.class);
							m.invoke(item, c.getLong(fieldColumns[i]));
						}
						else if (fieldTypes[i] == DataType.Float) {
							Method m = objClass.getMethod("set"+classFields[i], float.class);
							m.invoke(item, c.getFloat(fieldColumns[i]));
						}
						else if (fieldTypes[i] == DataType.Double) {
							Method m = objClass.getMethod("set"+classFields[i], double.class);
							m.invoke(item, c.getDouble(fieldColumns[i]));
						}
						else if (fieldTypes[i] == DataType.StringMap ||
								fieldTypes[i] == DataType.Properties) {
							String str = c.getString(fieldColumns[i]);
							// A null or empty map string leaves the setter uncalled, so the object
							// keeps its constructor default.
							if (str != null && str.length()>0) {
								Map<String,String> map = MapToStringUtil.deserializeMapFromString(str);
								Method m = objClass.getMethod("set"+classFields[i], Map.class);
								m.invoke(item, map);
							}
						}
						else {
							Method m = objClass.getMethod("set"+classFields[i], String.class);
							m.invoke(item, c.getString(fieldColumns[i]));
						}
					}
				}
				for (int i=0;i<dbObjects.length;i++) {
					// Each row triggers a separate, recursive query for its aggregates, keyed by
					// the row's id; a multiple aggregate receives the whole list and a single one
					// receives the first row.
					if (objectAggregate[i]) {
						List<?> aggr = objectDefs[i].databaseAggregateQuery(db, item.getId());	
						if (aggr != null && aggr.size()>0) {
                            if (multiple[i]) {
								Method m = objClass.getMethod("set"+classObjects[i], List.class);
								m.invoke(item, aggr);
							}
							else {
								Method m = objClass.getMethod("set"+classObjects[i], objectDefs[i].getObjectClass());
								m.invoke(item, aggr.get(0));
							}
                        }
					}
					else if (dbObjects[i] != null) {
						// A reference becomes a placeholder from createObject that carries only
						// the id, and id 0 means none; replaceObjects can later swap in full
						// objects.
						long id = c.getLong(objectColumns[i]);
						if (id!=0) {
							DataItem<?> o = objectDefs[i].createObject(id);
							Method m = objClass.getMethod("set"+classObjects[i], objectDefs[i].getObjectClass());
							m.invoke(item, o);
						}
					}
				}
				result.add(item);
				c.moveToNext();
			}
			while (!c.isAfterLast());
		}
		}
		finally {
			c.close();
		}
		return result;
	}
	
	@Override
	public RetrievalResult<T> databaseQuery(SQLiteDatabase db, DataQuery<T> dataQuery, long accountId) {
		List<T> data = null;
		LoggedEvent le = null;
		String dbQuery = dataQuery.getSQLWhere();
		// Adds the account filter, so a where of "x>1" with account column "acc" and accountId 5
		// becomes "x>1 AND acc=5"; an accountId of 0 disables the filter.
		if (accountIndex > -1 && accountId != 0) {
			if (dbQuery == null) 
				dbQuery = dbFields[accountIndex]+"="+accountId;
			else
				dbQuery = dbQuery + " AND "+dbFields[accountIndex]+"="+accountId;
		}
		String limit = null;
		// A limit of 0 or below means no limit. Any failure while building objects returns null
		// data with a LoggedError.
		if (dataQuery.getLimit() > 0) {
			limit = Integer.toString(dataQuery.getLimit());
		}
		try {
			data = databaseQueryImpl(db, dbQuery, dataQuery.getSQLOrderBy(), limit);
		}
		catch (Exception e) {
			le = new LoggedError(id, 0, "Error instantiating object from database", e);
		}
		return new RetrievalResult<T>(data, le);
	}
	
	@Override
	protected ChangeResult databaseDeleteAggregates(SQLiteDatabase db, long[] foreignIds, String whre) {
		// Acts only on aggregate definitions, whose rows are matched through the parent-id column.
		// With foreignIds it builds "orders IN (1,2,", then replaces the trailing comma with ")".
		ChangeResult result = new ChangeResult(dbName);
		if (aggregateForeignKey != null) {
			if (foreignIds != null) {
				StringBuilder where = new StringBuilder();
				where.append(aggregateForeignKey).append(" IN (");
				for (int i=0;i<foreignIds.length;i++)
					where.append(foreignIds[i]).append(',');
				where.replace(where.length()-1, where.length(), ")");
				boolean hasAggregates = false;
				for (int i=0;i<objectAggregate.length;i++) {
					if (objectAggregate[i]) hasAggregates = true;
				}
				// The ids of the matching rows are read before those rows are deleted, because the
				// grandchildren can only be found through these ids.
				if (hasAggregates) {
					String[] columns = new String[] { dbFields[idIndex] };
					Cursor c = db.query(dbName, columns, where.toString(), null, null, null, null);
					if (c.getCount()>0) {
						c.moveToPosition(0);
						long[] ids = new long[c.getCount()];
						for (int i=0;i<c.getCount();i++) {
							ids[i] = c.getLong(0);
							c.moveToNext();
						}
						for (int i=0;i<classObjects.length;i++) {
							if (objectAggregate[i]) {
								ChangeResult r = objectDefs[i].databaseDeleteAggregates(db, ids, null);
								result.addAggregateChange(r);
							}
						}
					}
					c.close();
				}
				result.deleted = db.delete(dbName, where.toString(), null);
			}
			else {
				// Without foreignIds, the given where clause (an account filter, or null for every
				// row) is applied to this table and passed down to each nested aggregate, and the
				// result is marked as a reset.
				for (int i=0;i<classObjects.length;i++) {
					if (objectAggregate[i]) {
						ChangeResult r = objectDefs[i].databaseDeleteAggregates(db, null, whre);
						result.addAggregateChange(r);
					}
				}
				db.delete(dbName, whre, null);
				result.reset = true;
			}
		}
		return result;
	}
	
	@Override
	public ChangeResult databaseModify(SQLiteDatabase db, DatabaseChange change) {
		// Everything runs in one transaction in the order reset, delete, update, insert, then
		// nested aggregate changes. If an exception skips setTransactionSuccessful, endTransaction
		// rolls all of it back.
		ChangeResult result = new ChangeResult(dbName);
		db.beginTransaction();
		try {
		
		// A reset deletes this account's rows, or all rows when there is no account column,
		// together with their aggregates, before the new entries are applied.
		if (change.reset) {
			String where = null;
			if (accountIndex > -1)
				where = dbFields[accountIndex]+"="+change.accountId;
			for (int i=0;i<classObjects.length;i++) {
				if (objectAggregate[i]) {
					ChangeResult r = objectDefs[i].databaseDeleteAggregates(db, null, where);
					result.addAggregateChange(r);
				}
			}
			db.delete(dbName, where, null);
			result.reset = true;
		}
		if (change.deleteIds != null && change.deleteIds.length > 0) {
			// Child rows are removed through their foreign keys before the parent rows go.
			for (int i=0;i<classObjects.length;i++) {
				if (objectAggregate[i]) {
					ChangeResult r = objectDefs[i].databaseDeleteAggregates(db, change.deleteIds, null);
					result.addAggregateChange(r);
				}
			}
			
			StringBuilder where = new StringBuilder();
			where.append(dbFields[idIndex]).append(" IN (");
			for (int i=0;i<change.deleteIds.length;i++)
				where.append(change.deleteIds[i]).append(',');
			where.replace(where.length()-1, where.length(), ")");
			result.deleted = db.delete(dbName, where.toString(), null);
		}
		if (change.updateEntries != null) {
			// The children of updated items are deleted because createChangeSet queues their
			// current children again as nested inserts; updateIds must match updateEntries in
			// length.
			for (int i=0;i<classObjects.length;i++) {
				if (objectAggregate[i]) {
					ChangeResult r = objectDefs[i].databaseDeleteAggregates(db, change.updateIds, null);
					result.addAggregateChange(r);
				}
			}
			for (int i=0;i<change.updateIds.length;i++) {				
				result.updated += db.update(dbName, change.updateEntries.get(i), dbFields[idIndex]+"="+change.updateIds[i], null);
			}
		}
		if (change.insertEntries != null) {
			for (ContentValues cv : change.insertEntries) {
				// insert returns -1 when a row fails; such rows are left out of the count and do
				// not stop the transaction.
				if (db.insert(dbName, null, cv) != -1)
					result.inserted++;
			}
		}
		if (change.aggregateChanges != null) {
			for (DatabaseChange dc : change.aggregateChanges) {
				// Each nested change goes to the first object definition whose id matches its
				// dataId; a change with no match is ignored.
				for (int i=0;i<objectDefs.length;i++) {
					if (objectDefs[i].getId().equals(dc.dataId)) {
						ChangeResult r = objectDefs[i].databaseModify(db, dc);
						result.addAggregateChange(r);
						break;
					}
				}
			}
		}
		
		db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		return result;
	}
	
    /**
     * Converts between an input stream or string and a list of items. A subclass supplies it
     * through getSerializationStrategy, and the optional debugWriter receives the raw data.
     */
    public static abstract class DataSerializationStrategy<T extends DataItem<T>> {
		
		protected final BasicDataDef<T> dataDef;
		protected Writer debugWriter = null;
		
		public DataSerializationStrategy(BasicDataDef<T> dataDef) {
			this.dataDef = dataDef;
		}
		
		public void setDebugStream(Writer debugWriter) {
			this.debugWriter = debugWriter;
		}

		public abstract RetrievalResult<T> deSerialize(InputStream is) throws IOException;
		public abstract String serialize(List<T> data) throws Exception;
	}
	
	@Override
	public RetrievalResult<T> externalPut(String ser) {
		// Sends the serialized string to the external source opened for writing, then deserializes
		// the reply. With debugFile set, the payload is appended after a PUT line with the current
		// time.
		ExternalSource es = manager.getExternalSource(id, true);
		RetrievalResult<T> result;
		if (es == null)
			result = new RetrievalResult<T>(null, new LoggedError(id, -1, "No external source"));
		else {
			Writer debug = null;
			if (debugFile != null) {
				debug = manager.getFileOutput(debugFile, true);
				try { 
					debug.write("PUT "+TimeUtil.getStringDateTime(new GregorianCalendar()));
					debug.append('\n');
					debug.write(ser);
					debug.append('\n').append('\n'); }
				catch (IOException e) {}
			}
			InputStream is = es.putData(ser, this);
			// With no reply stream, the result holds only the task and error, plus an event for 0
			// items when there is no error.
			if (is == null) {
				if (debug != null) try {debug.close();} catch (IOException e) {}
				result = new RetrievalResult<T>();
				result.taskLog = es.getTask();
				result.transactionError = es.getError();
				if (result.transactionError == null)
					result.resultLog = es.getEvent(0);
			}
			else {
				DataSerializationStrategy<T> serialization = getSerializationStrategy();
				if (debug != null) serialization.setDebugStream(debug);
				try {
					result = serialization.deSerialize(is);
					if (result.resultLog == null)
						result.resultLog = es.getEvent(result.data!=null ? result.data.size() : 0);
					result.transactionError = es.getError();
				}
				catch (IOException e) {
					result = new RetrievalResult<T>(null, es.processException(e));
				}
				finally {
					try { is.close(); } catch (IOException e) { }
					if (debug != null) try {debug.close();} catch (IOException e) {}
				}
				result.taskLog = es.getTask();
			}
		}
		return result;
	}
	
	@Override
	public RetrievalResult<T> externalGet(DataQuery<T> dataQuery, AsyncTask<?,?,?> asyncTask) {
		ExternalSource es = manager.getExternalSource(id, false); 
		RetrievalResult<T> result;
		if (es == null)
			result = new RetrievalResult<T>(null, new LoggedError(id, -1, "No external source"));
		else {
			// Same flow as externalPut, but it reads a query result and post-processes the items
			// afterwards.
			InputStream is = es.getInputStream(dataQuery);
			if (is == null) {
				result = new RetrievalResult<T>();
				result.taskLog = es.getTask();
				result.transactionError = es.getError();
				if (result.transactionError == null)
					result.resultLog = es.getEvent(0);
			}
			else {
				DataSerializationStrategy<T> serialization = getSerializationStrategy();
				Writer debug = null;
				if (debugFile != null) {
					debug = manager.getFileOutput(debugFile, true);
					serialization.setDebugStream(debug);
				}
				try {
					result = serialization.deSerialize(is);
					// Post-process
					if (result.data != null) {
						// When the class has an id field with no external name, each item's id is
						// set to its hashCode(), which widens from int to long, so items with
						// equal hashes share an id.
						if (classFields[idIndex] != null && extFields[idIndex] == null) {
							Method m = objClass.getMethod("set"+classFields[idIndex], Long.TYPE);
							Iterator<T> iter = result.data.iterator(); 
							while (iter.hasNext()) {
								T item = iter.next();
								m.invoke(item, item.hashCode());
							}							
						}
						// When the source can return items outside the query, any item that
						// dataQuery does not contain is removed and totalSize is lowered to match,
						// never going below 0.
						if (es.canReturnRedundant(dataQuery)) {
							Iterator<T> iter = result.data.iterator();
							while (iter.hasNext()) {
								T item = iter.next();
								if (!dataQuery.containsObject(item)) {
									iter.remove();
									result.totalSize -= 1;
								}
							}
							if (result.totalSize < 0) 
								result.totalSize = 0;
						}
					}
					
					if (result.resultLog == null)
						result.resultLog = es.getEvent(result.data == null ? 0 : result.data.size());
					result.transactionError = es.getError();
				}
				catch (IOException e) {
					result = new RetrievalResult<T>(null, es.processException(e));
				}
				catch (Exception e) {
					new LoggedError("Error setting id from hash",e);
					result = new RetrievalResult<T>(null, es.processException(e));
				}
				finally {
					try { is.close(); } catch (IOException e) { }
					if (debug != null) try {debug.close();} catch (IOException e) {}
				}
				result.taskLog = es.getTask();
			}
		}
		return result;
	}
	
	@Override
	public String serializeData(List<T> items) throws Exception {
		DataSerializationStrategy<T> serialization = getSerializationStrategy();
		return serialization.serialize(items);
	}
	
	/**
	 * The base returns null, so externalGet, externalPut and serializeData depend on a subclass
	 * override.
	 */
	protected DataSerializationStrategy<T> getSerializationStrategy() {
		return null;
	}
	
	protected BasicDataQuery<T> getDataQuery() {
		return new BasicDataQuery<T>(this);
	}
	
	@Override
	public SubQuery<?>[] createSubQueries() {
		// Builds one sub-query per non-aggregate object, in declaration order.
		SubQuery<?>[] result = new SubQuery<?>[referencedTypes()];
		int index = 0;
		for (int i=0;i<objectDefs.length;i++) {
			if (!objectAggregate[i]) {
				result[index] = objectDefs[i].createSubQuery();
				index++;
			}
		}
		return result;
	}
	
	@Override
	public SubQuery<T> createSubQuery() {
		return new SubQuery<T>(id);
	}
	
	@Override
	public void initiateQuery(SubQuery<?> sq, DataLayer dl) {
		// A sub-query for another type is forwarded to the first referenced definition with that
		// id. Otherwise the id field is restricted to the collected ids, a foreground subscription
		// starts (syncing only when the interval is positive) and the status is set to 2. A
		// DataDefException leaves the status unchanged.
		if (sq.dataDef != id) {
			for (int i=0;i<objectDefs.length;i++) {
				if (objectDefs[i].getId().equals(sq.dataDef)) {
					objectDefs[i].initiateQuery(sq, dl);
					break;
				}
			}
		}
		else {
			BasicDataQuery<T> query = getDataQuery();
			String[] values = new String[sq.ids.size()];
			Iterator<Long> iter = sq.ids.iterator();
			for (int i=0;i<values.length;i++)
				values[i] = iter.next().toString();
			try {
				query.addConditionSet(classFields[idIndex], values);
				boolean z = sq.syncInterval > 0;
				DataSubscription<T> sub = new ForegroundSubscription<T>(query, (SubQuery<T>) sq, sq.syncInterval, sq.objectLevels, z);
				dl.startSubscription(sub);
				((SubQuery<T>) sq).query = query;
				sq.status = 2;
			}
			catch (DataDefException e) {
			}
		}
	}
	
	private int objectDefIndex(String refType) {
		// Returns the first object definition with a matching id, or -1.
		for (int i=0;i<objectDefs.length;i++) {
			if (objectDefs[i].getId().equals(refType))
				return i;
		}
		return -1;
	}
	
	@Override
	public SortedSet<Long> getReferencedIds(List<T> currentData, String refType) throws Exception {
		int index = objectDefIndex(refType);
		if (index == -1)
			throw new DataDefException(id, "Couldn't find DataDef for "+refType);
		
		Method get = objClass.getMethod("get"+classObjects[index], (Class<?>[])null);
		SortedSet<Long> ids = new TreeSet<Long>();
		for (T item : currentData) {
			Object o = get.invoke(item, (Object[])null);
			if (o != null) {
				DataItem<?> refObj = (DataItem<?>)o;
				ids.add(refObj.getId());
			}
		}
		return ids;
	}

	@Override
	public boolean newReferencedIds(List<T> currentData, String refType, SortedSet<Long> ids) throws Exception {
		int index = objectDefIndex(refType);
		if (index == -1)
			throw new DataDefException(id, "Couldn't find DataDef for "+refType);
		
		Method get = objClass.getMethod("get"+classObjects[index], (Class<?>[])null);
		boolean changed = false;
		for (T item : currentData) {
			Object o = get.invoke(item, (Object[])null);
			if (o != null) {
				DataItem<?> refObj = (DataItem<?>)o;
				if (ids.add(refObj.getId()))
					changed = true;
			}
		}
		return changed;
	}
	
	@Override
	public LoggedEvent replaceObjects(List<T> currentData, String refType, 
			List<? extends DataItem<?>> newObjects) throws Exception {
		int index = objectDefIndex(refType);
		if (index == -1)
			throw new DataDefException(id, "Couldn't find DataDef for "+refType);
		
		Method get = objClass.getMethod("get"+classObjects[index], (Class<?>[])null);
		Method set = objClass.getMethod("set"+classObjects[index], objectDefs[index].getObjectClass()); 
		int count = 0;
		for (T item : currentData) {
			Object o = get.invoke(item, (Object[])null);
			if (o != null) {
				DataItem<?> oldObject = (DataItem<?>)o;
				long id = oldObject.getId();
				DataItem<?> newObject = null;
				for (DataItem<?> di : newObjects) {
					if (di.getId() == id)
						newObject = di;
				}
				if (newObject != null) {
					set.invoke(item, newObject);
					count++;
				}
			}
		}
		return new LoggedEvent("Replaced "+count+"referenced objects of type "+refType);
	}
}
