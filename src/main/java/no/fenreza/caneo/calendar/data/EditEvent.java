package no.fenreza.caneo.calendar.data;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A class for mapping calendar events to a edit events view.
 */
public class EditEvent extends CalendarEvent {

	/**
	 * date holds the chosen day in millis. fromHour or toHour of -1 means that time is not set.
	 */
	long date;
	int fromHour;
	int fromMin;
	int toHour;
	int toMin;
	
	Calendar cal;
	
	StringBuilder sb;
	
	/**
	 * Creates a new event on a given date.
	 * @param date Date for event
	 */
	public EditEvent(long date) {
		// A new event has id -1, no name or calendar, and starts and stops at date.
		super(-1, null, date, date, null);
		this.date = date;
		
		cal = new GregorianCalendar();		
		fromHour = -1; fromMin = 0; toHour = -1; toMin = 0;
		
		sb = new StringBuilder();
	}

	/**
	 * Creates an EditEvent from the calendar event. Can either be used for editing an existing
	 * calendar event or for creating a new calendar event with presets taken from the
	 * supplied calendarEvent. 
	 * @param ce calendar event
	 */
	public EditEvent(CalendarEvent ce) {
		super(ce.getId(), ce.getName(), ce.getTimeStart(), ce.getTimeStop(), ce.getCalendarID(), 
				ce.getEventID());
		// These fields are not taken by the superclass constructor, so they are copied directly.
		description = ce.getDescription();
		location = ce.getLocation();
		repeating = ce.isRepeating();
		extras = ce.getExtras();
		
		date = ce.getTimeStart();	
		cal = new GregorianCalendar();
		cal.setTimeInMillis(getTimeStart());
		fromHour = cal.get(Calendar.HOUR_OF_DAY);
		fromMin = cal.get(Calendar.MINUTE);

		cal.setTimeInMillis(getTimeStop());
		toHour = cal.get(Calendar.HOUR_OF_DAY);
		toMin = cal.get(Calendar.MINUTE);

		sb = new StringBuilder();		
	}

	
	/** Returns the underlying CalendarEvent instance */
	public CalendarEvent getCalendarEvent() {
		CalendarEvent ce = new CalendarEvent(getId(), getName(), getTimeStart(), getTimeStop(),
				getCalendarID(), getEventID());
		ce.setDescription(getDescription());
		ce.setLocation(getLocation());
		ce.setRepeating(isRepeating());
		ce.setExtras(getExtras());
		return ce;
	}

	private void mapToCalEvent() {
		// Only hour and minute are overwritten, so seconds and milliseconds come from date. A date
		// of 10:15:30 with from 9:00 gives 09:00:30.
		cal.setTimeInMillis(date);
		if ((fromHour == -1) && (toHour == -1)) {
			// no time - set to date and same time
			setTimeStart(cal.getTimeInMillis());
			setTimeStop(cal.getTimeInMillis());			
		} else if (toHour == -1) {
			// no to info... mapped to same
			cal.set(Calendar.HOUR_OF_DAY, fromHour);
			cal.set(Calendar.MINUTE, fromMin);
			setTimeStart(cal.getTimeInMillis());
			setTimeStop(cal.getTimeInMillis());			
		} else if (fromHour == -1) {
			// no from info... mapped to to
			cal.set(Calendar.HOUR_OF_DAY, toHour);
			cal.set(Calendar.MINUTE, toMin);
			setTimeStart(cal.getTimeInMillis());
			setTimeStop(cal.getTimeInMillis());						
		} else {
			cal.set(Calendar.HOUR_OF_DAY, fromHour);
			cal.set(Calendar.MINUTE, fromMin);
			setTimeStart(cal.getTimeInMillis());
			cal.set(Calendar.HOUR_OF_DAY, toHour);
			cal.set(Calendar.MINUTE, toMin);
			setTimeStop(cal.getTimeInMillis());			
		}
	}
	
	
	/**
	 * Return state of time
	 */
	public boolean hasTime() {		
		// True if either end has been set. A single set time gives a zero-length event.
		return (fromHour > -1) || (toHour > -1); 
	}
	
	/**
	 * Get date of event
	 */
	public long getDate() {
		return date;
	}

	/**
	 * Set date of event. Active calendar event is updated accordingly.
	 */
	public void setDate(long date) {
		this.date = date;
		mapToCalEvent();
	}

	/**
	 * Set time from. Active calendar event is updated accordingly.
	 * @param hour
	 * @param min
	 */
	public void setFromHourMin(int hour, int min) {
		fromHour = hour;
		fromMin = min;
		
		// Keeps "to" no earlier than "from". With to at 13:00, setting from 14:30 moves to to
		// 14:30. If to was unset (-1), it becomes from's hour.
		if (fromHour > toHour) {
			toHour = fromHour;
		}
		if ((fromHour == toHour) && (fromMin > toMin)) {
			toMin = fromMin;
		}
		
		mapToCalEvent();		
	}


	/**
	 * Set time to. Active calendar event is updated accordingly.
	 * @param hour
	 * @param min
	 */
	public void setToHourMin(int hour, int min) {
		toHour = hour;
		toMin = min;
		// Keeps "from" no later than "to". With from at 9:45, setting to 8:15 moves from to 8:15.
		// An unset from (-1) stays unset.
		if (toHour < fromHour) {
			fromHour = toHour;
		}
		if ((fromHour == toHour) && (toMin < fromMin)) {
			fromMin = toMin;
		}
		mapToCalEvent();		
	}


	/** Return hour of from time. -1 if time was not set */
	public int getFromHour() {
		return fromHour;
	}

	/** Return minute of from time. Has only significance if time was set */
	public int getFromMin() {
		return fromMin;
	}
		
	/** Return hour of to time. -1 if time was not set */
	public int getToHour() {
		return toHour;
	}

	/** Return minute of to time. Has only significance if time was set */
	public int getToMin() {
		return toMin;
	}
	
}
