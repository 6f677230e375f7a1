package no.fenreza.lib.dl;

import java.util.List;

/**
 * The main interface class / database of Generic types of objects defined by "DataType" strings. The DataLayer is responsible to store and retrieve
 * objects in a transparent way, using any database system. All functions implemented in subclasses must be asynchronous requests, that cause callback
 * events to the target listeners of each subclass.
 */
public interface DataLayer
{
	/**
	 * Minimal account view exposing only the numeric id, the same long value that onAccountChange
	 * passes.
	 */
	public interface Account
	{
		long getAccountId();
	}

	/**
	 * Layer-wide listener installed through setDataLayerListener, separate from the per-query
	 * SubscriptionCallbacks. It receives errors, account changes and logout that are not tied to a
	 * single subscription.
	 */
	public interface DataLayerListener
	{
		void onError(LoggedError error);

		/**
		 * Receives the id of the account now in use, of the same type that Account.getAccountId
		 * returns.
		 */
		void onAccountChange(long accountId);

		void onLogout();

		void onExternalStatus(int targetStatus, int status);
	}

	/**
	 * Insert the given list of items in our DataBase as internal DB-objects. The method return once
	 * the insert requests have been posted to the background processing queue. Or if this is a real-
	 * time (non-DB), immediately insert the object and return afterwards.
	 *
	 * @param dataType The DataType String to insert data behind.
	 * @param items The list of items to insert.
	 * @param query The DataQuery we can use to inform all listeners involved. In case it is null, we want to disregard any changes caused by us.
	 */
	<T extends DataItem<T>> void insertData(String dataType, List<T> items, DataQuery<T> query);

	/**
	 * Removes all objects inside the given list from our DB (if they exist).
	 *
	 * @param dataType The DataType String to delete data behind.
	 * @param items The items to delete.
	 * @param query The DataQuery we can use to inform all listeners involved. In case it is null, we want to disregard any changes caused by us.
	 */
	<T extends DataItem<T>> void deleteData(String dataType, List<T> items, DataQuery<T> query);

	/**
	 * Update all items that exist with the given new values, using the id for unique association.
	 *
	 * @param dataType The DataType String to update data behind.
	 * @param items The new values to update.
	 * @param query The DataQuery we can use to inform all listeners involved. In case it is null, we want to disregard any changes caused by us.
	 */
	<T extends DataItem<T>> void updateData(String dataType, List<T> items, DataQuery<T> query);

	/**
	 * Begin a request to subscribe to the objects represented by this query object. Once received, its callbacks will be informed of all data, updates and errors
	 * associated with the given query object. Please note that implementing subclasses must provide a way to locally store The subscription inside the DataLayer,
	 * to be able to redirect updates to the given listener.
	 *
	 * @param subscription The DataSubscription to request registration and subscription for.
	 */
	<T extends DataItem<T>> void startSubscription(DataSubscription<T> subscription);

	/**
	 * Cancel the subscription represented by this DataQuery to the implementing DataLayer(s). These are responsible for removing all remaining references to this query. It must not be invoked by the listeners directly.
	 * @param query The DataQuery to find and cancel subscription for.
	 */
	void cancelSubscription(DataQuery<?> query);

	/**
	 * Cancel all subscriptions ever distributed.
	 */
	void cancelAllSubscriptions();

	/**
	 * Sets the DataLayerListener for error reporting and automatic shutdown notice.
	 * @param listener The listener to set for error notification and shutdown.
	 */
	void setDataLayerListener(DataLayerListener listener);

	/**
	 * Deletes everything from the database, not just local memory, but persistent.
	 */
	@SuppressWarnings("unused")
	void clearDatabase();

	/**
	 * This layer's id is a String, unlike the long ids of DataItem and the int ids of
	 * DataSubscription.
	 */
	String getId();
}
