/*
 * Holds one timed item (id, name, type, start and stop in milliseconds) whose setters keep start
 * no later than stop. compareTo orders items by start, then by stop, which is what
 * Collections.sort uses on viewpoint lists. Equality and hashing cover id, name, both times and
 * type.
 */
package no.fenreza.android.data.events;

import java.util.Calendar;
import java.util.GregorianCalendar;

import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.util.TimeUtil;

public class Event implements DataItem<Event> {
	long id;
	String name;
	long timeStart = 0L;
	long timeStop = 0L;
	int type = 0;

	public Event(long id, String name)
	{
		this.id = id;
		this.name = name;
		// With no time given both ends are -1, which sorts ahead of any non-negative time in
		// compareTo.
		this.timeStart = this.timeStop = -1;
	}
	
	public Event(long id, String name, long time)
	{
		this.id = id;
		this.name = name;
		this.timeStart = this.timeStop = time;
	}

	public Event(long id, String name, long timeFrom, long timeTo)
	{
		// The delegated constructor sets -1 times, then setPeriod overwrites both in order, so
		// (200, 100) gives start 100 and stop 200.
		this(id, name);
		this.id = id;
		setPeriod(timeFrom,timeTo);
	}
	
	public long getId()
	{
		return id;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setPeriod(long t1, long t2)
	{
		// Arguments in either order give start <= stop; equal values give a zero-length period.
		if (t2 >= t1) {
			timeStart = t1;
			timeStop = t2;
		} else {
			timeStart = t2;
			timeStop = t1;
		}
	}
	
	public void setTimeStart(long t)
	{
		timeStart = t;
		// Moving start past stop drags stop with it: start 50, stop 80, setTimeStart(100) gives
		// 100 to 100.
		if (timeStop < timeStart)
			timeStop = timeStart;
	}
	
	public long getTimeStart()
	{
		return timeStart;
	}

	public void setTimeStop(long t)
	{
		timeStop = t;
		// Mirror of setTimeStart: a stop before start pulls start back to the same instant.
		if (timeStart > timeStop)
			timeStart = timeStop;
	}
	
	public long getTimeStop()
	{
		return timeStop;
	}

	@Override
    public String toString()
    {
		StringBuilder sb = new StringBuilder();
		// A fresh calendar per call, in the default time zone, is used only for formatting both
		// instants.
		Calendar cal = new GregorianCalendar();

		sb.append("[id=").append(id);
		sb.append(" name="+name);
		sb.append(" type="+type);
		sb.append(" time: ");
		cal.setTimeInMillis(timeStart);
		sb.append(TimeUtil.getStringDateTime(cal)).append(" - ");
		cal.setTimeInMillis(timeStop);
	    sb.append(TimeUtil.getStringDateTime(cal)).append(']');
		return sb.toString();
	}
	
	@Override
    public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into 32 bits by XOR of its high and low halves, as Long.hashCode
		// does; the times below use the same folding.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (int) (timeStart ^ (timeStart >>> 32));
		result = prime * result + (int) (timeStop ^ (timeStop >>> 32));
		result = prime * result + type;
		return result;
	}

	@Override
    public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Event other = (Event) obj;
		if (id != other.id)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (timeStart != other.timeStart)
			return false;
		if (timeStop != other.timeStop)
			return false;
		if (type != other.type)
			return false;
		return true;
	}

	@Override
	public int compareTo(Event other) {
		// Ordering looks only at the times, so events with different ids but equal periods compare
		// as 0; explicit comparisons avoid the int overflow that subtracting longs could cause.
		if (timeStart != other.timeStart)
			return (timeStart > other.timeStart) ? 1 : -1;
		if (timeStop == other.timeStop)
			return 0;
		return (timeStop > other.timeStop) ? 1 : -1;
	}
	
}
