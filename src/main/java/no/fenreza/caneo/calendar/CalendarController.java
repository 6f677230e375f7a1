/*
 * Runs the calendar module as a state machine with states off, online and offline, where online
 * and offline are substates of on. onLogin picks a demo or provider data layer, loads the config
 * and then builds an EventManager with a month viewpoint and, if enabled, reminders. onLogout
 * tears this down in the reverse order. While online, network status, service status and data
 * layer errors are turned into status flags and user messages. Views and dialogs call back here to
 * edit, save, confirm deletion and show events, and pending edit and delete events are kept in
 * fields between those calls.
 */
package no.fenreza.caneo.calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import no.fenreza.android.app.ModuleControllerSM;
import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.DialogInstance;
import no.fenreza.android.app.view.DialogParams;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.data.events.Event;
import no.fenreza.android.data.events.EventManager;
import no.fenreza.android.data.events.EventViewpoint;
import no.fenreza.android.data.mesbox.MesBox;
import no.fenreza.android.data.mesbox.MessageDef;
import no.fenreza.android.modules.session.SessionConfig;
import no.fenreza.android.modules.session.SessionModule;
import no.fenreza.android.util.DateTimeText;
import no.fenreza.caneo.R;
import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.caneo.calendar.data.CalendarEventQuery;
import no.fenreza.caneo.calendar.data.DemoDataLayer;
import no.fenreza.caneo.calendar.data.EditEvent;
import no.fenreza.caneo.calendar.data.ProviderDataLayer;
import no.fenreza.caneo.calendar.views.EventEditView;
import no.fenreza.caneo.calendar.views.EventInfoView;
import no.fenreza.caneo.calendar.views.TimePickerView;
import no.fenreza.caneo.calendar.views.TodayView;
import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.log.LogEvent;
import no.fenreza.lib.util.ServiceStatus;
import no.fenreza.lib.util.State;
import no.fenreza.lib.util.TimeUtil;

/**
 * Controller for the Calendar app.
 */
public class CalendarController 
			extends ModuleControllerSM
			implements SessionModule, 
						DataLayer.DataLayerListener {

	protected DataLayer dataLayer;
	protected EventManager eventManager;
	protected ReminderHandler alertHandler = null;
	CalendarConfig config;
    DialogParams eventDialogDef;
	private DataHandle.DataUpdateSubscriber conListener;
	/**
	 * Code of the last error reported to the user. It is reset to 0 on online login and on full
	 * service status, so the same code can be reported again after that.
	 */
	private int lastError = 0;

	/**
	 * Event being edited. It is set by setEditEvent and then used by dateSelected, the edit and
	 * time picker views and persistEditEvent.
	 */
	private EditEvent editEvent = null;
	/**
	 * Event waiting for the user to confirm deletion. It is consumed by the yes or no prompt
	 * response in onMessage.
	 */
	private CalendarEvent deleteEvent = null;
	
	/**
	 * Create an instance bound to the specified application with the specified module definition.
	 */
	public CalendarController(FenrezaApp app, ModuleDef def) {
		super(app, def, 5);
		
		// State ids are 0 off, 1 on, 2 offline and 4 online. Code elsewhere compares
		// currentStateId against these numbers.
		defineState(new State(0, "off"));

		// offline and online are defined as substates of the on state
		State s = new State(1, "on"); 
    	defineState(s);
    	
		defineState(new State(2, "offline", 0, s));
		defineState(new State(4, "online", 0, s));
	}
	
	@Override
	public void onStart() {
		// Starts in the off state; onLogin only acts while the state is still 0.
		setState(0);
		setModuleStatus(1);
		
		// The config must exist before onLogin, canEdit or the today view use it.
		config = new CalendarConfig(getApp(), log);

        // Dialog settings shared by every event detail dialog opened through showEvent.
        eventDialogDef = new DialogParams(); 
        eventDialogDef.setPriority(3, 10000L);
        eventDialogDef.setFlags(false, true, false);
        eventDialogDef.setCancelable(true, true, true);
	}
	
	@Override
	public void onExit() {
		super.onExit();
	}
	
	public DateTimeText getDateTimeText() {
		return new CalDateTimeText(getApp());
	}
	
	public static CalendarEventQuery createMonthQuery(long timeInMonth) {
		Calendar time = new GregorianCalendar();
		time.setTimeInMillis(timeInMonth);
		// The query starts at the time left after TimeUtil zeroes fields from DAY_OF_MONTH, and
		// ends one calendar month later.
		TimeUtil.setFieldsToZero(time, Calendar.DAY_OF_MONTH);
		long start = time.getTimeInMillis();
		time.add(Calendar.MONTH, 1);
		long end = time.getTimeInMillis();
		return new CalendarEventQuery(start, end, false);
	}
	
	protected DataLayer createDataLayer(boolean demo) {
		DataLayer result;
		if (demo)
			result = new DemoDataLayer(getApp());
		else
			result = new ProviderDataLayer(getApp());
		return result;
	}
	
	protected void initDataLayer() {
		// Requires dataLayer to be set already; onLogin assigns it before calling here.
		this.eventManager = new EventManager(dataLayer); 
		eventManager.setLogger(this.log);
		eventManager.setDataSyncInterval(60000);

		CalendarEventQuery ceq = createMonthQuery(System.currentTimeMillis());
		// The "viewQuery" viewpoint covers the current month of "calEvent" data, and views look it
		// up through getViewpoint.
		eventManager.createViewpoint("viewQuery", "calEvent", ceq);

		// Reminders are created only when the persisted "reminders" property is true; it defaults
		// to off.
		boolean notify = getApp().getPersistentProperties().getBoolean("reminders", false);
		if (notify) {
			alertHandler = new ReminderHandler(this);
			alertHandler.activate(eventManager);
		}
	}

	@Override
	public void onLogin(SessionConfig sessionConfig) {
		// A repeated login while already offline or online is ignored, so a second data layer and
		// EventManager are never created.
		if (currentStateId == 0) { // only react if not already in online/offline state
			if (sessionConfig.isDemo()) {
				setState(2);
				dataLayer = createDataLayer(true);
				config.setOfflineConfig();
			}
			else {
				setState(4);
				
				// subscribe to network connection status
				conListener = new DataHandle.DataUpdateSubscriber() {
					public void onDataValueUpdate(DataHandle data, DataNode node) {
						// Network changes are applied only while online. Status flag 1 is cleared
						// when the "current" value is 0 and set otherwise.
						if (currentStateId == 4) {
							int conState = node.getInt("current", 0);
							if (conState == 0)
								removeStatusFlag((byte) 1);
							else
								setStatusFlag((byte) 1);
							commitStatusFlags();
						}
					}						
				};

				DataHandle root = getApp().getStateManager().getRootHandle(); 
				root.activateProvider(conListener, "network", null);
				
				// set initial status flags
				lastError = 0;
				// Sets flag 1 once from the present network value, because the subscriber above
				// only reacts to later changes.
				int conState = root.getInt("network/current", 0);
				if (conState == 0)
					removeStatusFlag((byte) 1);
				else
					setStatusFlag((byte) 1);

				// these facilities are reset implicitly on online startup
				setStatusFlag((byte) 2);
				// Flags take effect only when commitStatusFlags is called.
				setStatusFlag((byte) 4);
				commitStatusFlags();
				
				dataLayer = createDataLayer(false);
				// Only the provider data layer reports errors here; onError acts only in the
				// online state anyway.
				dataLayer.setDataLayerListener(this);
				
				config.setConfig(sessionConfig.getSessionConfig());
			}
			
			// config and dataLayer are now initialized and can be used
			initDataLayer();
		}
	}

	@Override
	public void onLogout(boolean clearPersisted) {
		if (conListener != null) {
			// Uses the same listener object that was registered in onLogin, then drops the
			// reference so a later logout skips this step.
			getApp().getStateManager().deactivateProvider(conListener, "network");
			conListener = null;
		}
		
		setState(0);
		setModuleStatus(0);
		
		if (alertHandler != null) {
			// The reminder handler is deactivated before the EventManager shuts down, because it
			// removes its viewpoint through that manager.
			alertHandler.deactivate(eventManager);
			alertHandler = null;
		}
		if (eventManager != null) {
			eventManager.shutdown();
			eventManager = null;
		}
		dataLayer = null;
		// A delete confirmation that arrives after logout finds no pending event, so it never
		// reaches the cleared dataLayer.
		deleteEvent = null;
	}

	@Override
	public void onLogout() {
	}

	@Override
	public void onExternalStatus(int status, int transaction) {
		// Status flags change only while online. Full service sets flags 4 and 8, partial service
		// clears both, and any other status clears 4 and sets 8.
		if (currentStateId == 4) {
			if (status == ServiceStatus.STATUS_CAT_FULLY_FUNCTIONAL) {
				setStatusFlag((byte) 4);
				setStatusFlag((byte) 8);
				// Allows the same error code to be reported again after the service has recovered.
				lastError = 0;
			}
			else if (status == ServiceStatus.STATUS_CAT_PARTIALLY_FUNCTIONAL) {
				removeStatusFlag((byte) 4);
				removeStatusFlag((byte) 8);
			}
			else {
				removeStatusFlag((byte) 4);
				setStatusFlag((byte) 8);
			}
			
			commitStatusFlags();
		}
	}

	@Override
	public void onAccountChange(long newAccountId) {
	}

	@Override
	public void onError(LoggedError error) {
		// Code -1 is never reported, and an error is skipped when its code equals the last
		// reported one. For example, codes -2, -2, -3 produce two messages.
		if (currentStateId == 4 && error.getCode() != -1 && error.getCode() != lastError) {
			// ignore error if an error with this code has already been reported
			lastError = error.getCode();
			log.error("ERROR: " + error.getMessage());
			
			if (lastError == -3)
				MesBox.addMessage(new LogEvent("calendar", "No calendar found", 0, error.getException()));
			else
				MesBox.addMessage(new LogEvent("calendar", "Error syncing calendar", 0, error.getException()));
		}
	}

	public EventViewpoint getViewpoint(String id) {
		// Returns null when no EventManager exists, that is before login or after logout.
		return eventManager != null ? eventManager.getViewpoint(id) : null; 
	}

	@Override
	public void onMessage(DataMessage mes) {
		if (mes.getId() == 1) {
			// UI requests today view
			Calendar cal = new GregorianCalendar();
			// Message 1 opens the date view for now; the time is passed as a decimal millisecond
			// string.
			getUI().requestViewMain("Cal_DateView", null, 2, Long.toString(cal.getTimeInMillis()));
		}
		else if (mes.getId() == 2) {
			// UI requests tomorrow view
			Calendar cal = new GregorianCalendar();
			// Message 2 uses the same view, moved one calendar day ahead.
			cal.add(Calendar.DAY_OF_MONTH, 1);
			getUI().requestViewMain("Cal_DateView", null, 2, Long.toString(cal.getTimeInMillis()));
		}
		else if (mes.getId() == R.id.prompt_exit_yes && deleteEvent != null) {
			List<Event> list = new ArrayList<Event>();
			list.add(deleteEvent);
			dataLayer.deleteData("calEvent", list, null);
			deleteEvent = null;
		}
		else if (mes.getId() == R.id.prompt_exit_no) {
			deleteEvent = null;
		}
	}
	
	public boolean canEdit() {
		// Editing is off before onStart has created the config.
		return config == null ? false : config.canEdit();
	}
	
	/**
	 * Called by the EditEvent dialog to update the model with a new/edited event.
	 * @param event the event
	 */
	public void setEditEvent(EditEvent event) {
		this.editEvent = event;
		// Passing null clears the edit without opening the edit view.
		if (editEvent != null)
			getUI().requestViewMain("Cal_EditView", null, 3, null);
	}
	
	/**
	 * Called by calling dialog when a date has been selected for the edited event.
	 * @param date the date
	 */
	public void dateSelected(long date) {
		if (editEvent != null) {
			editEvent.setDate(date);
			// Reopens the edit view so it shows the new date.
			getUI().requestViewMain("Cal_EditView", null, 3, null);
		}
	}
	
	/**
	 * Called by calling dialog when the edited event should be stored.
	 */
	public void persistEditEvent() {
		if (editEvent != null) {
			List<Event> list = new ArrayList<Event>();
			list.add(editEvent.getCalendarEvent());
			// An id of -1 marks a new event, which is inserted; any other id updates the existing
			// event.
			if (editEvent.getId() == -1)
				dataLayer.insertData("calEvent", list, null);
			else
				dataLayer.updateData("calEvent", list, null);
			// Clearing the edit means a second call stores nothing.
			editEvent = null;
		}
	}

	/**
	 * Should be called by views when a event has been selected for deletion. Shows user
	 * confirmation dialog; the event is deleted when the user confirms.
	 * @param event the event
	 */
	public void deleteEvent(CalendarEvent event) {
		// The event is kept until the user answers; onMessage then deletes it on yes or drops it
		// on no.
		deleteEvent = event;
		
		String prompt = getApp().getString(R.string.ccal_delete_prompt, event.getName());
		
		MessageDef mes = new MessageDef("calendar", 5, 0, prompt, 0);
		// The two arrays pair by index: the yes text sends prompt_exit_yes and the no text sends
		// prompt_exit_no, which onMessage handles.
		mes.setResponses(new int[] { R.string.tlib_yes, R.string.tlib_no },
				new int[] { R.id.prompt_exit_yes, R.id.prompt_exit_no });
		
		getApp().showPrompt(mes);
	}
	
	/**
	 * Should be called by views when a event has been touched. Shows event detail dialog. 
	 */
	public void showEvent(CalendarEvent event) {
		// Each call opens a new dialog that carries the event as its object and uses the shared
		// eventDialogDef settings.
		DialogInstance dialog = new DialogInstance("Cal_EventView", EventInfoView.class, R.layout.ccal_event_view, eventDialogDef);
		dialog.setObject(event);
		getUI().getDialogManager().addDialog(dialog);
	}

	
	/**
	 * Called by the ReminderHandler when a reminder dialog has been shown.
	 * @param event the event the reminder belongs to
	 */
	protected void onReminder(CalendarEvent event) {}
	
	
	private TodayView todayView;
	
	@Override
	public void onViewShown(String viewId, ViewController view, String paramStr) {
		log.debug("onViewShown $", viewId, 0);
		if (viewId.equals("Cal_TodayView")) {
			todayView = (TodayView) view;
			// May pass null, since day periods are only filled in by the offline config.
			todayView.setPeriods(config.getDayPeriods());
		}
		else if (viewId.equals("Cal_ReminderView")) {
			// Hands the reminder dialog to the handler so it refreshes the dialog on each time
			// update.
			if (alertHandler != null)
				alertHandler.setDialog(view);
		}
		else if (viewId.equals("Cal_EditView")) {
			// The edit and time picker views get the pending edit, if any, to work on.
			if (editEvent != null)
				((EventEditView) view).setEvent(editEvent);
		}
		else if (viewId.equals("Cal_TimePicker")) {
			if (editEvent != null)
				((TimePickerView) view).setEvent(editEvent);
		}
	}

	@Override
	public void onViewRemoved(String viewId, boolean finished) {
		log.debug("onViewRemoved $", viewId, 0);
		if (viewId.equals("Cal_TodayView")) {
			todayView = null;
		}
		else if (viewId.equals("Cal_ReminderView")) {
			if (alertHandler != null) 
				alertHandler.setDialog(null);
		}
	}
}
