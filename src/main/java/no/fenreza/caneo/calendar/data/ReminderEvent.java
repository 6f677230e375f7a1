/*
 * Represents one reminder of a CalendarEvent: its start time is the moment the reminder is due,
 * and it keeps a link back to the calendar event it belongs to. A shown flag, false at creation,
 * records whether the reminder has been displayed.
 */
package no.fenreza.caneo.calendar.data;

import java.util.Calendar;
import java.util.GregorianCalendar;

import no.fenreza.android.data.events.Event;
import no.fenreza.lib.util.TimeUtil;

/**
 * Special-purpose extension of Event used to represent a reminder of a CalendarEvent.
 */
public class ReminderEvent extends Event {

    CalendarEvent event;
    boolean       shown = false;

    /**
     * timeFirst is the due time in epoch milliseconds, already reduced by the reminder's lead
     * time. The name passed to Event is null.
     */
    public ReminderEvent(long id, long timeFirst, CalendarEvent event)
    {
        super(id, null, timeFirst);
        this.event = event;
    }

    public CalendarEvent getCalendarEvent()
    {
        return event;
    }

    public void setShown(boolean shown)
    {
        this.shown = shown;
    }

    public boolean isShown()
    {
        return shown;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        Calendar cal   = new GregorianCalendar();
        sb.append("[id=").append(getId());
        sb.append(" name=").append(getName());
        sb.append(" time=");
        cal.setTimeInMillis(getTimeStart());
        sb.append(TimeUtil.getStringDateTime(cal)).append(']');
        return sb.toString();
    }
}
