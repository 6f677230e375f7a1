package no.fenreza.android.data.manager;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dl.LoggedEvent;

/**
 * The DataDef class specifies the details for a particular type of data to be managed by the DataManager class.
 * Its use is as follows:
 * <ol>
 * 	<li>Create specializations of DataDef for each data type, implementing all abstract methods.</li>
 * 	<li>Make an instance of each data definition and call setTimeLimits() on it.</li>
 * 	<li>Create an instance of a DataManager and register sources (external and databases) using the data definitions.</li>
 * 	<li>Use methods in DataManager to query data from the sources.</li>
 * </ol> 
 *
 * @param <T> The class of items being managed.
 * @see DataManager
 */
public abstract class DataDef<T extends DataItem<T>> {

	/**
	 * Convenience class holding the results of a database modification.
	 */
	public static class ChangeResult {
		/*
		 * BASIC ENTRY STATISTICS - Inserted rows, updated rows, deleted rows and reset indicator
		 */
		public int inserted=0;
		public int updated=0;
		public int deleted=0;
		public boolean reset=false;
		
		public final String dataId;
		
		/**
		 * Error from the modification, if any.
		 */
		public LoggedError error=null;
		
		/**
		 * List of related changes in aggregate object classes.
		 */
		public List<DataDef.ChangeResult> aggregateChanges=null;
		
		/**
		 * Sync timestamp associated with this change, if any.
		 */
		public SyncTimestamp timestamp=null;
		
		/**
		 * The id is printed first by toString() and cannot change after construction.
		 */
		public ChangeResult(String id) {
			this.dataId = id;
		}

		/**
		 * Add a ChangeResult for an aggregate object class that is affected by changes to this DataDef.
		 */
		public void addAggregateChange(DataDef.ChangeResult cr) {
			if (aggregateChanges==null) aggregateChanges = new ArrayList<DataDef.ChangeResult>();
			aggregateChanges.add(cr);
		}
		
		/**
		 * Appends "id[inserted/updated/deleted]", with "RESET " before the counts when reset is
		 * set. Aggregates are nested recursively, for example "a[RESET 2/1/0 b[0/3/0]]".
		 */
		public StringBuilder toString(StringBuilder sb, boolean includeAggregates) {
			sb.append(dataId).append('[');
			if (reset) sb.append("RESET ");
			sb.append(inserted).append('/').append(updated).append('/').append(deleted);
			if (includeAggregates && aggregateChanges != null) {
				for (DataDef.ChangeResult cr : aggregateChanges) {
					sb.append(' '); cr.toString(sb, true);
				}
			}
			sb.append(']');
			return sb;
		}
		
	}


	public static class DatabaseChange {
		
		/**
		 * Identifier for this change. This value is copied from or set to the ID for the calling DataDef.
		 */
		public final String dataId;
		
		/**
		 * Account Id for this change.
		 */
		public final long accountId;
		
		/**
		 * Whether the data in this change are from a database or external source.
		 */
		public final boolean fromExternal;
		
		/**
		 * If true, table should be reset/cleared before data is inserted. 
		 */
		public boolean reset=false;
		
		/**
		 * If != -1, the hashCode() of the task query.
		 */
		public int queryHash=-1;
		
		/**
		 * A null list or array means that kind of change is absent; toString() counts it as 0.
		 */
		public List<ContentValues> insertEntries=null;
		public long[] updateIds=null;
		public List<ContentValues> updateEntries=null;
		public long[] deleteIds=null;
		
		public List<DataDef.DatabaseChange> aggregateChanges=null;

		
		public DatabaseChange(String id, long accId, boolean external) {
			this.dataId = id; 
			this.accountId = accId;
			this.fromExternal = external;
		}
		
		/**
		 * Create a new DatabaseChange for an aggregate based on this one.
		 * This retains AccountId and fromExternal settings of this object.
		 */
		public DatabaseChange createAggregateChange(String dataId) {
			return new DatabaseChange(dataId, accountId, fromExternal);
		}
		
		/**
		 * Add a DatabaseChange for an aggregate object class.
		 * Typically, aggregate should be a DatabaseChange created with createAggregateChange()
		 * so that account/external state remains consistent.
		 */
		public void addAggregateChange(DataDef.DatabaseChange dc) {
			if (aggregateChanges==null) aggregateChanges = new ArrayList<DataDef.DatabaseChange>();
			aggregateChanges.add(dc);
		}
		
		/**
		 * Same format as ChangeResult.toString(), but the counts are list and array sizes:
		 * inserts/updates/deletes. A null entry prints as 0, so "x[0/0/0]" is possible for an
		 * empty change.
		 */
		public StringBuilder toString(StringBuilder sb, boolean includeAggregates) {

			sb.append(dataId).append('[');
			if (reset) sb.append("RESET ");
			sb.append(insertEntries==null? 0 : insertEntries.size());
			sb.append('/').append(updateEntries==null? 0 : updateEntries.size());
			sb.append('/').append(deleteIds==null? 0 : deleteIds.length);
			if (includeAggregates && aggregateChanges != null) {
				for (DataDef.DatabaseChange dc : aggregateChanges) {
					sb.append(' '); dc.toString(sb, true);
				}
			}
			sb.append(']');
			return sb;
		}
	}


	public static class ObjectChange<T extends DataItem<T>> {
		
		/**
		 * Account Id for this change.
		 */
		public final long accountId;
		
		/**
		 * Whether the data in this change are from a database or external source. 
		 */
		public final boolean fromExternal;
		
		public int unchanged;
		public List<T> insert;
		public List<T> update;
		public List<T> delete;
		
		public ObjectChange(long accountId, boolean external) {
			this.accountId = accountId;
			this.fromExternal = external;
		}
		
		/**
		 * Only insert, update and delete count; the unchanged counter is ignored. Null lists are
		 * treated as empty.
		 */
		public boolean isChange() {
			return (insert != null && insert.size() > 0) ||
				(update != null && update.size() > 0) ||
				(delete != null && delete.size() > 0);
		}
	}


    public static class RetrievalResult<T extends DataItem<T>> {
        public List<T> data = null;

        /**
         * Account Id for this set of data.
         */
        public long accountId = 0;
        public int totalSize = 0;
        public LoggedEvent taskLog = null, resultLog = null;
    
        /**
         * Error logged in DataLayer status or transaction.
         */
        public LoggedError transactionError = null;

        /**
         * Error logged during content processing.
         */
        public LoggedError contentError = null;

    	public RetrievalResult() { }
    	
    	/**
    	 * A LoggedError result is stored as transactionError and any other event as resultLog,
    	 * never both. RetrievalResult.getError() therefore sees it.
    	 */
    	public RetrievalResult(List<T> data, LoggedEvent result) {
    		this.data = data;
    		if (result instanceof LoggedError) transactionError = (LoggedError) result;
    		else resultLog = result;
    	}

    	/**
    	 * Returns null only when both errors are null. If just one is set, that same object is
    	 * returned. If both are set, a new error is built: each non-null transaction field, and a
    	 * non-zero code, overrides the content value. With no message on either, a code of 7 gives
    	 * "Error code 7".
    	 */
    	public LoggedError getError() {

    		LoggedError logError;

    		if (contentError == null) {
    			logError = transactionError;
    		}
    		else if (transactionError == null) {
    			logError = contentError;
    		}
    		else {
    			// If both logs are included, create a new LoggedError
    			// with transaction error values taking priority
    			String	component = contentError.getComponent();
    			int		status    = contentError.getCode();
    			String	message   = contentError.getMessage();
    			Exception exception = contentError.getException();
    			
    			if (transactionError.getComponent() != null) component = transactionError.getComponent();
    			if (transactionError.getCode() != 0) status = transactionError.getCode();
    			if (transactionError.getMessage() != null) message = transactionError.getMessage();
    			if (transactionError.getException() != null) exception = transactionError.getException();
    			
    			if (message == null) message = "Error code " + status;
    			
    			logError = new LoggedError(component, status, message, exception);
    		}

    		return logError;
    	}
    }
	

	final protected String id;
	final protected boolean readOnly;
	protected DataManager manager;
	/**
	 * Both values are in milliseconds and stay 0 until setTimeLimits() is called.
	 */
	protected long syncTimeLimit=0, expirationTime=0;
	
	public DataDef(String id, boolean readOnly) {
		this.id = id;
		this.readOnly = readOnly;
	}
	
	void setDataManager(DataManager dm) {
		manager = dm;
	}
	
	public String getId() { return id; }
	
	/**
	 * Set time limits for sync and expiration of data.
	 * @param syncLimitSeconds Sync time limit in seconds. 
	 * @param expireSeconds Expiration time in seconds.
	 */
	public void setTimeLimits(int syncLimitSeconds, int expireSeconds) {
		// The 1000L literal makes this a long multiplication. One day (86400 s) becomes 86,400,000
		// ms. Values above 2,147,483 s would overflow an int product.
		syncTimeLimit = 1000L * syncLimitSeconds;
		expirationTime = 1000L * expireSeconds;
	}
	
	/**
	 * This method compares incoming data to a list of current items and returns the changes. The default implementation
	 * does a sequential search for each new element in the current list and vice versa. The current list is updated
	 * with the changes.
	 * @param current Current data.
	 * @param retrieved New data.
	 * @param accountId Account Id to set in result.
	 * @return Data differences. If the new data are null or identical to the current data, this method returns null.
	 */
	public ObjectChange<T> syncData(List<T> current, List<T> retrieved, long accountId) {
		
		DataDef.ObjectChange<T> oc;
		if (retrieved == null) {
			oc = null;
		}
		else {
			// Current must be non-null whenever retrieved is non-null. The result is marked as
			// external, and all three lists are non-null.
			oc = new ObjectChange<T>(accountId, true);
			oc.insert = new ArrayList<T>();
			oc.update = new ArrayList<T>();
			oc.delete = new ArrayList<T>();
			
			T old = null;
			int found = 0;
			for (T elem : retrieved) {
				old = null;
				for (int j=0; j<current.size(); j++) {
					// Each match is a linear scan, so the cost is the product of the two list
					// sizes.
					if (current.get(j).getId() == elem.getId()) {
						old = current.get(j);
						found = j;
						break;
					}
				}
				
				if (old != null) {
					if (old.equals(elem)) oc.unchanged++;
					else {
						// An updated item is taken out of current at once. A later retrieved item
						// with the same id then finds no match and is counted as an insert.
						current.remove(found);
						oc.update.add(elem);
					}
				}
				else oc.insert.add(elem);
			}
			
			// Items removed as updates are no longer here. Only ids absent from retrieved end up
			// in delete.
			for (T elem : current) {
				boolean exist = false;
				for (T oev : retrieved) {
					if (oev.getId() == elem.getId()) {
						exist = true;
						break;
					}
				}
				if (!exist) oc.delete.add(elem);
			}
			
			// Current is only rebuilt when something changed. Updated items are appended after
			// inserts, so list order is not preserved.
			if (oc.isChange()) {
				current.addAll(oc.insert);
				current.addAll(oc.update);
				// removeAll() matches by equals(). The delete entries are the same objects taken
				// from current.
				current.removeAll(oc.delete);
			}
			else oc = null;
		}
		
		return oc;
	}


	/**
	 * Get the database table name.
	 * @return Table name.
	 */
	public abstract String getDatabaseName();
	
	/**
	 * This method should return the SQL statement used to create the database table for this object type.
	 * @return CREATE TABLE SQL
	 */
	public abstract String createTableSQL();
	
	/**
	 * This method should do a database query according to specifications in the DataQuery object.
	 * @param db Database object
	 * @param query Data query object.
	 * @param accountId Account Id to set in returned result, if any.
	 * @return Result object.
	 */
	public abstract RetrievalResult<T> databaseQuery(SQLiteDatabase db, DataQuery<T> query, long accountId);

	/**
	 * Create a database change set from the objects in the incoming ObjectChange parameter.
	 * @param change Object changes.
	 * @return Database change set.
	 */
	public abstract DatabaseChange createChangeSet(ObjectChange<T> change) throws Exception;
	
	public abstract String serializeData(List<T> data) throws Exception;
	
	public abstract ChangeResult databaseModify(SQLiteDatabase db, DatabaseChange change);
	
	protected abstract ChangeResult databaseDeleteAggregates(SQLiteDatabase db, long[] deletedObjectIds, String deleteWhere);
	
	/**
	 * Create a list of the correct type for holding data or external result. 
	 */
	public abstract List<T> createList();

	/**
	 * Create a single object with the given id.
	 * @param id Identifier for new object.
	 * @return New object.
	 */
	public abstract T createObject(long id) throws Exception;
	
	/**
	 * Get ID of an object.
	 * @param obj Object to be evaluated.
	 * @return Long ID value of object.
	 * @throws Exception
	 */
	public abstract Long getObjectId(Object obj) throws Exception;
	
	/**
	 * This method should do a database aggregate query on the overall object.
	 * @param db Database object
	 * @param accountId Account Id.
	 * @return List of objects.
	 */
	public abstract List<T> databaseAggregateQuery(SQLiteDatabase db, long accountId) throws Exception;
	
	/**
	 * Create a SubQuery object for this data type.
	 * @return SubQuery object
	 */
	public abstract SubQuery<T> createSubQuery();
	
	/**
	 * 
	 * @return Number of referenced data types.
	 */
	public abstract int referencedTypes();
	
	
	/**
	 * Create SubQuery objects for data types that are referenced within objects of T
	 */
	public abstract SubQuery<?>[] createSubQueries();

	public abstract SortedSet<Long> getReferencedIds(List<T> data, String dataType) throws Exception;
	
	/**
	 * Update the set of ids with ids of referenced objects of the given type found in the data.
	 * @param data List of objects to be searched.
	 * @param subType Type of referenced objects to be searched for.
	 * @param replaced Set of current ids for referenced objects. 
	 * @return True if any IDs were found that were <b>not</b> in the previous set.
	 */
	public abstract boolean newReferencedIds(List<T> data, String subType, SortedSet<Long> replaced) throws Exception;
	
	/**
	 * Replace referenced objects of the given type in 'data' with corresponding objects in subQueryResults.
	 * @param subDataType Type of referenced objects to replace.
	 * @param subQueryResults Objects that should replace the referenced objects of that type.
	 * @return Event describing the result of the update.
	 */
	public abstract LoggedEvent replaceObjects(List<T> data, String subDataType, List<? extends DataItem<?>> subQueryResults) throws Exception;


	/**
	 * This method is called to initiate a query lower down in the reference tree.
	 * @param sq SubQuery object for the new query.
	 * @param dataLayer Connection to DataLayer for queries.
	 */
	public abstract void initiateQuery(SubQuery<?> sq, DataLayer dataLayer);
	
	/**
	 * This method should retrieve data from the external source.
	 * @param query Data query.
	 * @param task AsyncTask performing the query.
	 * @return Object containing retrieved data and log events.
	 */
	public abstract RetrievalResult<T> externalGet(DataQuery<T> query, AsyncTask<?,?,?> task);
	
	public abstract RetrievalResult<T> externalPut(String serializedData);
	
	public abstract String getExternalName();
	

	public abstract boolean isAggregate();
	
	public abstract boolean syncBetweenSubscriptions();
	
	public abstract Class<T> getObjectClass();
	
	
	 public abstract void addAggregateItem(DataDef.DatabaseChange pc, Object aggregate, long accountId) throws Exception;
	 
	 
	 public abstract void databaseDump(SQLiteDatabase db, Writer out) throws Exception;

}
