/*
 * Data manager over the calendar content provider with two event definitions, "calEvent" and
 * "reminder". After the base class handles a change, changes that did not come from the provider
 * are written back to it by an UpdateTask in the background. Provider state (accounts, sync) is
 * cached; getProviderState refreshes it once getAge exceeds 120000, and each refresh forces master
 * sync on and logs account status. The upload calendar from that state gives the calendar id
 * stamped on inserted events. Any nonzero change count then refreshes all subscriptions.
 */
package no.fenreza.caneo.calendar.data;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import no.fenreza.android.data.events.Event;
import no.fenreza.android.data.manager.DataDef;
import no.fenreza.android.data.manager.DataManager;
import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.LoggedError;

/**
 * A data layer based on the calendar content provider.
 */
public class ProviderDataLayer extends DataManager {


	private ProviderState providerState = new ProviderState();
	private final Context context;

	/**
	 * Constructor. 
	 * @param c context reference
	 */
	public ProviderDataLayer(Context c) {
		super("CalendarDataLayer", 2);
		
		this.context = c;
		
		addDataDef( new ProviderEventDef("calEvent", c) );
		addDataDef( new ProviderEventDef("reminder", c) );
		
		// Runs after both definitions are registered.
		initialize(context);		
	}
	
	
	void refreshProviderState() {
		providerState.update(context);

		if (!providerState.masterSyncOn) {
			log.warn("Content provider sync was off");
			// This switches on master sync for the whole device, not just the calendar.
			ContentResolver.setMasterSyncAutomatically(true);
		}
		if (log.isInfo()) {
			for (ProviderState.AccountType at : providerState.providers) {
				log.info(at.toString());
			}
		}
		if (providerState.totalAccounts == 0) {
			log.warn("No calendar accounts found");
		} else if (providerState.syncingAccounts == 0) {
			log.warn("Sync is off for all calendar accounts");				
		}

	}

	
	ProviderState getProviderState() {
		if (providerState.getAge() > 120000) refreshProviderState(); 		
		return providerState;		
	}
	
	
	
	@Override
	protected <T extends DataItem<T>> void dataChange(DataDef<T> dataDef, DataDef.ObjectChange<T> objects, DataQuery<T> subscr) {
		super.dataChange(dataDef, objects, subscr);
		
		// Changes read from the provider are not written back to it.
		if (!objects.fromExternal) {
			// if this change originate from internal (app), update underlying calendar
			ProviderState.Calendar cal = providerState.getUploadCalendar();
			long calendarId = (cal != null)
					? cal.id   
					: -1L;

			@SuppressWarnings("unchecked")
			UpdateTask utask = new UpdateTask((ProviderEventDef)dataDef, calendarId);
			utask.execute((DataDef.ObjectChange<Event>)objects);
		}
	}


	/**
	 * Task to update underlying calendar.
	 */
	protected class UpdateTask extends AsyncTask<DataDef.ObjectChange<Event>, Void, DataDef.ChangeResult> {

		final ProviderEventDef dataDef;
		final long calId;
		
		
		UpdateTask(ProviderEventDef ped, long calId) {
			this.dataDef = ped;
			this.calId = calId;
		}

		@Override
		protected DataDef.ChangeResult doInBackground(DataDef.ObjectChange<Event>... params) {

			DataDef.ChangeResult result = new DataDef.ChangeResult(dataDef.getId());

			DataDef.ObjectChange<Event> change = params[0];
			
			// Processing of any inserts
			if ((change.insert != null) 
					&& (dataDef.getId().equals("calEvent"))) {
				// With no calendar id the inserts are reported as an error, but updates and
				// deletes below still run.
				if (calId == -1L) {
					result.error = new LoggedError("No calendar id for insert");
				} else {
					String calIdStr = Long.toString(calId);
					// add calendar id to all events (overwrite)
					for (Event e : change.insert) ((CalendarEvent)e).setCalendarID(calIdStr);
					DataDef.ChangeResult inserted = dataDef.externalPost( change.insert );
					result.inserted = inserted.inserted;
					if (inserted.error != null) result.error = inserted.error;
				}
			}

			// Processing of any updates
			if (change.update !=null) {
				DataDef.ChangeResult updated = dataDef.externalPut( change.update );
				result.updated = updated.updated;
				// Only one error is kept, so a later failure overwrites an earlier one.
				if (updated.error != null) result.error = updated.error;				
			}
			
			// Processing of any delete
			if (change.delete != null) {
				DataDef.ChangeResult deleted = dataDef.externalDelete(  change.delete );
				result.deleted = deleted.deleted;
				if (deleted.error != null) result.error = deleted.error;				
			}
			
			return result;
		}


		@Override
		protected void onPostExecute(DataDef.ChangeResult result) {
			
			// log and refresh
			if (result.error != null) {
				log.error("Error updating calendar provider: $", result.error.getMessage(), 0);
			}			
			// Runs on the UI thread. An error with no changes logs the error but does not trigger
			// a refresh.
			if ((result.inserted != 0) || (result.updated !=0) || (result.deleted != 0)) {
				if (log.isInfo()) {
					StringBuilder sb = new StringBuilder();
					result.toString(sb, false);
					log.info(sb.toString());
				}
				refreshAllSubscriptions();
			}
			
		}
		
	}
	
	
}
