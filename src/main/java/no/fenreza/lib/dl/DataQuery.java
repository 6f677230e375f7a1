package no.fenreza.lib.dl;

/**
 * A generic interface class to be implemented by any DataLayer object, to represent a query string in the DB.
 * It represents two functions provided to a DataLayer object, one when adding a subscription, to load all initial values, and one when a new item
 * is introduced to any of the other DL objects that may be affected by a SQL query and will need to be updated. This is mostly done on developers responsibility inside the given implementing DataQueryObject.
 */
public interface DataQuery<T extends DataItem<T>>
{
	//The first function is used by the given DataLayer object to execute queries in the database itself, ideally by interpreting this String as a proper SQL query. It may also well be ignored on other types of DB systems.
	String getSQLWhere();

	//The second function is used to filter out inbound items that match the SQL query given by <getSQLWhere>.
	boolean containsObject(T object);

	//The third function is to be used to access the correct DataType of a given Query, to pass to the right DataLayer object handlers, and to hash the query results. This function is mainly used by the DataLayer, and provided to the callbacks.
	String getDataType();

	/**
	 * Ordering clause that goes with getSQLWhere. Like it, a layer that is not SQL-based may
	 * ignore it.
	 */
	String getSQLOrderBy();

	int getLimit();

	String getExternalQuery();

	/**
	 * Redeclared so implementations define value equality, with hashCode consistent with equals.
	 * DataSubscription.equalsSub matches subscriptions through equals, and results are hashed by
	 * query.
	 */
	@Override
	int hashCode();

	@Override
	boolean equals(Object obj);
}
