/*
 * Registers the calendar module's views and settings, and runs a calendar controller that reacts
 * to reminders and event starts. The constructor creates a partial wake lock and the time-left
 * dialog settings, subscribes to view container changes and builds the notification definition
 * from the persisted "calendar" node. initDataLayer then starts the event manager, the optional
 * reminder handler and the start-alarm handler, and acquires the wake lock, which onLogout
 * releases. On a reminder or a start, a prompt notification is shown when no GUI is up, and a
 * context DataMessage is sent. A reminder for an event with a location also turns on a weather
 * provider at the trip's start point. Its subscriber turns the reported weather value into a
 * dialog. currentEvent is shared by showEvent, onViewShown and onViewRemoved.
 */
package no.fenreza.poseidon.calendar;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import java.util.List;

import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.NotificationDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.DialogInstance;
import no.fenreza.android.app.view.DialogParams;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.app.view.ViewDef;
import no.fenreza.android.data.events.EventManager;
import no.fenreza.caneo.calendar.CalendarController;
import no.fenreza.caneo.calendar.ReminderHandler;
import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.caneo.calendar.data.CalendarEventQuery;
import no.fenreza.caneo.calendar.data.ProviderDataLayer;
import no.fenreza.caneo.calendar.views.DatePickerView;
import no.fenreza.caneo.calendar.views.MonthView;
import no.fenreza.caneo.calendar.views.TimePickerView;
import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.MetaItemNode;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.travel.PosTravelHandler;
import no.fenreza.tracker.route.Trip;

/**
 * Calendar controller for Poseidon. Shows notifications on reminders and event start,
 * sends calendar context messages and shows weather messages for events with a route.
 *
 */
public class PosCalendar extends CalendarController {

	/**
	 * Other code requests these views by the ids registered here, for example "Cal_EventView",
	 * "timeleftView" and "weatherView". The three config items under the "calendar" category
	 * supply the properties read later as "calendar/reminders", "calendar/alarmOnStart" and
	 * "alarmInsistent".
	 */
	public static ModuleDef defineModule()
	{
  		ModuleDef def = new ModuleDef("calendar", PosCalendar.class, R.string.poctr_menu_calendar);
  		
  		def.addView(new ViewDef("Cal_CurrentView",PosCurrentView.class, R.layout.ccal_current_view));
  		def.addView(new ViewDef("Cal_EventListView",PosEventListView.class, R.layout.ccal_list_view));
  		def.addView(new ViewDef("Cal_DateView",PosDateView.class, R.layout.ccal_date_view));
  		def.addView(new ViewDef("Cal_MonthView",MonthView.class, R.layout.ccal_datepicker_view));
  		def.addView(new ViewDef("Cal_EditView",PosEventEditView.class, R.layout.ccal_edit_view));
  		
  		def.addView(new ViewDef("Cal_DatePicker",DatePickerView.class, R.layout.ccal_datepicker_view));
  		def.addView(new ViewDef("Cal_TimePicker",TimePickerView.class, R.layout.ccal_timepicker_view));

  		def.addView(new ViewDef("Cal_EventView", PosEventInfoView.class, R.layout.ccal_event_view));

  		def.addView(new ViewDef("Cal_ReminderView", PosReminderView.class, R.layout.ccal_reminder_view));

  		def.addView(new ViewDef("EventStart", EventStartView.class, R.layout.ccal_eventstart_view));
  		def.addView(new ViewDef("Instruct", InstructionView.class, R.layout.ccal_instruct_view));
  		def.addView(new ViewDef("weatherView", WeatherView.class, R.layout.pocal_weather_view));
  		def.addView(new ViewDef("timeleftView", TimeLeftView.class, R.layout.ccal_timeleft_view));
  		
  		def.setConfCategory("calendar");

  			def.addConfItem(new MetaItemNode("reminders", true));
  			def.addConfItem(new MetaItemNode("alarmInsistent", false));
  			def.addConfItem(new MetaItemNode("alarmOnStart", true));
	
		return def;
	}

    /**
     * A partial wake lock keeps the CPU running while the controller is active. It is acquired in
     * initDataLayer and released in onLogout only if it is held.
     */
    private PowerManager.WakeLock wakeLock;
    
	/** Handler for event start alarms and instructions */
	AlarmHandler eventStartHandler;	
	/** The active event or null if none */
	CalendarEvent currentEvent = null;
	/** The notification definition for events */
	NotificationDef notificationDef;

    /**
     * Creates the calendar controller.
     * 
     * @param app the application object
     * @param moduleDef the module definition details
     */
	public PosCalendar(FenrezaApp app, ModuleDef moduleDef) {
		super(app, moduleDef);
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE); 
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PosCalendar"); 

		// Every showTimeLeftView call reuses these dialog settings rather than building new ones.
		timeLeftDialog = new DialogParams();
		timeLeftDialog.setPriority(3);
		timeLeftDialog.setFlags(false,false,false);
		timeLeftDialog.setCancelable(true,true,false);
		
		handler=new Handler();
		
		// guiSubscriber removes the prompt notification whenever the view container value becomes
		// 3.
		getStateReg().addDataSubscriber(":/view/container", guiSubscriber);
		
		// Applies the persisted calendar settings once at startup, through the same method a data
		// update calls. This needs the "calendar" node list to be non-empty, because get(0) throws
		// on an empty list.
		List<DataNode> contextNodes = getApp().getPersistentProperties().getNodes("calendar");
		onDataValueUpdate(null, contextNodes.get(0));
	}

    /**
     * Create a demo dataLayer when in demo mode, otherwise the provider based one
     */
	@Override
	protected DataLayer createDataLayer(boolean demo) {
		DataLayer result;
		// In demo mode events come from PosDemoData; otherwise they come from the provider-backed
		// layer.
		if (demo) {
			result = new PosDemoData(getApp());
		} else {
			result = new ProviderDataLayer(getApp());
		}
		return result;
	}

    /**
     * Initialize services
     */
	@Override
	protected void initDataLayer()
	{
	   	 // Init event manager
	   	eventManager = new EventManager(dataLayer);
	   	eventManager.setLogger(log);
	   	// The sync interval is 60 * 1000 ms, which is one minute.
	   	eventManager.setDataSyncInterval(60*1000L);

   		// The "viewQuery" viewpoint starts on the month that contains the current time.
   		CalendarEventQuery ceq = createMonthQuery(System.currentTimeMillis());
		eventManager.createViewpoint("viewQuery", "calEvent", ceq);
	   	
   		// The reminder handler is created only when this flag is true, and a missing value counts
   		// as false here. alertHandler is therefore left unset when reminders are off.
   		boolean notify = getApp().getPersistentProperties().getBoolean("calendar/reminders", false);
	   	if (notify) {
	   		alertHandler = new ReminderHandler(this);
	   		alertHandler.setViewController(PosReminderView.class);
			alertHandler.activate(eventManager);
	   	}

	   	// The start handler is created every time, whatever the settings say. "alarmOnStart" only
	   	// decides whether onEventStart shows a notification.
	   	eventStartHandler = new AlarmHandler(this);
	   	eventStartHandler.activate(eventManager);
	   	
    	// The lock is taken only after both handlers are active on the event manager.
    	wakeLock.acquire();

	}
	
	@Override
	public void onDataValueUpdate(DataHandle dh, DataNode dn) {
		// The definition is rebuilt from scratch on each call, so the insistent flag follows the
		// latest "alarmInsistent" value. The sound, the single-pulse vibration and the LED values
		// stay fixed. dn must not be null, while dh is not used.
		notificationDef = new NotificationDef(R.string.pocal_event_notification);
		notificationDef.setSound("default");
		notificationDef.setVibrate(new long[] { -1L }); // Custom vibrate, just a single long pulse
		notificationDef.setLed(-1, 0, 0);
		notificationDef.setInsistent(dn.getBoolean("alarmInsistent", false));
	}

    /**
     * Shut down resources.
     */
	@Override
	public void onLogout(boolean clearPersisted) {
		// Both providers are deactivated whether or not they were ever activated.
		getApp().getStateManager().deactivateProvider(posSubscriber, "geoPos");
		getApp().getStateManager().deactivateProvider(weatherSubscriber, "weather");
		// Releasing a wake lock that is not held throws, so this check covers a logout that
		// happens before initDataLayer has run.
		if (wakeLock.isHeld())
			wakeLock.release();
	   	// Setting the handler to null makes a repeated logout do nothing here. After that,
	   	// requestInstruction ignores its calls.
	   	if (eventStartHandler != null) {
	   		eventStartHandler.deactivate(eventManager);
	   		eventStartHandler = null;
	   	}

	   	// The base logout runs last, so eventManager still exists when the start handler is
	   	// deactivated above.
	   	super.onLogout(clearPersisted);
	}

	/**
	 * Open the info screen
	 * @param event
	 */
	@Override
	public void showEvent(CalendarEvent event) {
		// The event is stored before the view is requested so that onViewShown can give it to
		// "Cal_EventView".
		currentEvent = event;
		getUI().requestViewMain("Cal_EventView", null, 3, null);
	}

	/** Removes the prompt notification when the view container changes to 3 */
	DataHandle.DataUpdateSubscriber guiSubscriber = new DataHandle.DataUpdateSubscriber() {
		@Override
		public void onDataValueUpdate(DataHandle arg0, DataNode arg1) {
			// This fires only for container value 3, the same container showEvent uses when it
			// requests the event view.
			if (arg1.getInt("container", 0)==3) {
				getApp().removePromptNotification();
			}
		}
	};
	
	/**
	 * Upon reminder, notify the user when there is no GUI, send the reminder context
	 * and request weather for the event's route.
	 * 
	 * @param event
	 */
	@Override
	protected void onReminder(CalendarEvent event) {
		// The prompt is shown only when there is no GUI and onDataValueUpdate has already built
		// notificationDef.
		if (!getUI().hasGUI()) {
			if (notificationDef!=null) {
				getApp().showPromptNotification(notificationDef, R.drawable.calendar, event.getName(), 0);			
			}
		}
		
		// Send reminder to media display (DataMessage, CalReminder)
		long timeTilStart = event.getTimeStart() - System.currentTimeMillis();

    	// The context value is the number of milliseconds until the event starts. For example, a
    	// start at 10:15 with the reminder firing at 10:00 gives 900000; the value is negative if
    	// the event has already begun. onEventStart sends the same message shape to "poseidonCtrl"
    	// with id 103.
    	DataGroupNode dgn = new DataGroupNode("");
    	dgn.setValue("context_name", "CalReminder");
    	dgn.setValue("context_value_type", "long");
    	dgn.setValue("context_value", timeTilStart);
    	DataMessage mes = new DataMessage("poseidonCtrl", 103, dgn);
    	getApp().sendMessage(mes);		
    	
		// Get position from location
		if (event.getLocation()!=null && !event.getLocation().equals("")) {
			// Weather is only looked up for a non-empty location, which is used as the trip key in
			// the travel module.
			log.info("Get position for weather context");
			PosTravelHandler pth = (PosTravelHandler)getApp().getModuleController("travel");
			Trip t = pth.getTrip(event.getLocation()); 
	    	// The provider is configured with the latitude and longitude of the trip's start
	    	// point. weatherSubscriber deactivates it again once it has shown a message.
	    	if (t!=null && t.getStartPoint()!=null) {
		        DataGroupNode config = new DataGroupNode("");
		        config.setValue("lat", t.getStartPoint().getLatitude());
		        config.setValue("lon", t.getStartPoint().getLongitude());
		        getApp().getStateManager().activateProvider(weatherSubscriber, "weather", config);
	    	} else {
	    		log.warn("No route with position");
	    	}
		} else {
			log.debug("Reminder for event without route");
		}
	}

	protected void onEventStart(CalendarEvent event) {
		// This reads with a default of true, which matches the module's config default.
		boolean alarm = getApp().getPersistentProperties().getBoolean("calendar/alarmOnStart", true);
		if (!getUI().hasGUI() && alarm && notificationDef!=null) {
			getApp().showPromptNotification(notificationDef, R.drawable.calendar, event.getName(), 0);			
		}

		// timeLeft stays 0 when the event has no positive stop time. Otherwise it is the
		// milliseconds until the stop: a stop at 11:00 checked at 10:00 gives 3600000.
		long timeLeft = 0;
		if (event.getTimeStop()>0) {
			timeLeft = event.getTimeStop() - System.currentTimeMillis();
		} 
    	
		// Send reminder to media display (DataMessage, CalEvent)
    	DataGroupNode dgn = new DataGroupNode("");
    	// Same format as the reminder message, but with the context name "CalEvent" and the time
    	// remaining until the stop.
    	dgn.setValue("context_name", "CalEvent");
    	dgn.setValue("context_value_type", "long");
    	dgn.setValue("context_value", timeLeft);
    	DataMessage mes = new DataMessage("poseidonCtrl", 103, dgn);
    	getApp().sendMessage(mes);
	}

	///// Events
	
	/** Request a trip to the event's location from the travel module.
	 * 
	 * @param event
	 */
	public void requestNavigation(CalendarEvent event) {
		// Only a null location is skipped here; an empty string is still passed to requestTrip.
		if (event.getLocation()!=null) {
			PosTravelHandler th = (PosTravelHandler)getApp().getModuleController("travel");
			th.requestTrip(event.getLocation());
		}
	}
	
	public void requestInstruction(CalendarEvent event) {
		// The handler is null after logout, and the request is then dropped.
		if (eventStartHandler!=null) {
			eventStartHandler.showInstruction(event);
		}
	}
	
	//// TIMELEFT DIALOG
	
	DialogParams timeLeftDialog;
	Handler handler;
	public void showTimeLeftView(long time) {
		// The time is passed to the view as a decimal string argument. PosCurrentView passes the
		// current event's start time.
		getUI().requestViewDialog("timeleftView", timeLeftDialog, Long.toString(time));
	}
	

	/** Subscriber for the position provider; ignores updates */
	DataHandle.DataUpdateSubscriber posSubscriber = new DataHandle.DataUpdateSubscriber() {
		// This subscriber acts only as the key onLogout uses to deactivate the "geoPos" provider.
		@Override
		public void onDataValueUpdate(DataHandle arg0, DataNode arg1) {
		}
	};
	
	/** Just get context and then notify */
	DataHandle.DataUpdateSubscriber weatherSubscriber = new DataHandle.DataUpdateSubscriber() {
		@Override
		public void onDataValueUpdate(DataHandle arg0, DataNode arg1) {
			// A missing value becomes "", which matches no case below, so no dialog is shown.
			String value = arg1.getString("context_value", "");
			log.info("Got weather context "+value);
			
			// A msgId of 0 marks a weather value that was not recognised.
			int msgId = 0;
			int msgIcon = 0;
			String msgString = null;

			
			// Custom message texts stored under "calendar" take precedence over the built-in
			// strings.
			DataHandle dh = getApp().getPersistentProperties().getDataHandle("calendar");
			
			if (value.equals("WEATHER_HOT")) {
				msgString = dh.getString("weatherMesHot", null);
				msgId = R.string.pocal_weather_hot;
				msgIcon = R.drawable.warm;
			} else if (value.equals("WEATHER_COLD")) {
				msgString = dh.getString("weatherMesCold", null);
				msgId = R.string.pocal_weather_cold;
				msgIcon = R.drawable.cold;
			} else if (value.equals("WEATHER_RAINING")) {
				msgString = dh.getString("weatherMesRain", null);
				msgId = R.string.pocal_weather_raining;
				msgIcon = R.drawable.rainy;
			} else if (value.equals("WEATHER_RAININGANDCOLD")) {
				msgString = dh.getString("weatherMesRainCold", null);
				msgId = R.string.pocal_weather_rainingandcold;
				msgIcon = R.drawable.rainy_and_cold;
			}
			// If the message is still null, and we have a msgId, get the default message in the current language
			if (msgString==null && msgId!=0) {
				// When no custom text exists, the built-in string for the matched case is used, in
				// the app's current language.
				msgString = getApp().getString(msgId);
			}
			
	    	if (msgString!=null) {
	    		// The provider is deactivated only when a message is shown. An unrecognised value
	    		// leaves it active, so later updates are processed again.
	    		getApp().getStateManager().deactivateProvider(this, "weather");
	    		
				// The weather dialog has priority 3 and cannot be cancelled.
				DialogParams dp = new DialogParams();
		    	dp.setPriority(3);
				dp.setFlags(true, false, false);
				dp.setCancelable(false, false, false);
				
				WeatherView.WeatherMessage wm = new WeatherView.WeatherMessage(msgString, msgIcon);
				
				DialogInstance dialog = new DialogInstance("weatherView", WeatherView.class, R.layout.pocal_weather_view, dp);
				// The WeatherMessage carries the text and the icon into the dialog's view.
				dialog.setObject(wm);
				getUI().getDialogManager().addDialog(dialog);
	    	}
		}
	};


	/** Set event data on view */
	@Override
	public void onViewShown(String id, ViewController view, String arguments) {
		// The base handling runs first, then each view gets its data. "Cal_EventView" can receive
		// null if no event has been set.
		super.onViewShown(id, view, arguments);
		// Provide data for the view
		if (id.equals("Cal_EventView"))
			view.setObject(currentEvent);
		else if (id.equals("EventStart")) {
			((EventStartView)view).setHandler(eventStartHandler);
		} else if (id.equals("Instruct")) {
			((InstructionView)view).setHandler(eventStartHandler);
		}
	}


	/** Removes the event view and clears the current event */
	@Override
	public void onViewRemoved(String id, boolean finished) {
		// The removal request is made only when the view has not already finished. currentEvent is
		// cleared in both cases.
		super.onViewRemoved(id, finished);
		if (id.equals("Cal_EventView")) {
			// Only remove view if not already removed
			if (!finished)
				getUI().removeView(id);
			currentEvent = null;
		}
	}
}
