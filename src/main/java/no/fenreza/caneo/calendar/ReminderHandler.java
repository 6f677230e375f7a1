/*
 * Watches a sliding "reminder" viewpoint and opens one reminder dialog at a time for reminders
 * whose time has come before their event starts. activate must run before deactivate or any viewer
 * callback, because these use the viewpoint field. Time updates refresh the open dialog and
 * rebuild the query window every two hours. A reminder that is shown is marked and written back so
 * it is not chosen again, and the controller, which must be a CalendarController, is then
 * notified.
 */
package no.fenreza.caneo.calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.DialogInstance;
import no.fenreza.android.app.view.DialogParams;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.data.events.Event;
import no.fenreza.android.data.events.EventManager;
import no.fenreza.android.data.events.EventViewer;
import no.fenreza.android.data.events.EventViewpoint;
import no.fenreza.caneo.R;
import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.caneo.calendar.data.CalendarEventQuery;
import no.fenreza.caneo.calendar.data.ReminderEvent;
import no.fenreza.caneo.calendar.views.EventReminderView;
import no.fenreza.lib.log.Logger;

public class ReminderHandler 
						implements EventViewer {
	
	private EventViewpoint data;
	private Logger log;
	private ModuleController controller;
	/**
	 * Reminder dialog currently on screen, set and cleared by the controller through setDialog; it
	 * is null when none is shown.
	 */
	private ViewController dialogCtrl;
	/**
	 * Creation time of the current query, stored in whole minutes after createQuery runs.
	 */
	private long queryTime;
	/**
	 * View class for new reminder dialogs; setViewController replaces it.
	 */
	private Class<? extends ViewController> viewClass = EventReminderView.class;
	
	public ReminderHandler(ModuleController controller) {
		this.controller = controller;
		this.log = controller.getLogger();
	}
	
	public void setViewController(Class<? extends ViewController> viewClass) {
		this.viewClass = viewClass;
	}
	
	private CalendarEventQuery createQuery() {
		// look one hour back and one day forward
		queryTime = System.currentTimeMillis();

		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(queryTime);
		cal.add(Calendar.HOUR_OF_DAY, -1);
		long start = cal.getTimeInMillis();
		
		// The day is added to the time already moved back one hour, so the window ends 23 hours
		// after now. For example, a query at 10:00 covers 09:00 to 09:00 the next day.
		cal.add(Calendar.DATE, 1);
		long end = cal.getTimeInMillis();
		
		// round to minutes
		queryTime /= 60000;
		return new CalendarEventQuery(start, end, true);
	}
	
	public void activate(EventManager manager) {
		this.data = manager.createViewpoint("alertQuery", "reminder", createQuery());
		data.addViewer(this);
	}
	
	public void deactivate(EventManager manager) {
		// Assumes activate was called; the viewer is removed before its viewpoint is discarded.
		data.removeViewer(this);
		data = null;
		manager.removeViewpoint("alertQuery");
	}
	
	public void setDialog(ViewController view) {
		if (view == null) {
			this.dialogCtrl = null;
		}
		else {
			this.dialogCtrl = view;
		}
	}
	
	@Override
	public void onTimeUpdate(Calendar currentTime) {
		if (dialogCtrl != null)
			dialogCtrl.refresh();
		
		long currentMins = currentTime.getTimeInMillis() / 60000;
		// Rebuilds the window once 120 minutes have passed. For example, a query made at minute
		// 600 is replaced at the update at minute 720.
		if (currentMins - queryTime >= 120) {
			// recreate query after two hours
			data.setQuery(createQuery(), true);
		}
	}

	@Override
	public void onViewpointUpdate(String tag) {
		ReminderEvent toShow = null;
		long time = data.getCurrentTime();
		for (Iterator<Event> iter = data.iterator(); iter.hasNext(); ) {
			ReminderEvent reminder = (ReminderEvent) iter.next();
			CalendarEvent event = reminder.getCalendarEvent();
			
			if (log.isDebug())
				log.debug("Processing reminder: " + reminder.toString() + " for event " + event.toString());
			
			// A reminder qualifies when it has not been shown, its reminder time is before the
			// viewpoint's current time, and its event has not yet started.
			if (!reminder.isShown()
					&& reminder.getTimeStart() < time
					&& event.getTimeStart() > time) {
				// reminder time has passed, but event time has not

				log.info("Found reminder to show: $", reminder.toString(), 0);
				if (toShow != null) {
					// Keeps the qualifying reminder with the earliest reminder time; on a tie the
					// first one seen stays.
					if (reminder.getTimeStart() < toShow.getTimeStart())
						toShow = reminder;
				}
				else {
					toShow = reminder;
				}
			}
		}

		if (toShow != null) {
			// found reminder: create and show dialog
			CalendarEvent dgEvent = toShow.getCalendarEvent();
			DialogParams dialogDef = new DialogParams();
			dialogDef.setSound(R.raw.notification);
			dialogDef.setPriority(5);
			// The dialog times out when the event ends.
			dialogDef.setAbsoluteTimeout(dgEvent.getTimeStop());
			dialogDef.setFlags(true, false, false);
			dialogDef.setCancelable(true, true, true);

			// register new dialog
			DialogInstance dialog = new DialogInstance("Cal_ReminderView", viewClass, R.layout.ccal_reminder_view, dialogDef);
			dialog.setObject(dgEvent);
			controller.getUI().getDialogManager().addDialog(dialog);
			
			// set reminder to shown
			toShow.setShown(true);
			ArrayList<Event> updated = new ArrayList<Event>();
			updated.add(toShow);
			// Writing the shown flag back excludes this reminder from later updates, so each
			// update shows at most one new dialog.
			data.updateData(updated);
			
			// notify controller
			((CalendarController) controller).onReminder(dgEvent);
		}
	}

	@Override
	public void onDataStatus(String tag, int status) {

	}

}
