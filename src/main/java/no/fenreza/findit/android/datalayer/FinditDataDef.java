/*
 * Data definition that plugs the Findit JSON serializer and query builder into the generic data
 * manager and turns off syncing between subscriptions.
 */
package no.fenreza.findit.android.datalayer;

import no.fenreza.android.data.manager.BasicDataDef;
import no.fenreza.android.data.manager.BasicDataQuery;
import no.fenreza.lib.dl.DataItem;

public class FinditDataDef<T extends DataItem<T>> extends BasicDataDef<T> {

	public FinditDataDef(String id, Class<T> objClass, int simpleFieldCount,
			int objectFieldCount, boolean readOnly) {
		super(id, objClass, simpleFieldCount, objectFieldCount, readOnly);
	}

	@Override
	public boolean syncBetweenSubscriptions() {
		return false;
	}

	/**
	 * Returns a new serializer on each call, bound to this definition.
	 */
	@Override
	protected DataSerializationStrategy<T> getSerializationStrategy() {
		return new FinditSerializer<T>(this);
	}
	
	/**
	 * Returns a new query on each call, bound to this definition.
	 */
	@Override
	protected BasicDataQuery<T> getDataQuery() {
		return new FinditDataQuery<T>(this);
	}
}
