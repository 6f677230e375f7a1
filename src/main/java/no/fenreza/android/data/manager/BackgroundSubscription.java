/*
 * Keeps a subscription's data fresh by polling an external source and writing results into the
 * local database through the manager, reporting status and errors through the subscription
 * callbacks. After setManager, startInitTask hands control to the manager, and its result returns
 * through initResult. With a non-negative interval, initResult calls startPollTask, which either
 * launches a PollTask or reports local data as current, and reschedules itself on the Handler when
 * the interval is positive. PollTask.onPostExecute clears the shared task field and either reports
 * the error or passes the fetched data to syncFromExternal, which queues a change set that
 * replaces the table. reset and stop cancel the timer and any running task.
 */
package no.fenreza.android.data.manager;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.DataSubscription;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dl.LoggedEvent;
import no.fenreza.lib.log.Logger;

/**
 *  A background data subscription. No callbacks are included in DB update requests.
 *  Data is refreshed from external source based on polling interval. If polling interval
 *  is < 0 then no polling is done, only local db data is used.
 */
public class BackgroundSubscription<T extends DataItem<T>> extends DataSubscription<T> {

	protected static StringBuilder sb = new StringBuilder();

	DataManager manager;
	Logger log;
	long interval;
	DataDef<T> dataDef;
	/**
	 * Starts at -1 so that the first updateStatus call always fires. It is then 1 after an error,
	 * 2 after a reset or while a poll is pending, and 3 once data has been reported.
	 */
	int status;
	
	/**
	 * Created lazily on the first scheduled poll and then reused, so removeCallbacks in reset and
	 * stop can find the pending post.
	 */
	Runnable timer = null;
	/**
	 * Non-null only while a poll is in flight; startPollTask refuses to start a second poll while
	 * it is set.
	 */
	ExternalTask task = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the subscription,
	 * so timed polls run on that thread.
	 */
	final Handler handler = new Handler();
	
	public BackgroundSubscription(DataQuery<T> q, SubscriptionCallbacks<T> sc, long interval) {
		super(q, sc);
		this.interval = interval;
		this.status = -1;
	}

	protected void setManager(DataManager dm, DataDef<T> dd) {
		manager = dm;
		log = dm.log;
		dataDef = dd;
	}
	
	protected String idStr() {
		return new StringBuilder().append("DATASUB[").append(id).append("] Query ").append(query.toString()).toString();
	}
	
	public String toString() {
		return new StringBuilder().append(idStr()).append(" - Background sync - Interval=").append(interval).toString();
	}
	
	void updateStatus(int newStatus) {
		// Repeated reports of the same status do not notify the callback again.
		if (newStatus == status) return;
		if (log.isDebug()) log.debug(new StringBuilder().append(idStr()).append(" - status ").append(newStatus).toString());
		status = newStatus;
		callback.onStatusUpdate(query, status);
	}
	
	void onError(LoggedError le) {
		callback.onError(query, le);
		updateStatus(1);
	}
	
	protected void dataReady(LoggedEvent le) {
		// The data argument is always null because items reach listeners through the database, not
		// through this callback.
		callback.onData(query, null, le);
		updateStatus(3);
	}
	
	protected void clearData() {
		dataReady(null);
	}

	protected void reset() {
		if (log.isInfo()) log.info(new StringBuilder().append(idStr()).append(" RESET subscription").toString());
		if (timer != null) handler.removeCallbacks(timer);
		if (task != null) {
			task.cancel();
			task = null;
			// The manager hears of a cancel only when a task was actually running.
			manager.onSubscriberTaskCancel();
		}
		updateStatus(2);
	}
	
	protected void updateData(DataDef.ObjectChange<T> objects) {
		// ignored
	}

	protected boolean doDbQuery(SyncTimestamp ts) {
		return false;
	}

	void startInitTask() {
		manager.startInitTask(this, dataDef);
	}

	protected void initResult(DataDef.RetrievalResult<T> result) {
		// A negative interval means local data only, so the init result is reported directly and
		// no poll is made.
		if (interval >= 0) {
			updateStatus(2);
			startPollTask();
		}
		else {
			dataReady(result.resultLog);
		}
	}

	protected void syncFromExternal(DataDef.RetrievalResult<T> result) {
		if (!dataDef.readOnly) {
			DataDef.ObjectChange<T> oc = new DataDef.ObjectChange<>(manager.getAccountId(), true);
			oc.insert = result.data;
			if (log.isInfo()) log.info(new StringBuilder().append(idStr()).append(" Background sync to replace table for data type ").append(dataDef.id).append(" - Items: ").append(result.data.size()).toString());
			try {
				DataDef.DatabaseChange change = dataDef.createChangeSet(oc);
				change.queryHash = query.hashCode();
				// Together with queryHash, this flag asks the modify task to replace the stored
				// rows for this query instead of merging them.
				change.reset = true;
				manager.addDatabaseModifyTask(id, dataDef, change);
				dataReady(result.resultLog);
			}
			catch(Exception e) {
				// A failure here is reported through the error callback.
				if (log.isError()) log.error(new StringBuilder().append(idStr()).append(" Background database sync failed").toString(), e);
				onError(new LoggedError(manager.getId(), -1, new StringBuilder().append(idStr()).append(" Background database sync failed").toString()));
			}
		}
	}

	public int hasExternalTask() {
		// Returns 1 while a PollTask runs and 0 when no task is running.
		return task != null ? task.getTaskType() : 0;
	}

	/**
	 * Unlike reset, stop neither changes the status nor notifies the manager.
	 */
	protected void stop() {
		if (timer != null) handler.removeCallbacks(timer);
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
	
	void startPollTask() {
		SyncTimestamp ts = manager.getSyncTimestamp(dataDef.getDatabaseName());
        long wait = ts.timeToSync(dataDef.syncTimeLimit, query); 
		// A wait of zero or less means the sync time limit has passed, so an external poll is due.
		if (wait <= 0) {
			// We need to sync data from source!
			if (task != null) {
				// Already a sync task running - report error!
				if (log.isWarn()) log.warn(new StringBuilder().append(idStr()).append(" Previous transaction not terminated on time for POLL").toString());
			}
			else if (manager.connection == 0) {
				// No connection - report error and await data from DB
				onError(new LoggedError(manager.getId(), -1, new StringBuilder().append(idStr()).append(" POLL transaction skipped - no network connection").toString()));
			}
			else {
				if (log.isInfo()) log.info(new StringBuilder().append(idStr()).append(" Execute external POLL for subscription ").append(query).toString());
				PollTask ptask = new PollTask(dataDef);
				task = ptask;
				// The manager is told of the start before execute, so the counts stay paired with
				// onSubscriberTaskEnd.
				manager.onSubscriberTaskStart(1);
				ptask.execute(query);
			}
		}
		else {
			if (log.isDebug()) log.debug(new StringBuilder().append(idStr()).append(" Local data is up to date, no need for external POLL").toString());
			// After a reset, status is 2, so dataReady runs onData and then sets 3. Otherwise only
			// the status is raised.
			if (status == 2) dataReady(null);
			else updateStatus(3);
		}
		// Add poll task to schedule.
		if (interval > 0) {
			// For example, an interval of 60000 logs 60 seconds. An interval of 0 polls once and
			// is never rescheduled.
			if (log.isDebug()) log.debug(new StringBuilder().append(idStr()).append(" Next POLL attempt in ").append(interval / 1000).append(" seconds").toString());
			if (timer == null) timer = new HttpTimer();
			handler.postDelayed(timer, interval);
		}
	}
	
	protected class HttpTimer implements Runnable {
		public void run() {
			startPollTask();
		}
	}
	
	protected class PollTask extends AsyncTask<Object, Void, DataDef.RetrievalResult<T>> implements ExternalTask {

		final DataDef<T> dataDef;
		long startTime;

		PollTask(DataDef<T> dd) {
			dataDef = dd;
		}
		public int getTaskType() {
			return 1;
		}
		public void cancel() {
			cancel(true);
		}

		@Override
	    protected void onPreExecute() {
			startTime = SystemClock.uptimeMillis();
		}
		@SuppressWarnings("unchecked")
		@Override
		protected DataDef.RetrievalResult<T> doInBackground(Object... params) {
			return dataDef.externalGet((DataQuery<T>)params[0], this);
		}
	
	    @SuppressWarnings("unchecked")
		@Override
	    protected void onPostExecute(DataDef.RetrievalResult<T> result) {
	    	// A null task means reset or stop already cleared it, so this late result is dropped.
	    	if (task == null) {
	    		// Defensive precaution!
	    		log.debug(new StringBuilder().append(idStr()).append(" POLL task has been canceled").toString());
	    	}
	    	else {
	    		if (log.isDebug() && result.taskLog != null) {
					log.debug(new StringBuilder().append(idStr()).append(" POLL transaction: ").append(result.taskLog.getMessage()).toString());
	    		}
	    		if (log.isInfo()) {
	    			long time = SystemClock.uptimeMillis() - startTime;
	    			log.info(new StringBuilder().append(idStr()).append(" POLL transaction completed in ").append(time).append(" ms for subscription ").append(query).toString());
	    		}
				// Cleared before any callback, so a reset triggered from those callbacks does not
				// cancel a task that has already finished.
				task = null; // to avoid cancel on reset operation!
				LoggedError e = result.getError();
				// Only an error with no data goes to onError. An error that comes with data is
				// logged as a warning and the sync still proceeds.
				if (e != null && result.data == null) {
					// Note - if there is an error but also data set, sync with DB continues!
					if (log.isError()) log.error(new StringBuilder().append(idStr()).append(" POLL transaction error: ").append(e.getMessage()).toString(), e.getException());
					BackgroundSubscription.this.onError(e);
					manager.onSubscriberTaskEnd(result.accountId, e);
				}
				else {
					if (log.isInfo() && result.resultLog != null) {
						log.info(result.resultLog.getMessage());
					}
					if (log.isWarn() && e != null) {
						log.warn(new StringBuilder().append(idStr()).append(" POLL transaction error: ").append(e.getMessage()).toString());
					}
					if (result.data == null) {
						// If the manager returns false, nothing is reported for this poll.
						boolean ok = manager.onSubscriberTaskEnd(result.accountId, e);
						if (ok) {
							dataReady(result.resultLog);
						}
					}
					else {
			            // A partial result is only logged, and the items that were received are
			            // still synced below.
			            if (result.totalSize > result.data.size()) {
			            	if (log.isError()) log.error("POLL transaction failed to return all items - need multiple transactions!");
			            }
						boolean ok = manager.onSubscriberTaskEnd(result.accountId, e);
						if (ok) {
							syncFromExternal(result);
						}
					}
				}
	    	}
		}
	}
	
	/**
	 * Lets reset, stop and hasExternalTask handle any running task in the same way.
	 */
	static interface ExternalTask {
		public int getTaskType();
		public void cancel();
	}
	
}
