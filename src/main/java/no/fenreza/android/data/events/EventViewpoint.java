/*
 * Holds the events delivered for one query, sorted, and a visible slice for a time window, and
 * sends data, status and time changes to registered EventViewer objects. Adding the first viewer
 * activates it in the manager, which starts a subscription and the tick; removing the last
 * deactivates it. DataCallbacks receive subscription results; setEvents sorts the list, rebuilds
 * the slice and bumps modCount. Lookups, current and past checks and iteration all work on the
 * slice, optionally in reverse order.
 */
package no.fenreza.android.data.events;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.DataSubscription;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dl.LoggedEvent;
import no.fenreza.lib.log.Logger;

public class EventViewpoint implements Iterable<Event> {
	final protected String id;
	final protected String dataType;
	final protected EventManager manager;
	EventQuery query;
	Logger log;
	DataCallbacks dataCallbacks = new DataCallbacks();
	/**
	 * The manager counts a viewpoint as active while this list is non-empty.
	 */
	List<EventViewer> subscribers;
	List<Event> events;
	protected List<Event> viewEvents;
	/**
	 * Starts at 2 and returns to 2 on setQuery; data sets 3, an error sets 1, other values come
	 * from the subscription.
	 */
	int dataStatus = 2;
	/**
	 * -1 for either bound leaves that side of the visible window open.
	 */
	protected long beginTime = -1L;
	protected long endTime = -1L;
	protected long currentTime = 0;
	/**
	 * Stretches "current" forward: an event starting before currentTime + currentInterval can
	 * count as current.
	 */
	protected long currentInterval = 0;
	protected int typeFilter = -1;
	/**
	 * When true, getEvent and new iterators walk the visible list from its end.
	 */
	protected boolean reverse = false; 
	protected boolean iterValid = true;
	/**
	 * Bumped whenever the visible list may change; each iterator compares it with its own
	 * snapshot.
	 */
	protected int modCount = 0;
	
	protected EventViewpoint(String id, String dataType, EventManager manager, EventQuery q)
	{
		this.id = id;
		this.dataType = dataType;
		this.manager = manager;
		this.log = manager.getLogger();
		query = q;
		subscribers = new ArrayList<EventViewer>();
		beginTime = q.timeFrom;
		endTime = q.timeTo;
		if (log.isInfo())
			log.info(idStr()+" Created with query "+q.toString());
	}

	protected String idStr()
	{
		return "EVENTVP["+id+"]";
	}
	
	public void addViewer(EventViewer viewer)
	{
		if (getViewerIndex(viewer) < 0) {
			subscribers.add(viewer);
			if (log.isDebug())
				log.debug(idStr()+" EventViewer added - count="+subscribers.size());
			// Only the step from zero to one viewer activates; further viewers reuse the running
			// subscription.
			if (subscribers.size() == 1) {
				if (log.isInfo())
					log.info(idStr()+" ACTIVATED");
				manager.viewpointActivated(id);
			}
		}
	}

	public void removeViewer(EventViewer viewer)
	{
		// Any call that leaves the list empty, even for a viewer that was not registered, reports
		// deactivation to the manager again.
		subscribers.remove(viewer);
		if (log.isDebug())
			log.debug(idStr()+" EventViewer removed - count="+subscribers.size());
		if (subscribers.size() == 0) {
			if (log.isInfo())
				log.info(idStr()+" DEACTIVATED");
			manager.viewpointDeactivated(id);
		}
	}
	
	private int getViewerIndex(EventViewer viewer)
	{
		for (int i = 0; i < subscribers.size(); i++ ) {
			if (subscribers.get(i).equals(viewer))
				return i;
		}
		return -1;
	}
	
	public void setQuery(EventQuery query, boolean updateTimeframe)
	{
		// The status returns to 2 until data for the new query arrives.
		dataStatus = 2;
		if (updateTimeframe) {
			this.beginTime = query.timeFrom; 
			// The visible list is not rebuilt here; the new bounds take effect on the next
			// setEvents.
			this.endTime = query.timeTo;
		}
		if (log.isInfo())
			log.info(idStr()+" New query set: "+query.toString());
		// While active, the manager cancels the old subscription and stores the new query;
		// otherwise the query waits for the next activation.
		if (subscribers.size() > 0) {
			manager.viewpointQueryChange(id, this.query, query);
		} else {
			this.query = query;
		}
	}

	public void updateData(List<Event> modified) {
		manager.updateData(dataType, modified, query);
	}
	
	void setEvents(List<Event> e) {
		if (log.isInfo())
			log.info(idStr()+" Data received - event count="+(e != null ? e.size() : 0));
		events = e;
		// Makes live iterators throw ConcurrentModificationException on their next hasNext or
		// next.
		iterValid = false;
		modCount++;
		if (events != null) {
			// Sorts the received list in place by start, then stop; the scans in makeViewList rely
			// on this order.
			Collections.sort(events);
			makeViewList();
		} else {
			viewEvents = null;
		}
		manager.viewpointDataUpdated(id);
		for (EventViewer ev : subscribers) {
			ev.onViewpointUpdate(id);
		}
	}
	
	void setDataStatus(int status) {
		// An unchanged status triggers no callbacks.
		if (status != dataStatus) {
			if (log.isInfo())
				log.info(idStr()+" Data status changed to "+status);
			dataStatus = status;
			for (EventViewer ev : subscribers) {
				ev.onDataStatus(id, dataStatus);
			}
		}
	}
	
	void setTime(Calendar cal)
	{
		if (log.isDebug())
			log.debug(idStr()+" Time update");
		currentTime = cal.getTimeInMillis();
		for (EventViewer ev : subscribers) {
			ev.onTimeUpdate(cal);
			if (viewEvents != null) {
				// The update is sent only strictly inside the window; with endTime -1 currentTime
				// < -1 never holds, so open-ended windows get onTimeUpdate alone.
				if ((currentTime > beginTime) && (currentTime < endTime)) {
					ev.onViewpointUpdate(id);
				}
			}
		}
	}
	
	public long getCurrentTime()
	{
		return currentTime;
	}
	
	public int getDataStatus()
	{
		return dataStatus;
	}

	public boolean isInQuery(long dateTime)
	{
		if (dateTime < query.timeFrom)
			return false;
		// The window is half-open, [from, to), while containsObject includes to itself.
		return (query.timeTo > -1) ? (dateTime < query.timeTo) : true; 
	}
	
	public void configureTimeframe(long beginDate, long endDate, long currentInterval)
	{
		this.beginTime = beginDate;
		this.endTime = endDate;
		this.iterValid = false;
		this.modCount++;
		this.currentInterval = currentInterval;
		// With no data yet, the new bounds are only applied at the next setEvents.
		if (events != null) {
			makeViewList();
			for (EventViewer ev : subscribers) {
				ev.onViewpointUpdate(id);
			}
		}
	}
	
	public long getBeginTime()
	{
		return beginTime;
	}
	
	private void makeViewList()
	{
		int i1 = 0;
		int i2 = 0;
		
		final int max = events.size();
		
		// The list is sorted by start, not stop, so this scan trims only a leading run of events
		// that end before beginTime; later ones are dropped by the filter below.
		if (beginTime >= 0) {
			while (i1 < max) {
				if (events.get(i1).timeStop < beginTime)
					i1++;
				else
					break;
			}
		}
		i2 = i1;
		// Sorting by start means once one event starts at or after endTime all later ones do too;
		// an open end takes the rest.
		if (endTime >= 0) {
			while (i2 < max) {
				if (events.get(i2).timeStart < endTime)
					i2++;
				else
					break;
			}
		} else {
			i2 = max;
		}
		
		viewEvents = new ArrayList<Event>();
		for (int i = i1; i < i2; i ++) {
			// With beginTime=100, an event 50–100 is dropped and 100–100 is kept; the type filter
			// applies only when typeFilter is 0 or more.
			if ((events.get(i).timeStop > beginTime || events.get(i).timeStart >= beginTime) && 
					((typeFilter <= -1) || (events.get(i).type == typeFilter)))
				viewEvents.add(events.get(i));
		}
		if (log.isDebug())
			log.debug(idStr()+" List of visible items updated, count="+viewEvents.size());
	}

	public int getCount() {
		return ((viewEvents != null) ? viewEvents.size() : 0);
	}
	
	public boolean isCurrent(Event event) {
		return ((event.timeStart <= (currentTime + currentInterval)) &&
				(event.timeStop >= currentTime));
	}

	public boolean isPast(Event event) {
		return (event.timeStop < currentTime);
	}

	public Event getEvent(int index) {
		if (viewEvents == null)
			return null;
		// In reverse, index 0 maps to the last visible event.
		int i2 = reverse ? (viewEvents.size() - index - 1) : index;
		return viewEvents.get(i2);
	}

	/**
	 * Return the position of a current event in the visible list.
	 * If no current event is found, return -1.
	 */
	public int getCurrentEvent()
	{
		if ((viewEvents == null) || (viewEvents.size() == 0))
			return -1;
		// Returns -1 when every visible event ended before now.
		if (latestStop() < currentTime)
			return -1;
		if (viewEvents.get(0).timeStart > (currentTime + currentInterval))
			return -1;
		
		int i = 0;
		// Finds the first event starting at or after currentTime.
		for (;i < viewEvents.size(); i++) {
			if (viewEvents.get(i).timeStart < currentTime)
				continue;
			else
				break;
		}
		if (i > 0) {
			// Walks back among already-started events for one still running. At now=100 with
			// 50–80, 90–120, 110–130, i is 2 and index 1 is returned.
			for (int i2 = i-1; i2 >= 0; i2--) {
				if (viewEvents.get(i2).timeStop > currentTime)
					return i2;
			}
		}
		long endTime = currentTime + currentInterval;
		// If none is running, the first event starting before currentTime + currentInterval counts
		// as current.
		for (int i2 = i; i2 < viewEvents.size(); i2++) {
			if (viewEvents.get(i2).timeStart < endTime)
				return i2;
		}
		return -1;
	}
	
	private long latestStop()
	{
		// The list is non-empty here, so the MIN_VALUE seed is always replaced.
		long stop = Long.MIN_VALUE;
		for (Event e : viewEvents)
			stop = Math.max(stop, e.timeStop);
		return stop;
	}
	
	public Event getFirstFutureEvent()
	{
		if (viewEvents == null)
			return null;
		for (int i = 0; i < viewEvents.size(); i++) {
			// Ignores reverse and returns the first event starting strictly after currentTime.
			if (viewEvents.get(i).timeStart > currentTime)
				return viewEvents.get(i);
		}
		return null;
	}
	
	@Override
	public Iterator<Event> iterator() {
		return new ViewpointIterator();
	}
	
	class DataCallbacks implements DataSubscription.SubscriptionCallbacks<Event> {
		@Override
		public void onData(DataQuery<? extends Event> query, List<? extends Event> data,
				LoggedEvent msg) {
			// The list is sorted in place by setEvents; data is applied before status 3 so viewers
			// see the new list first.
			setEvents((List<Event>) data);
			setDataStatus(3);
		}

		@Override
		public void onError(DataQuery<? extends Event> query, LoggedError error) {
			setDataStatus(1);
		}

		@Override
		public void onStatusUpdate(DataQuery<? extends Event> query, int status) {
			setDataStatus(status);
		}
	}

	public class ViewpointIterator implements Iterator<Event> {
		private int index;
		private int end;
		private final int expectedModCount = modCount;
		
		private ViewpointIterator() {
			// iterValid is shared by all iterators; expectedModCount keeps an older iterator
			// invalid after the list has changed.
			iterValid = true;
			if (reverse) {
				end = -1;
				// A reverse walk runs from the last index down to, but not including, -1.
				index = (viewEvents != null) ? (viewEvents.size() - 1) : -1;
			} else {
				index = 0;
				end = (viewEvents != null) ? viewEvents.size() : 0;
			}
		}
		
		@Override
		public boolean hasNext() {
			if (!iterValid || expectedModCount != modCount)
				throw new ConcurrentModificationException("EventViewpoint event list was modified");
			return reverse ? (index > end) : (index < end);
		}

		@Override
		public Event next() {
			if (!iterValid || expectedModCount != modCount)
				throw new ConcurrentModificationException("EventViewpoint event list was modified");
			if (reverse) {
				if (index > end) {
					// The cursor moves first, and the element at the old position is returned.
					index--;
					return viewEvents.get(index + 1);
				}
			} else {
				if (index < end) {
					index++;
					return viewEvents.get(index - 1);
				}
			}
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
}
