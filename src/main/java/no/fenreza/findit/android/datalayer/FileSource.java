package no.fenreza.findit.android.datalayer;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import no.fenreza.android.data.manager.BasicDataQuery;
import no.fenreza.android.data.manager.DataDef;
import no.fenreza.android.data.manager.ExternalSource;
import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dl.LoggedEvent;

public class FileSource implements ExternalSource {
	private Context context;
	private String fileName;
	private LoggedEvent taskDesc = null;
	private LoggedError error = null;
	private LoggedEvent result = null;
	
	public FileSource(Context context, String fileName) {
		this.context = context;
		this.fileName = fileName;
	}
	/**
	 * No changes are actually stored (nothing happens), that's why no errors are reported
	 * @param item The item as JSON
	 * @param def The data definition of the item
	 * @return null
	 */
	@Override
	public InputStream putData(String item, DataDef<? extends DataItem<?>> def) {
		taskDesc = new LoggedEvent("Put dummy method");
		// Setting result makes getEvent report this 204 instead of the default 200.
		result = new LoggedEvent(def.getId(), 204, "Dummy put - no item changes");
		return null;
	}
	/**
	 * Connect to the demo file and stream it
	 * @param query - The query for the item being retrieved
	 * @return InputStream to read from
	 */
	@Override
	public InputStream getInputStream(DataQuery<? extends DataItem<?>> query) {
		InputStream inStream=null;
		
		if (fileName == null) {
			taskDesc = new LoggedEvent("Read from file - not defined");
			// A null name means the demo data is used up. This gives a 204 event and a null
			// stream, with no error set.
			result = new LoggedEvent(null, 204, "No more files to read");
		} else {
			try {
				taskDesc = new LoggedEvent("Read from file " + fileName);	
				// Demo files live in the assets folder under "demo/".
				inStream = context.getAssets().open("demo/"+fileName);
			} catch (IOException e) {
				// The stream stays null and the error carries code -2, the same code
				// processException uses.
				error = new LoggedError(null, -2, "IOException", e);
			}
		}
		return inStream;
	}
	/**
	 * There can be redundant items if the query specifies certain values. However
	 * if not, then the file must be assumed to contain only relevant items
	 */
	@Override
	public boolean canReturnRedundant(DataQuery<? extends DataItem<?>> query) {
		@SuppressWarnings("unchecked")
		BasicDataQuery<?> tsQuery = (BasicDataQuery<?>) query;
		// Assumes every query is a BasicDataQuery; any other type fails on this cast.
		return (tsQuery.numberOfConditions() > 0);
	}
	/**
	 * @return Description of what task was carried out
	 */
	@Override
	public LoggedEvent getTask() {
		return taskDesc;
	}
	/**
	 * @return Errors that occurred while connecting
	 */
	@Override
	public LoggedError getError() {
		return error;
	}
	/**
	 * @return Event describing request going OK, or the event set by a put
	 * or by a read with no file to read
	 */
	@Override
	public LoggedEvent getEvent(int i) {
		// Here i is the item count. The 200 default applies only when no put or end-of-files event
		// was recorded.
		return result== null ? new LoggedEvent(null, 200, "Retrieved " + i + " items from file") : result;
	}
	/**
	 * @param e Exception that has occurred
	 * @return LoggedError wrapping the problem
	 */
	@Override
	public LoggedError processException(Exception e) {
		return new LoggedError(null, -2, "IOException", e);
	}
}
