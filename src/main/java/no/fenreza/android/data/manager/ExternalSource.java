package no.fenreza.android.data.manager;

import java.io.InputStream;

import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dl.LoggedEvent;

/**
 * This interface is used for external communication and processing of data.
 */
public interface ExternalSource {

	/**
	 * Query an external source with the parameters of the query.
	 * @param query Query object.
	 * @return Stream with the response data.
	 */
	public InputStream getInputStream(DataQuery<? extends DataItem<?>> query);
	
	/**
	 * Send already-serialized data to the external source for the type described by dataDef.
	 * Returns a stream with the response, as getInputStream() does for a query.
	 */
	public InputStream putData(String data, DataDef<? extends DataItem<?>> dataDef);
	
	/**
	 * Describe an exception raised while processing.
	 * @return Error describing the exception.
	 */
	public LoggedError processException(Exception e);
	
	/**
	 * Get the current error.
	 */
	public LoggedError getError();

	/**
	 * Get an event for an implementation-specific code.
	 * @param taskCode Identifier for the event.
	 * @return Event.
	 */
	public LoggedEvent getEvent(int taskCode);

	/**
	 * This method indicates whether a result for the query may contain objects not belonging to it.
	 * @return Whether a result may contain objects not belonging to this query.
	 */
	public boolean canReturnRedundant(DataQuery<? extends DataItem<?>> query);
	
	/**
	 * Get an event describing current transaction.
	 * @return Event describing current transaction.
	 */
	public LoggedEvent getTask();
	
}
