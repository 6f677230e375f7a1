/*
 * Defines an abstract time-window filter over events, with bounds in milliseconds where -1 leaves
 * a side open. containsObject applies the optional type check and the time bounds. equals and
 * hashCode cover the bounds, the startInside flag, type and count, and toString formats both
 * bounds.
 */
package no.fenreza.android.data.events;

import java.util.GregorianCalendar;

import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.util.TimeUtil;

public abstract class EventQuery implements DataQuery<Event> {
	final long timeFrom;
	final long timeTo;
	final boolean startInside;
	final int type;
	final int count;
	
	/**
	 * The only constructor fixes startInside to true and type and count to -1, the value
	 * containsObject reads as no type filter.
	 */
	public EventQuery(long timefrom, long timeto)
	{
		this.timeFrom = timefrom;
		this.timeTo = timeto;
		this.startInside  = true;
		this.type  = -1;
		this.count = -1;
	}

	public long getTimeFrom()
	{
		return timeFrom;
	}
	
	public long getTimeTo()
	{
		return timeTo;
	}
	
	@Override
	public boolean containsObject(Event obj) {
		// A type of -1 accepts every event type.
		if ((type > -1) && (obj.type != type))
			return false;
		if (timeFrom > -1) {
			// With startInside the event's start must lie in [from, to]; otherwise any overlap
			// passes. With from=100, to=200 an event 50–150 is rejected here but would pass the
			// overlap branch.
			if (startInside) {
				if (obj.timeStart < timeFrom)
					return false;
				if ((timeTo > -1) && (obj.timeStart > timeTo))
					return false;
			} else {
				if (obj.timeStop < timeFrom)
					return false;
				if ((timeTo > -1) && (obj.timeStart > timeTo))
					return false;
			}
		}
		// Repeats the upper bound so it also applies when timeFrom is -1: from=-1, to=200 rejects
		// an event starting at 250.
		return (timeTo > -1) ? (obj.timeStart <= timeTo) : true;
	}

	@Override
	public String toString() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(timeFrom);
		String s2 = TimeUtil.getStringDMYHM(cal)+" - ";
		cal.setTimeInMillis(timeTo);
		s2 += TimeUtil.getStringDMYHM(cal);
		return s2;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + count;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (startInside ? 1231 : 1237);
		result = prime * result + (int) (timeFrom ^ (timeFrom >>> 32));
		result = prime * result + (int) (timeTo ^ (timeTo >>> 32));
		result = prime * result + type;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes means two different subclasses with identical fields are never equal.
		if (getClass() != obj.getClass())
			return false;
		EventQuery other = (EventQuery) obj;
		if (count != other.count)
			return false;
		if (startInside != other.startInside)
			return false;
		if (timeFrom != other.timeFrom)
			return false;
		if (timeTo != other.timeTo)
			return false;
		if (type != other.type)
			return false;
		return true;
	}
	
}
