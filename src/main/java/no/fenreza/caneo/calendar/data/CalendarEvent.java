package no.fenreza.caneo.calendar.data;

import no.fenreza.android.data.events.Event;
import no.fenreza.lib.dm.DataNode;

/**
 * Extension of Event for CalendarData. Includes more attributes to store information about 
 * calendar events.
 */
public class CalendarEvent extends Event {

	/** ID of event in system calendar. -1 if no calendar event */
	long eventID = -1;
	/** Information about location */
	String location;
	/** Event description */
	String description;
	/** Is an event a repeating event? */
	boolean repeating = false;
	
	/** Extra information that can be attached to this CalendarEvent. Should not end up in calendar 
	 * events.
	 * Used e.g. to attach personalInfo to createMeeting Events
	 */
	DataNode extras;
	
	/** String id for identifying calendar concrete calendar id */
	String calendarID;
	
	
	/**
	 * Create a new calendar event from the given arguments.
	 * 
	 * @param id ID of event
	 * @param name Title or name of event
	 * @param startTime Time (millis) for calendar event starts
	 * @param endTime Time (millis) for calendar event stops
	 */
	public CalendarEvent(long id, String name, long startTime, long endTime, String calendarID) {
		// eventID stays -1 here, meaning the event has no entry in the system calendar.
		super(id, name, startTime, endTime);		
		this.calendarID = calendarID; 
	}

	/**
	 * Create a new calendar event from the given arguments.
	 * 
	 * @param id ID of event
	 * @param name Title or name of event
	 * @param startTime Time (millis) for calendar event starts
	 * @param endTime Time (millis) for calendar event stops
	 * @param eventID ID of event in calendar system
	 */
	public CalendarEvent(long id, String name, long startTime, long endTime, String calendarID,
			long eventID) {
		// Chains to the shorter constructor first, so the -1 default is then overwritten by the
		// given eventID.
		this(id, name, startTime, endTime, calendarID);
		this.eventID = eventID;		
	}


	/**
	 * Set event description.
	 * 
	 * @param d description
	 */
	public void setDescription(String d) {
		description = d;
	}

	/**
	 * @return Event description
	 */
	public String getDescription() {
		return description;
	}

	
	/**
	 * Set event location.
	 * 
	 * @param d location
	 */
	public void setLocation(String d) {
		location = d;
	}

	/**
	 * @return Event location
	 */
	public String getLocation() {
		return location;
	}

	
	/** @return CalendarID */
	public String getCalendarID() {
		return calendarID;
	}
	/** Set calendar ID */
	public void setCalendarID(String calendarID) {
		this.calendarID = calendarID;
	}
	/** @return ID of event in system calendar. */
	public long getEventID() {
		return eventID;
	}

	/** Is an event a repeating event? */
	public boolean isRepeating() {
		return repeating;
	}
	/** Flag if an event a repeating event? */
	public void setRepeating(boolean repeating) {
		this.repeating = repeating;
	}
	
	/** Extras information for this calendar event. Should not end up in calendar. */
	public DataNode getExtras() {
		return extras;
	}

	/** Extras information for this calendar event. Should not end up in calendar. */
	public void setExtras(DataNode extras) {
		this.extras = extras;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "CalEvent"+super.toString();
	}

	/**
	 * Uses the same fields as equals. location and extras are left out, so events differing only
	 * in those hash and compare equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((calendarID == null) ? 0 : calendarID.hashCode());
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		// Folds the 64-bit eventID into an int by XORing its high and low halves. For example, -1
		// contributes 0.
		result = prime * result + (int) (eventID ^ (eventID >>> 32));
		result = prime * result + (repeating ? 1231 : 1237);
		return result;
	}

	/**
	 * The getClass check means an EditEvent never equals a CalendarEvent with the same fields. Use
	 * EditEvent.getCalendarEvent() before comparing.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		CalendarEvent other = (CalendarEvent) obj;
		if (calendarID == null) {
			if (other.calendarID != null)
				return false;
		} else if (!calendarID.equals(other.calendarID))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (eventID != other.eventID)
			return false;
		if (repeating != other.repeating)
			return false;
		return true;
	}
	
	
}
