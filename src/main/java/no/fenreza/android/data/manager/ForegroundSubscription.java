/*
 * Keeps a subscription's item list in memory, fills it from the database and external syncs, and
 * pushes it to the subscriber through callback.onData. When configured with object levels, it
 * creates one SubQuery per referenced type, gathers referenced ids from the loaded items, starts
 * those queries and merges their objects back into the list. updateData(list, callbacks)
 * serializes the caller's list and PUTs it in a PutTask, then persists the server-confirmed items
 * and refreshes the subscription if the server's reply differs. Only one task runs at a time: a
 * new PUT cancels whatever task is in progress.
 */
package no.fenreza.android.data.manager;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.List;
import java.util.TreeSet;

import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.DataSubscription;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dl.LoggedEvent;

public class ForegroundSubscription<T extends DataItem<T>> extends BackgroundSubscription<T> {

	/**
	 * Set once the current list has gone to the subscriber; cleared whenever the list changes, so
	 * the next dataReady sends it again.
	 */
	boolean hasReturned = false;
	SubQuery<?>[] subQueries = null;
	/**
	 * How many levels of referenced objects to resolve; 0 means no subqueries.
	 */
	final int objectLevels;
	final boolean syncSubLevels;
	/**
	 * data is the list the subscriber sees and is edited in place; updateData is the pending PUT
	 * payload, kept until the reply arrives.
	 */
	List<T> data, updateData;
	SyncUpdateCallbacks<T> updateListener;

	public ForegroundSubscription(DataQuery<T> q, DataSubscription.SubscriptionCallbacks<T> sc, long refreshInterval, 
		int objectLevels, boolean syncSubLevels) {

		super(q, sc, refreshInterval);
		// Negative levels are clamped to 0, which disables subqueries.
		this.objectLevels = objectLevels < 0 ? 0 : objectLevels;
		this.syncSubLevels = syncSubLevels;
	}
	
	public ForegroundSubscription(DataQuery<T> q, DataSubscription.SubscriptionCallbacks<T> sc, long refreshInterval) {
		this(q, sc, refreshInterval, 0, false);
	}

	protected void setManager(DataManager dm, DataDef<T> d) {
		super.setManager(dm, d);
		// Subqueries exist only if levels remain and the type references others; each child gets
		// one level fewer (e.g. 2 becomes 1), and it inherits the refresh interval only when
		// syncSubLevels is set.
		if (objectLevels > 0 && dataDef.referencedTypes() > 0) {
			this.subQueries = dataDef.createSubQueries();
			for (int i=0; i<this.subQueries.length; i++) { 
				this.subQueries[i].owner = this;
				this.subQueries[i].objectLevels = objectLevels-1;
				this.subQueries[i].syncInterval = syncSubLevels ? interval : 0;
			}
		}
	}

	@Override
	public String toString() {
		return idStr() + " - Foreground sync - Interval=" + interval;
	}

	
	public void updateData(List<T> data, SyncUpdateCallbacks<T> onUpdate) {
		updateData = data;
		updateListener = onUpdate;
		// Any running task is cancelled and the manager told, so a stale result cannot overwrite
		// this update.
		if (task != null) {
			if (log.isWarn()) log.warn(idStr() + " - cancel ongoing transaction to put update");
			task.cancel(); task = null;
			manager.onSubscriberTaskCancel();
		}

		try {
			String body = dataDef.serializeData(data);
			PutTask putTask = new PutTask(dataDef);
			task = putTask;
			// The 2 matches PutTask.getTaskType().
			manager.onSubscriberTaskStart(2);
			putTask.execute(body);
		}
		catch (Exception e) {
			String errorStr = "Error serializing data";
			if (log.isError()) log.error(errorStr, e);
			// A serialization failure is reported synchronously with code -4, and no task is
			// started.
			updateError(new LoggedError(dataDef.getId(), -4, errorStr, e));
		}
		
	}

	protected void updateError(LoggedError error) {
		// The listener is taken and cleared before it is called, so an update started from inside
		// the callback keeps its own listener.
		SyncUpdateCallbacks<T> onUpdate = updateListener;
		updateListener = null;
		updateData = null;
		onUpdate.onUpdateError(error);
		// Refreshing reloads the server state after a failed PUT.
		manager.refreshSubscription(query);
	}

	protected void updateSuccess(DataDef.RetrievalResult<T> result) {

		// Check for response divergence 
		boolean refresh = false;
		if (result.data != null) {
			// syncData compares what was sent with what the server returned and edits updateData
			// in place, so the list persisted below is the server's version. Example: 3 items sent
			// and 4 returned, one with an unknown id, gives insert size 1 and triggers a refresh.
			DataDef.ObjectChange<T> serverMod = dataDef.syncData(updateData, result.data, result.accountId);
			if (serverMod == null  ||  !serverMod.isChange()) {
				if (log.isDebug()) log.debug(idStr() + " PUT - server returned identical data");
			}
			else {
				if (serverMod.insert.size() > 0) {
					if (log.isWarn()) log.warn(idStr() + " PUT - server response contained " + serverMod.insert.size() + " unknown item(s)");
					refresh = true;
				}
				if (serverMod.delete.size() > 0) {
					if (log.isWarn()) log.warn(idStr() + " PUT - server response lacked " + serverMod.delete.size() + " item(s)");
					refresh = true;
				}
				if (serverMod.update.size() > 0) {
					if (log.isWarn()) log.warn(idStr() + " PUT - server returned " + serverMod.update.size() + " modified item(s)");
					refresh = true;
				}
			}
		}

		// Return data to database
		DataDef.ObjectChange<T> oc = new DataDef.ObjectChange<T>(manager.getAccountId(), false);
		// Every item is saved as an update marked non-external, whether or not the server changed
		// it.
		oc.update = updateData;
		if (log.isInfo()) log.info(idStr() + " PUT response OK - persist " + updateData.size() + " updated item(s)");
		try {
			DataDef.DatabaseChange change = dataDef.createChangeSet(oc);
			manager.addDatabaseModifyTask(this.id, dataDef, change);
		}
		catch (Exception e) {
			if (log.isError()) log.error(idStr() + " - Error creating database update", e);
		}
		SyncUpdateCallbacks<T> onUpdate = updateListener;
		updateListener = null;
		updateData = null;

		onUpdate.onUpdateOk(result.resultLog);
		// The refresh comes after the caller's callback, so it sees success first.
		if (refresh) manager.refreshSubscription(query);
	}

	private void callbackData(LoggedEvent log) {
		// Sends at most one onData per change cycle.
		if (!hasReturned) {
			callback.onData(query, data, log);
			hasReturned = true;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void dataReady(LoggedEvent le) {

		// Collect referenced ids for each subquery, start subqueries
		// that have not been started, and compute the overall status.
		int totalStatus = 3;
		// Referenced ids are gathered only once per subquery, while its ids are still null. If
		// gathering fails, an empty set is used, so that subquery is never started.
		if (subQueries != null) {
			for (int i=0; i<subQueries.length; i++) {
				if (subQueries[i].ids==null) {
					try {
						subQueries[i].ids = dataDef.getReferencedIds(data, subQueries[i].dataDef);
						if (log.isDebug()) log.debug(idStr() + " Subscription found " + subQueries[i].ids.size() + " unique ids for referenced objects of type " + subQueries[i].dataDef);
					}
					catch (Exception e) {
						subQueries[i].ids = new TreeSet<Long>();
						if (log.isError()) log.error(idStr() + " Subscription error finding ids for objects of type " + subQueries[i].dataDef, e);
					}
				}

				if (subQueries[i].ids.size() > 0) {
					// Subqueries with no referenced ids are neither started nor counted, so they
					// cannot hold the overall status below 3.
					if (subQueries[i].status == 0) { // subquery not started
						if (log.isInfo()) log.info(idStr() + " Starting SubQuery for referenced type " + subQueries[i].dataDef);
						dataDef.initiateQuery(subQueries[i],manager);   
					}
					// One subquery with ids whose status is not 3 lowers the reported status to 2.
					if (subQueries[i].status != 3) totalStatus = 2;
				}
			}
		}
		callbackData(le);
		updateStatus(totalStatus);
	}



	/**
	 * Invoked from owner query to replace the sub-objects. This method uses DataDef.replaceObjects() to do most of the work.
	 * @param subData Data to be injected into this subscription as sub-objects.
	 * @param dataType Type of sub-objects to be replaced.
	 * @param msg Log message from retrieval.
	 */
	void subQueryData(List<? extends DataItem<?>> subData, String dataType, LoggedEvent msg) {
		try {
			if (log.isDebug()) {
				if (msg != null)
					log.debug(idStr() + " Subscription received " + subData.size() + " objects of referenced type " + dataType + " - " + msg.getMessage());
				else log.debug(idStr() + " Subscription received " + subData.size() + " objects of referenced type " + dataType);
			}
			// After the sub-objects are merged, hasReturned is cleared so dataReady sends the
			// enriched list again. On failure the error is only logged and no callback is made.
			dataDef.replaceObjects(data, dataType, subData);
			hasReturned = false;
			dataReady(null);
		}
		catch (Exception e) {
			if (log.isError()) log.error(idStr() + " Error replacing referenced objects", e);
		}
	}

	@Override
	protected void clearData() {
		if (data != null) {
			data.clear();
			// The subscriber receives the empty list; subquery ids gathered earlier are kept.
			dataReady(null);
		}
	}
	
	
	@Override
	protected void reset() {

		if (data != null) {
			data.clear();
			// Calls onData directly, bypassing hasReturned, so the subscriber sees the cleared
			// list even if it already had data.
			callback.onData(query, data, null);
		}
		updateData = null;
		updateListener = null;

		super.reset();
		hasReturned = false;

		if (subQueries != null) {
			for (int i=0; i<subQueries.length; i++) {
				// Child subscriptions are cancelled before each subquery is reset, so none of them
				// keeps running afterwards.
				if (subQueries[i].query != null) manager.cancelSubscription(subQueries[i].query);
				subQueries[i].reset();
			}
		}
	}

	@Override
	protected boolean doDbQuery(SyncTimestamp timeStamp) {
		// The database is queried only if the sync timestamp is still valid for the definition's
		// expiration time.
		boolean isValid = timeStamp.isValid(dataDef.expirationTime, query);
		if (log.isDebug()) {
			if (isValid) log.debug(idStr() + " Execute database query task");
			else log.debug(idStr() + " Local data is invalid, no need to query");
		}
		return isValid;
	}

	@Override
	protected void initResult(DataDef.RetrievalResult<T> result) {
		if (result.data != null) {
			if (log.isInfo()) log.info(idStr() + " Database query found " + result.data.size() + " items");
			data = result.data;
			// Forward non-empty data to the subscriber right away
			if (data.size() > 0) callbackData(result.resultLog);
		}
		else {
			if (log.isInfo()) log.info(idStr() + " No database query performed");
			// An empty list is created so later syncs have a current list to compare against.
			// Nothing is sent yet; the subscriber waits for external data.
			data = dataDef.createList();
		}
		super.initResult(result);
	}

	
	@Override
	protected void updateData(DataDef.ObjectChange<T> oc) {
		
		// Applies changes from other sources to the in-memory list, keeping only items the query
		// contains; it makes no callback here.
		if (data != null) {
			int change = 0;
			
			if (oc.insert != null) {
				for (T n : oc.insert) {
					if (query.containsObject(n)) {
						data.add(n);
						change++;
					}
				}
			}
			
			// Replace updated items
			if (oc.update != null) {
				for (T u : oc.update) {
					if (query.containsObject(u)) {
						for (int j=0; j<data.size(); j++) {
							// An update replaces the first item with the same id; if none exists,
							// it is added.
							if (data.get(j).getId() == u.getId()) {
								data.remove(j);
								break;
							}
						}
						data.add(u);
						change++;
					}
				}
			}
			
			if (oc.delete != null) {
				for (T d : oc.delete) {
					if (query.containsObject(d)) {
						// Deletion uses List.remove(Object), so it depends on the item's equals().
						data.remove(d);
						change++;		
					}
				}
			}
			
			if (change > 0 && log.isInfo()) log.info(change + " data object updates forwarded to subscriber " + idStr());
				
		}
	}
	

	@Override
	protected void syncFromExternal(DataDef.RetrievalResult<T> result) {

		// syncData applies the external result to data in place and returns null when nothing
		// changed.
		DataDef.ObjectChange<T> change = dataDef.syncData(data, result.data, manager.getAccountId());

		if (log.isInfo()) {
			if (change == null)  log.info(idStr() + " Data sync performed - No change");
			else {
				sb.setLength(0);
				sb.append(idStr());
				sb.append(" Data sync performed - Unchanged=").append(change.unchanged);
				sb.append(" Modified=").append(change.update.size());
				sb.append(" New=").append(change.insert.size());
				sb.append(" Delete=").append(change.delete.size());
				log.info(sb.toString());
			}
		}
		if (change != null && change.isChange()) {
			hasReturned = false;

			if (subQueries != null && (change.insert.size() > 0 || change.update.size() > 0)) {
				boolean ch;
				for (int i=0; i<subQueries.length; i++) {
					if (subQueries[i].ids != null) {

						ch = false;
						try {
							if (change.insert.size() > 0) {
								// New ids are added to the subquery's id set. Because of the ||
								// short-circuit, updated items are not scanned once inserts have
								// produced new ids.
								ch = dataDef.newReferencedIds(change.insert, subQueries[i].dataDef, subQueries[i].ids);
							}
							if (change.update.size() > 0) ch = ch || dataDef.newReferencedIds(change.update, subQueries[i].dataDef, subQueries[i].ids);

							if (ch) {
								if (log.isInfo()) log.info(idStr() + " New referenced objects detected of type " + subQueries[i].dataDef + " - need new SubQuery");
								// Clearing the query marks this subquery as needing a new run.
								subQueries[i].clearQuery();
							}
							else {
								if (log.isDebug()) log.debug(idStr() + " No new referenced objects detected of type " + subQueries[i].dataDef);
								if (change.insert.size() > 0 && subQueries[i].data!=null) {
									// No new ids, so the sub-objects already fetched are injected
									// into the new items directly.
									dataDef.replaceObjects(change.insert, subQueries[i].dataDef, subQueries[i].data);
								}
							}
						}
						catch (Exception e) {
							if (log.isError()) log.error(idStr() + " Error checking for new referenced objects", e);
						}
					}
				}
			}

		}
		dataReady(result.resultLog);
		// Other subscriptions are notified only when syncData reported a difference.
		if (change != null) manager.dataChange(dataDef, change, query);
	}

	@Override
	protected void stop() {
		updateData = null;
		updateListener = null;
		super.stop();
		// Running child subscriptions are cancelled and their queries cleared, so they cannot
		// deliver data after the stop.
		if (subQueries != null) {
			for (int i=0; i<subQueries.length; i++) {
				if (subQueries[i].query != null) {
					manager.cancelSubscription(subQueries[i].query);
					subQueries[i].clearQuery();
				}
			}
		}
	}
	
	protected class PutTask extends AsyncTask<String,Void,DataDef.RetrievalResult<T>> implements ExternalTask {
		
		final DataDef<T> dataDef;
		
		PutTask(DataDef<T> d) {
			dataDef = d;
		}

		public int getTaskType() { return 2; }
		/**
		 * cancel(true) allows the running thread to be interrupted.
		 */
		public void cancel() { cancel(true); }
		
		long startTime;
		
		@Override
		protected void onPreExecute() {
			startTime = SystemClock.uptimeMillis();
		}
		
		@Override
		protected DataDef.RetrievalResult<T> doInBackground(String... body) {
			return dataDef.externalPut(body[0]);
		}
		
		@Override
		protected void onPostExecute(DataDef.RetrievalResult<T> result) {

			// Discard the result if the task has been canceled
			if (task == null) {
				if (log.isDebug()) log.debug(idStr() + " PUT task has been canceled");
			} else {

				if (log.isDebug() && result.taskLog != null) log.debug(idStr() + " PUT transaction: "+result.taskLog.getMessage());

				if (log.isInfo()) {
					long time = SystemClock.uptimeMillis() - startTime;
					log.info(idStr() + " PUT transaction completed in " + time + " ms for subscription " + query);
				}
				task = null;

				// getError merges transaction and content errors, with transaction values taking
				// priority.
				if (result.getError() != null) {
					LoggedError err = result.getError();
					if (log.isError()) log.error(idStr() + " PUT transaction error: " + err.getMessage(), err.getException());
					updateError(err);
					manager.onSubscriberTaskEnd(result.accountId, err);
				}
				else {
					if (log.isInfo() && result.resultLog != null) log.info(result.resultLog.getMessage());
					boolean ok = manager.onSubscriberTaskEnd(result.accountId, null);
					// updateSuccess runs only if the manager accepts the end of the task;
					// otherwise neither listener callback is made.
					if (ok) updateSuccess(result);
				}
			}
		}
	}
	
	/**
	 * Receives the outcome of a PUT started with updateData.
	 */
	public interface SyncUpdateCallbacks<T extends DataItem<T>> {
		public void onUpdateOk(LoggedEvent status);
		public void onUpdateError(LoggedError status);
	}
	
}
