/*
 * Serves a fixed demo set of calendar events and one reminder, built from string resources
 * relative to the current time and kept in memory. Subscriptions are held in a list. Starting or
 * refreshing one launches a ReturnDataTask, which picks the reminder or event list by the query's
 * data type and hands it to the subscription's callbacks on the UI thread. Inserts and updates of
 * "calEvent" items change the event list, re-sort it and push the whole list to the other calEvent
 * subscriptions. Deletes remove items by id from both lists and refresh all subscriptions.
 * Callbacks receive the layer's own lists, not copies.
 */
package no.fenreza.caneo.calendar.data;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import no.fenreza.android.data.events.Event;
import no.fenreza.caneo.R;
import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.DataSubscription;

public class DemoDataLayer implements DataLayer {

	List<CalendarEvent> events = new ArrayList<CalendarEvent>();
	List<ReminderEvent> reminders = new ArrayList<ReminderEvent>();
	List<DataSubscription<?>> subscriptions;
	/**
	 * Next id given to inserted events. It starts one above the highest demo id; with ids 0, 1, 2,
	 * 3, 5 and 6 it starts at 7.
	 */
	int eventIdCounter;

	
	public DemoDataLayer(Context c) {
		// The lists must be filled before the counter is derived from them.
		createData(c, events, reminders);
		subscriptions = new ArrayList<DataSubscription<?>>();
		eventIdCounter = 0;
		for (CalendarEvent e : events) eventIdCounter = Math.max(eventIdCounter, (int)e.getId() + 1);
	}
	
	
	
	protected void createData(Context c, List<CalendarEvent> ev, List<ReminderEvent> rem) {
		
		// Titles and descriptions are read at indexes 0 to 6, with 4 unused, so both arrays need
		// at least seven entries.
		String[] titles = c.getResources().getStringArray(R.array.ccal_demoevents_titles);
		String[] descs = c.getResources().getStringArray(R.array.ccal_demoevents_descs);
				
		Calendar cal = new GregorianCalendar();
		cal.set(Calendar.SECOND, 0);
		int min = cal.get(Calendar.MINUTE);
		// These two steps round up to the next ten-minute mark. At 14:37 minMod is 7 and 3 minutes
		// are added, giving 14:40. At exactly 14:40 minMod is 0 and 10 are added, giving 14:50, so
		// the event always lies after now.
		int minMod = min%10;
		cal.add(Calendar.MINUTE, 10-minMod);
		CalendarEvent nextEvent = new CalendarEvent(3, titles[3], cal.getTimeInMillis(), 
				cal.getTimeInMillis()+30*60*1000, "2");
		nextEvent.setDescription(descs[3]);
		
		// The reminder is due one minute from now and refers to nextEvent. It is the only entry in
		// the reminder list.
		ReminderEvent reminder = new ReminderEvent(3, System.currentTimeMillis()+60000, nextEvent);
		rem.add(reminder);
		
		// add some data two days back
		cal.add(Calendar.DAY_OF_MONTH, -2);
		// From 14:40, this moves cal to 14:00 two days earlier, the start of the first event.
		cal.set(Calendar.MINUTE, 0);
		CalendarEvent firstEvent = new CalendarEvent(0, titles[0], cal.getTimeInMillis(), 
				cal.getTimeInMillis()+60*60*1000, "2");		
		firstEvent.setDescription(descs[0]);
		ev.add(firstEvent);
				
		cal.add(Calendar.DAY_OF_MONTH, 1);
		CalendarEvent secondEvent = new CalendarEvent(1, titles[1], cal.getTimeInMillis(), 
				cal.getTimeInMillis()+60*60*1000, "2");		
		secondEvent.setDescription(descs[1]);
		ev.add(secondEvent);

		// Back to the current day and two hours earlier, e.g. 12:00.
		cal.add(Calendar.DAY_OF_MONTH, 1); cal.add(Calendar.HOUR_OF_DAY, -2);
		CalendarEvent thirdEvent = new CalendarEvent(2, titles[2], cal.getTimeInMillis(), 
				cal.getTimeInMillis()+60*60*1000, "2");
		thirdEvent.setDescription(descs[2]);
		ev.add(thirdEvent);
		

		// nextEvent is added here, between the 12:00 and 18:00 events, so the list stays in
		// start-time order without sorting.
		ev.add(nextEvent);
		
		// Six hours after the third event, e.g. 18:00. The sixth event falls at the same hour a
		// day later.
		cal.add(Calendar.HOUR_OF_DAY, 6);
		CalendarEvent fifthEvent = new CalendarEvent(5, titles[5], cal.getTimeInMillis(), 
				cal.getTimeInMillis()+60*60*1000, "2");
		fifthEvent.setDescription(descs[5]);
		ev.add(fifthEvent);

		cal.add(Calendar.DAY_OF_MONTH, 1);
		CalendarEvent sixthEvent = new CalendarEvent(6, titles[6], cal.getTimeInMillis(), 
				cal.getTimeInMillis()+60*60*1000, "2");		
		sixthEvent.setDescription(descs[6]);
		ev.add(sixthEvent);
		
	}
	
	
	
	@Override
	public String getId() {
		// ProviderDataLayer passes this same id to its superclass.
		return "CalendarDataLayer";
	}


	@Override
	public void setDataLayerListener(DataLayerListener dll) {
		// do nothing
	}


	
	/**
	 * Linear search using equalsSub. It returns -1 if no subscription matches.
	 */
	private int subscriptionIndex(DataQuery<?> dq) {
		for (int i=0; i<subscriptions.size(); i++) {
			if (subscriptions.get(i).equalsSub(dq)) return i;
		}
		return -1;
	}
	
	/**
	 * Returns null once the subscription has been cancelled, which lets a pending task skip
	 * delivery.
	 */
	private DataSubscription<?> getSubscription(int id) {
		for (DataSubscription<?> s : subscriptions) {
			if (s.getId() == id) return s;
		}
		return null;
	}


	@Override
	public <T extends DataItem<T>> void startSubscription(DataSubscription<T> subscr) {
	
		// Always return more or less all data.
		int index = subscriptionIndex(subscr.getQuery());
		// An equal earlier subscription is removed first, so each query is held once.
		if (index > -1) cancelSubscription(subscr.getQuery());
		subscriptions.add(subscr);
		
		ReturnDataTask task = new ReturnDataTask(subscr.getId());
		// The cast assumes every query is a CalendarEventQuery.
		task.execute((CalendarEventQuery)subscr.getQuery());
	}


	public void refreshAllSubscriptions() {

		// for all the subscriptions, launch a data return task
		for (DataSubscription<?> s : subscriptions) {
			ReturnDataTask task = new ReturnDataTask(s.getId());
			task.execute((CalendarEventQuery)s.getQuery());
		}
		
	}
	
	@Override
	public void cancelSubscription(DataQuery<?> query) {
		int i = subscriptionIndex(query);
		// Only the first matching subscription is removed.
		if (i > -1) subscriptions.remove(i);
	}


	@Override
	public void cancelAllSubscriptions() {
		subscriptions.clear();
	}


	@SuppressWarnings("unchecked")
	@Override
	public <T extends DataItem<T>> void insertData(String dataDef, List<T> items, DataQuery<T> subscr) {
		// Any other data type is ignored without effect.
		if (dataDef.equals("calEvent")) {
			List<CalendarEvent> calList = (List<CalendarEvent>)items;
			for (CalendarEvent ev : calList) {
				// Each copy takes a fresh id from the counter and calendar "2". The incoming id,
				// calendar id, location, repeating flag and extras are dropped.
				CalendarEvent insEvent = 
					new CalendarEvent(eventIdCounter++, ev.getName(), ev.getTimeStart(), ev.getTimeStop(), "2");
				insEvent.setDescription(ev.getDescription());
				events.add(insEvent);
			}
			// Sorted by Event's natural ordering.
			Collections.sort(events);
			
			for (DataSubscription<?> s : subscriptions) {
				// The originating subscription is skipped. The others receive the full list
				// synchronously on the caller's thread.
				if (s.getDataType().equals("calEvent")
						&& !s.equalsSub(subscr)) {
					DataSubscription<Event> sub = (DataSubscription<Event>)s;
					sub.getCallbacks().onData(sub.getQuery(), events, null);
				}
			}
			
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	public <T extends DataItem<T>> void updateData(String dataDef, List<T> items, DataQuery<T> subscr) {
		if (dataDef.equals("calEvent")) {
			List<CalendarEvent> calList = (List<CalendarEvent>)items;
			for (CalendarEvent ev : calList) {
				// Replacement by id: the first stored event with that id is removed and the passed
				// object is appended. If none matches, the event is simply added.
				removeEvent(events, ev.getId());
				events.add(ev);
			}
			
			Collections.sort(events);
			
			for (DataSubscription<?> s : subscriptions) {
				if (s.getDataType().equals("calEvent")
						&& !s.equalsSub(subscr)) {
					DataSubscription<Event> sub = (DataSubscription<Event>)s;
					sub.getCallbacks().onData(sub.getQuery(), events, null);
				}
			}			
		}
	}


	@Override
	public <T extends DataItem<T>> void deleteData(String dataDef, List<T> items, DataQuery<T> subscr) {
		if (dataDef.equals("calEvent")) {
			List<CalendarEvent> calList = (List<CalendarEvent>)items;
			for (CalendarEvent ev : calList) {
				removeEvent(events, ev.getId());
				removeEvent(reminders, ev.getId());				
			}
			
			// In the demo case, simply trigger updates in the subscription
			refreshAllSubscriptions();
		}
	}


	/**
	 * Removes only the first item with the id and leaves the list unchanged if none matches.
	 */
	private void removeEvent(List<? extends Event> events, long id) {
		int i = 0;
		int index = -1;
		while ((i<events.size()) && (index == -1)) {
			if (events.get(i).getId() == id) {
				index = i;
			} else {
				i++;
			}
		}
		if (index > -1) events.remove(index);
	}




	@Override
	public void clearDatabase() {
		// nop
	}
	
	
	
	/**
	 * Task to return the demo data to a subscription.
	 */
	private class ReturnDataTask extends AsyncTask<CalendarEventQuery, Void, List<? extends Event>> {

		/**
		 * Only the id is kept, so onPostExecute can detect a cancellation that happened in the
		 * meantime.
		 */
		final int subscrId;

		ReturnDataTask(int subscrId) {
			this.subscrId = subscrId;
		}


		@Override
		protected List<? extends Event> doInBackground(CalendarEventQuery... params) {
			// "reminder" selects the reminder list; any other type selects the events.
			return (params[0].getDataType().equals("reminder"))
					?	reminders
					:	events;
		}


		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(List<? extends Event> events) {
			// NB: onPostExecute is called by the UI thread - no need to use a Handler

			DataSubscription<Event> sub = (DataSubscription<Event>)getSubscription(subscrId);
			if (sub != null)
				sub.getCallbacks().onData(sub.getQuery(), events, null);
		}		
	}


}
