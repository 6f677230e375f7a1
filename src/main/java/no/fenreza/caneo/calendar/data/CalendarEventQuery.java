package no.fenreza.caneo.calendar.data;

import no.fenreza.android.data.events.EventQuery;

/**
 * Implements the concrete CalendarQuery.
 *
 */
public class CalendarEventQuery extends EventQuery {

	private String dataType;
	
	/**
	 * Constructs subscription to events within the given time span
	 * 
	 * @param timeFrom Start time to to include
	 * @param timeTo End time to include
	 * @param reminders If true, data are reminder events. Otherwise real calendar events
	 */
	public CalendarEventQuery(long timeFrom, long timeTo, boolean reminders) {
		super(timeFrom, timeTo);
		// These strings must match the data def names registered in ProviderDataLayer ("calEvent",
		// "reminder"). DemoDataLayer tests them by name.
		this.dataType = reminders ?	"reminder" : "calEvent";
	}


	/** {@inheritDoc} */
	@Override
	public String getDataType() {
		return dataType;
	}

	@Override
	public String getSQLWhere() {
		return null;
	}

	@Override
	public String getSQLOrderBy() {
		return null;
	}

	
	@Override
	public int getLimit() {
		return -1;
	}



	@Override
	public String getExternalQuery() {
		return null;
	}
}
