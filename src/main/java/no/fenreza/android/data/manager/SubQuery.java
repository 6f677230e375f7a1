/*
 * Tracks one secondary query for a ForegroundSubscription: its query, status, id set and latest
 * data. It implements the subscription callbacks, storing each result and status update and
 * passing them on to the owner.
 */
package no.fenreza.android.data.manager;

import java.util.List;
import java.util.SortedSet;

import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.DataSubscription;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dl.LoggedEvent;

public class SubQuery<T extends DataItem<T>>
    implements DataSubscription.SubscriptionCallbacks<T> {

	final String dataDef;
	public DataQuery<T> query;
	public List<? extends T> data;
	public int status = 0;
	public SortedSet<Long> ids;
	int objectLevels;
	long syncInterval;
	/**
	 * Must be set before any callback arrives, since onData and onStatusUpdate dereference it.
	 */
	ForegroundSubscription<?> owner;

	public SubQuery(String dataDef) {
		this.dataDef = dataDef;
	}

	public void clearQuery() {
		query = null;
		status = 0;
	}

	/**
	 * Unlike clearQuery, this also drops ids and data.
	 */
	protected void reset() {
		ids = null;
		clearQuery();
		data = null;
	}

	@Override
	public void onData(DataQuery<? extends T> query, List<? extends T> data, LoggedEvent msg) {
		this.data = data;
		owner.subQueryData(data, dataDef, msg);
	}

	/**
	 * Errors are ignored here, and status and owner stay unchanged.
	 */
	@Override
	public void onError(DataQuery<? extends T> query, LoggedError error) {
	}

	@Override
	public void onStatusUpdate(DataQuery<? extends T> query, int status) {
		this.status = status;
		owner.dataReady(null);
	}
}
