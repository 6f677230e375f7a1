package no.fenreza.lib.dl;

import java.util.List;

/**
 * A generic wrapper class to handle Subscriptions to a queried DataLayer type. Each Subscription is combined out of a Query, which also gives
 * the associated DataType, and a callback class to return all items encountered when filtering by the query.
 *
 */
public abstract class DataSubscription<T extends DataItem<T>>
{
	/**
	 * Shared by subscriptions of every item type. Ids start at 0, rise by one per construction and
	 * wrap to negative after Integer.MAX_VALUE.
	 */
	private static int idCounter = 0;

	protected final int id;

	protected final DataQuery<T> query;

	protected final SubscriptionCallbacks<T> callback;

	public DataSubscription(DataQuery<T> query, SubscriptionCallbacks<T> callback)
	{
		id = idCounter++;
		this.query = query;
		this.callback = callback;
	}

	public int getId()
	{
		return id;
	}

	public String getDataType()
	{
		// Delegates to the query, so a subscription built with a null query throws here.
		return query.getDataType();
	}

	public DataQuery<T> getQuery()
	{
		return query;
	}

	public SubscriptionCallbacks<T> getCallbacks()
	{
		return callback;
	}

	/**
	 * Matches on query equality, not on id, so every subscription with an equal query matches.
	 */
	public boolean equalsSub(DataQuery<?> query)
	{
		return this.query.equals(query);
	}

	@Override
	public String toString()
	{
		return "Subscription for DataQuery " + query.toString();
	}

	/**
	 * The wildcards let one callback receive queries and item lists typed to subtypes of T.
	 */
	public interface SubscriptionCallbacks<T extends DataItem<T>>
	{
		void onData(DataQuery<? extends T> query, List<? extends T> items, LoggedEvent success);

		void onError(DataQuery<? extends T> query, LoggedError error);

		void onStatusUpdate(DataQuery<? extends T> query, int status);
	}
}
