/*
 * Keeps named viewpoints and drives them from a DataLayer and a repeating timer. When a viewpoint
 * gets its first viewer it calls viewpointActivated, which stamps the time, starts a subscription
 * for the viewpoint's query and may start the tick; when the last viewer leaves, the subscription
 * is cancelled and the tick stops once no viewpoint has viewers. Query changes swap the
 * subscription, and shutdown cancels the timer and every subscription. Subclasses can replace the
 * viewpoint and subscription types through the two factory methods.
 */
package no.fenreza.android.data.events;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import no.fenreza.android.data.manager.ForegroundSubscription;
import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.DataSubscription;
import no.fenreza.lib.log.Flog;
import no.fenreza.lib.log.Logger;

public class EventManager {
	private long tickInterval = 10000L;		// Internal timer interval (msec)
	private long subscriptionInterval = 60000L;	// Subscription interval (msec)
	private DataLayer dataLayer;			// The DataLayer instance
	private Calendar currentTime = new GregorianCalendar();
	private List<EventViewpoint> viewpoints;
	private Logger log = null;
	
	/**
	 * The runnable reposts itself after each tick, so once posted it repeats every tickInterval
	 * until removeCallbacks; handler is only read when run() fires, so its later declaration is
	 * fine.
	 */
	Runnable tickTimer = new Runnable() { public void run(){ tick(); 
			handler.postDelayed(tickTimer, tickInterval); } };
	/**
	 * A Handler built without a Looper binds to the constructing thread's looper, so ticks and
	 * their viewer callbacks run on that thread.
	 */
	private Handler handler = new Handler();

	public EventManager(DataLayer dl)
	{
		this.dataLayer = dl;
		this.viewpoints = new ArrayList<EventViewpoint>();
	}

	protected EventViewpoint viewpointFactory(String id, String dataType, EventQuery q)
	{
		return new EventViewpoint(id, dataType, this, q);
	}
	
	/**
	 * The interval passed here is read from subscriptionInterval at call time.
	 */
	protected DataSubscription<Event> subscriptionFactory(DataQuery<Event> q, DataSubscription.SubscriptionCallbacks<Event> callbacks, long interval)
	{
		return new ForegroundSubscription<Event>(q, callbacks, interval);
	}
	
	public void setDataSyncInterval(long interval)
	{
		// Affects only subscriptions created later, in viewpointActivated or viewpointQueryChange;
		// running ones keep their interval.
		subscriptionInterval = interval;
	}
	
	public void setLogger(Logger logger)
	{
		this.log = logger;
	}
	
	public Logger getLogger()
	{
		// Viewpoints copy this logger once in their constructor, so setLogger after
		// createViewpoint does not reach existing viewpoints.
		return (log == null) ? Flog.getDefaultLogger() : log;
	}
	
	public EventViewpoint createViewpoint(String id, String dataType, EventQuery q)
	{
		// Ids must be unique; a duplicate throws before the factory is called.
		if (viewpointIndex(id) > -1)
			throw new IllegalArgumentException("Trying to create viewpoint with duplicate id");
		EventViewpoint ev = viewpointFactory(id, dataType, q);
		viewpoints.add(ev);
		return ev;
	}

	public EventViewpoint getViewpoint(String id)
	{
		int i = viewpointIndex(id);
		if (i > -1)
			return viewpoints.get(i);
		else
			return null; 
	}
	
	void viewpointActivated(String id)
	{
		int i = viewpointIndex(id);
		if (i > -1) {
			EventViewpoint ev = viewpoints.get(i);
			// Time is stamped before the subscription starts, so viewers get onTimeUpdate as soon
			// as the viewpoint activates.
			currentTime.setTimeInMillis(System.currentTimeMillis());
			ev.setTime(currentTime);
			DataSubscription<Event> subscr = subscriptionFactory(ev.query,ev.dataCallbacks,subscriptionInterval);
			dataLayer.startSubscription(subscr);
			startTimer();
		}
	}
	
	void viewpointDeactivated(String id)
	{
		int i = viewpointIndex(id);
		if (i > -1) {
			EventViewpoint ev = viewpoints.get(i);
			dataLayer.cancelSubscription(ev.query);
			// Cancellation is by query, so the viewpoint's current query must be the one that was
			// subscribed.
			stopTimer();
		}
	}
	
	/**
	 * Empty hook called by a viewpoint after each data delivery, before its viewers are told.
	 */
	protected void viewpointDataUpdated(String id)
	{
	}
	
	public void removeViewpoint(String id)
	{
		int i = viewpointIndex(id);
		if (i > -1) {
			EventViewpoint ev = viewpoints.get(i);
			// A viewpoint with viewers cannot be removed; an unknown id is ignored.
			if (ev.subscribers.size() > 0)
				throw new IllegalStateException("Viewpoint still has EventViewer");
			viewpoints.remove(i);
		}
	}
	
	/**
	 * Viewers receive no callback here; the viewpoint list is emptied after the subscriptions are
	 * cancelled.
	 */
	public void shutdown()
	{
		handler.removeCallbacks(tickTimer);
		for (EventViewpoint ev : viewpoints) {
			dataLayer.cancelSubscription(ev.query);
		}
		viewpoints.clear();
	}
	
	void viewpointQueryChange(String id, EventQuery oldQuery, EventQuery newQuery)
	{
		int i = viewpointIndex(id);
		if (i > -1) {
			EventViewpoint ev = viewpoints.get(i);
			// The old query is cancelled first because subscriptions are cancelled by query; the
			// new query is stored only here for active viewpoints.
			dataLayer.cancelSubscription(oldQuery);
			ev.query = newQuery;
			DataSubscription<Event> subscr = subscriptionFactory(ev.query,ev.dataCallbacks,subscriptionInterval);
			dataLayer.startSubscription(subscr);
		}
	}
	
	void updateData(String dataType, List<Event> modified, EventQuery query)
	{
		dataLayer.updateData(dataType, modified, query);
	}
	
	private int viewpointIndex(String id)
	{
		// Linear scan comparing ids with equals; -1 means no viewpoint has that id.
		for (int i = 0; i < viewpoints.size(); i++) {
			if (viewpoints.get(i).id.equals(id))
				return i;
		}
		return -1;
	}

	private void startTimer()
	{
		int active = 0;
		for (EventViewpoint ev : viewpoints) {
			if (ev.subscribers.size() > 0)
				active++;
		}
		// Runs after a viewpoint gains its first viewer, so a count of exactly 1 means it is the
		// first active one; with A already active and B activating the count is 2 and the timer is
		// already posted.
		if (active == 1) {
			handler.postDelayed(tickTimer, tickInterval);
		}
	}

	private void stopTimer()
	{
		boolean stop = true;
		for (EventViewpoint ev : viewpoints) {
			if (ev.subscribers.size() > 0)
				stop = false;
		}
		// The timer survives until no viewpoint has any viewer.
		if (stop) {
			handler.removeCallbacks(tickTimer);
		}
	}

	private void tick()
	{
		// One Calendar instance is reused and handed to every viewpoint, so a viewer that keeps it
		// sees it change on the next tick.
		currentTime.setTimeInMillis(System.currentTimeMillis());
		for (EventViewpoint ev : viewpoints)
			ev.setTime(currentTime);
	}
	
}
