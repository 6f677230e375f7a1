package no.fenreza.android.app.system;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.fenreza.android.R;
import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.view.ViewDef;
import no.fenreza.android.app.view.ViewManager;
import no.fenreza.android.app.view.ViewManagerImpl;
import no.fenreza.android.data.mesbox.MessageDef;
import no.fenreza.android.formgen.FormModel;
import no.fenreza.android.formgen.units.DataUnitManager;
import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.dm.DataModel;
import no.fenreza.lib.dm.MetaGroupNode;
import no.fenreza.lib.log.Alog;
import no.fenreza.lib.log.Flog;
import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.TimeUtil;

/**
* An abstract application superclass that provides basic common application framework services.
*/
public abstract class FenrezaApp extends Application {

	/** The startup module list */
	private List<ModuleDef> moduleList;
	
	/** The FunctionManager list */
	private List<FunctionManager> afmList;
	
	/** The ViewManager */
	private ViewManagerImpl viewManager;
	
	/** Time when the app was started, in milliseconds */
	private long startTime = 0;
	
	/** The first IntentProcessor in the chain responsible for processing
	 *  basic Intents. */
	private IntentProcessor intentProcessorHead = null;
	
	/** An IntentProcessor waiting for Activity results */
	private IntentProcessor resultProcessor = null;
	
	/** The running mode for background operation, determines whether an Android service
	 *  is used to keep the application alive. */
	protected int backgroundMode = 0;
	
	/** A status notification status message */
	private String bgStatusMsg = null;
	
	/** The status notification icon resource ID */
	private int bgStatusIcon = 0;

	/** The current status notification */
	private Notification bgStatusNotif = null;
	
	/** The notification for prompts - either event driven or in background mode */
	private Notification promptNotif = null;
	
	/** The running service, or null */
	protected FenrezaService service;

	/** The service class to run when active background mode is required */
	protected Class<? extends FenrezaService> serviceClass;
	
	/** Strategy for distributing prompts (interrupting messages)
	 */
	private PromptStrategy promptStrategy = null;
	
	/** Whether to require confirmation before exiting
	 */
	protected boolean confirmExit = false;
	
	/** Currently active app timer */
	private String currentAppTimer = null;
	
	/** The property manager */
	private PropertyManager propertyManager;
		
	/** The state manager */
	private FormModel stateManager;
	
	/** The main app log */
	protected Logger log;

	/** The registered DataLayers for this application */
	private List<DataLayer> dataLayer;
	
	/** Instantiated SoundManager or null */
	private SoundManager soundManager = null;
	
	/**
	 * Defines behavior for showing prompts to the user.
	 * Different strategies are relevant depending on application state and environment. 
	 */
	public abstract static class PromptStrategy {
		/** The application environment for which the prompt is to be shown */
		protected final FenrezaApp app;

		/**
		 * @param app The parent Application
		 */
		public PromptStrategy(FenrezaApp app) {
			this.app = app;
		}
		
		/** Request a prompt to be shown to the user
		 * @param prompt Defines what to prompt and responses available
		 * @param hasViewContainer Whether the GUI is currently visible
		 */
		public abstract void requestPrompt(MessageDef prompt, boolean hasViewContainer);
	}
	
	/** Override to register any custom DataUnit classes here (for application-wide visibility).
	 * Default implementation calls DataUnitManager.init(this) to register basic units.
	 */
	protected void initDataUnits() {
		DataUnitManager.init(this);
	}
	
	/** Override to init logging */
	protected void initLogging() {
		// Do this first - before anything else gets constructed
		log = Flog.initDefaultLogger("fenrezaApp");
		Flog.addLogOutput(new Alog());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initLogging();
		initDataUnits();
		log.log(4, Alog.CAT_LIFECYCLE, "APPLICATION CREATED", "App", android.os.Process.myPid());
		afmList = new ArrayList<FunctionManager>();
		Logger l = Flog.getLogger("fenrezaApp.propManager");
		propertyManager = new PropertyManager(this, l);
		
		l = Flog.getLogger("fenrezaApp.stateReg");
		stateManager = new FormModel(l, DataUnitManager.registry, 48);
		moduleList = new ArrayList<ModuleDef>();
		defineModules(moduleList);
		for (ModuleDef def : moduleList) {
			log.debug("Module registered: $", def.moduleId, 0);
			def.addConfToModel(propertyManager);
			stateManager.addMetaNode(null, new MetaGroupNode(def.moduleId));
		}
		propertyManager.onStart();
		afmList.add(propertyManager);
		
		DataHandle propertyHandle = propertyManager.getRootHandle();
		propertyHandle.startTransaction(null, null);
		
		// Register states
		stateManager.addMetaNode(null, new MetaGroupNode("appid"));
		stateManager.addMetaNode(null, new MetaGroupNode("view")); 
		defineStateMeta(stateManager);
		
		stateManager.initFromMeta();

		DataHandle stateHandle = stateManager.getDataHandle("appid");
		stateHandle.startTransaction();
		int prevVersion = propertyHandle.getInt("appPropVersion", -1);
		stateHandle.setValue("appname", getString(R.string.app_name));
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			stateHandle.setValue("versionInt", pInfo.versionCode);
			stateHandle.setValue("versionPrev", prevVersion);
			stateHandle.setValue("versionStr", pInfo.versionName);
			if (pInfo.versionCode != prevVersion) {
				propertyHandle.setData("appPropVersion", pInfo.versionCode);
			}
		} catch (Exception e) {
			log.error("Error getting PackageInfo", e);
			// if this happens, something is seriously wrong
			stateHandle.setValue("versionInt", 0);
			stateHandle.setValue("versionPrev", prevVersion);
			stateHandle.setValue("versionStr", "");
		}
		stateHandle.commitTransaction();
		
		serviceClass = defineService();
			
		viewManager = defineGui();
		promptStrategy = definePromptStrategy();
		propertyHandle.commitTransaction();
		afmList.add(viewManager);
	}

    @Override 
    public void onTerminate() {
		log.log(4, Alog.CAT_LIFECYCLE, "APPLICATION TERMINATED", "App", android.os.Process.myPid());
        super.onTerminate();
    }
	
	@Override 
    public void onLowMemory() {
		super.onLowMemory();
		log.warn("FenrezaApp.onLowMemory");
		for (ModuleDef mod : moduleList) {
			if (mod.getController() != null) {
				mod.getController().onLowMemory();
			}
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		log.debug("FenrezaApp.onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }
	
	/** Override to define application state and Device meta-data
	 * @param stateManager A registry where states can be defined
	 */
	protected void defineStateMeta(DataModel stateManager) {
		// OVERRIDE!
	}
	
	/** Application state initialization called at each application start. 
	 * At this point, all app states are defined, and can be initialized.
	 * @param appVersion The "appid" state group; holds version info.
	 */
	protected abstract void onStart(DataGroupNode appVersion);
	
	private void applicationStart() {
		startTime = SystemClock.elapsedRealtime();
		viewManager.onStart(); 
		DataGroupNode appVersion = stateManager.getRootHandle().getGroupNode("appid");
		onStart(appVersion);
		if (log.isLevel(4)) {
			log.log(4, Alog.CAT_LIFECYCLE, 
					"APPLICATION START - "+appVersion.getString("appname", "")+" version "+appVersion.getString("versionStr", ""), "App", android.os.Process.myPid());
		}
		log.log(1, Alog.CAT_UI,"appStart", appVersion.getString("appname", ""), appVersion.getInt("versionInt", 0));
	}

	private void applicationExit() {
		String runTime = TimeUtil.intervalString(SystemClock.elapsedRealtime()-startTime);
		if (log.isLevel(4)) {
			log.log(4, Alog.CAT_LIFECYCLE, "APPLICATION EXIT - Was active "+runTime, "App", android.os.Process.myPid());
		}
		log.log(1,Alog.CAT_UI, "appExit", null, 0);
		startTime = 0;
		for (ModuleDef mod : moduleList) {
			if (mod.getController() != null) {
				mod.getController().onExit();
				if (log.isLevel(2)) {
					log.log(2, Alog.CAT_LIFECYCLE, "Module "+mod.moduleId+" destroyed", "App", android.os.Process.myPid());
				}
				mod.setController(null);
			}
		}
		onExit();
		
		for (FunctionManager fm : afmList) {
			fm.onExit();
		}
		if (soundManager != null) {
			afmList.remove(soundManager);
			soundManager = null;
		}
		stateManager.clearDataProviders();
		stateManager.clearDataSubscribers();
		
		// Destroy any running service
		removeService();
	}
	
	/** Override for application-specific exit action
	 */
	protected void onExit() {
		// OVERRIDE!
	}
	
	/** Call from Activity when UI is hidden - will trigger application exit
	 * unless in active background mode.
	 */
	public void closeGui() {
		if (backgroundMode != 2) {
			if (promptNotif != null) {
				NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(2);
				promptNotif = null;
			}
			if (startTime != 0) {
				applicationExit();
			}
		}
		viewManager.removeActivity(); 
	}

	protected void performExit() {
		applicationExit();
		
		if (backgroundMode > 0) {
			removeBgNotification();
			backgroundMode = 0;
		}
		else if (promptNotif != null) {
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(2);
			promptNotif = null;
		}
		viewManager.removeActivity();
	}

	/** Request user abort / exit. If confirmExit is set, the user is
	 * prompted for confirmation.
	 */
	public void exitApp() {
		if (confirmExit) {
			MessageDef prompt = new MessageDef(7, null, R.string.tlib_exitprompt);
			prompt.setResponses(
					new int[] {R.string.tlib_yes, R.string.tlib_no}, 
					new int[] {R.id.prompt_exit_yes, R.id.prompt_exit_no});
			showPrompt(prompt);
		}
		else {
			performExit();
		}
	}
	
	/** Call from Activity when UI is removed - triggers application exit if still running,
	 * unless in active background mode. */
	public void guiRemoved() { 
		if (startTime != 0 && backgroundMode != 2) {
			applicationExit();
		}
	}

	/** Parse key=value parameters from an SMS body and pass them to the ModuleControllers.
	 * Override for custom handling.
	 * @param body The body text received by SMS
	 */
	protected void onSms(String body) {
		if (body.charAt(0) != '{') {
			HashMap<String, String> intentParams = new HashMap<String, String>();
			int start = 0;
			int sep = body.indexOf('=', start);
			int end = body.indexOf(',', start);
			if (end == -1) {
				end = body.length();
			}
			while (sep != -1) {
				if (sep > end) {
					start = end+1;
					end = body.indexOf(',', start);
					if (end == -1) {
						end = body.length();
					}
					continue;
				}
				String key = body.substring(start, sep);
				String value = body.substring(sep+1, end);
				
				if (key.equals("url")) {
					try {
						value = URLDecoder.decode(value);
					} catch (IllegalArgumentException e) {
						log.warn("Could not decode SMS url parameter");
					}
				}
				if (log.isDebug()) {
					log.debug("SMS param: "+key+" = "+value);
				}
				intentParams.put(key, value);
				start = end+1;
				sep = body.indexOf('=', start);
				end = body.indexOf(',', start);
				if (end == -1) {
					end = body.length();
				}
			}
			for (ModuleDef mod : moduleList) {
				if (mod.getController() != null) {
					mod.getController().onIntentParams(intentParams);
				}
			}
		}
	}
	
	/** Process an Intent received by the Activity
	 * @param intent The received Intent
	 */
	public void onIntent(Intent intent) {
		if (intent != null) {
			if (log.isDebug()) {
				log.debug("Intent received: "+intent.toString());
			}
			if (intent.getAction() != null && intent.getAction().equals("no.fenreza.boot")) {
				log.debug("Device boot detected");
				boolean bootStart = propertyManager.getRootHandle().getBoolean("appPropBoot", false);
				if (bootStart) {
					applicationStart();
				}
				else {
					removeService();
				}
			}
			else {
				if (startTime == 0) {
					applicationStart();
				}
				if (intentProcessorHead != null) {
					boolean done = intentProcessorHead.passIntent(intent);
					if (done) return;
				}
				// Handle IntentExtras
				String viewId = intent.getStringExtra(getPackageName()+".ViewId");
				if (viewId != null) {
					viewManager.requestView(viewId);
				}
				// Check for application timer
				boolean timer = intent.getBooleanExtra("timerIntent", false);
				if (timer) {
					String timerId = intent.getStringExtra("timerId");
					log.info("Received intent for appTimer id=$", timerId, 0);
					for (ModuleDef mod : moduleList) {
						if (mod.getController() != null && mod.appTimerId != null && mod.appTimerId.equals(timerId)) {
							mod.getController().onAppTimer(timerId);
						}
					}
				}
				// Check for SMS destination
				else if (intent.getAction() != null && intent.getAction().equals("no.fenreza.sms")) { 
					Bundle extras = intent.getExtras();
					String body = extras.getString("smsbody");
					if (body != null) {
						onSms(body);
					}
					if (backgroundMode != 2) {
						removeService();
					}
				}
				else if (intent.getData() != null) {
					log.info("Received intent with startup parameters");
					Uri data = intent.getData();
					HashMap<String, String> intentParams = new HashMap<String, String>();
					List<String> segments = data.getPathSegments();
					if (segments != null && segments.size() > 0) {
						for (int i = 0; i < segments.size(); i++) {
							String segment = segments.get(i);
							log.debug("Startup parameter: $", segment, 0);
							// only the path segments are used as params,
							// each split on the first occurence of =
							int divPos = segment.indexOf('=');
							if (divPos > 0 && segment.length() > divPos+1) {
								intentParams.put(segment.substring(0, divPos), segment.substring(divPos+1));
							}
							else {
								intentParams.put(segment, "");
							}
						}
					}
					for (ModuleDef mod : moduleList) {
						if (mod.getController() != null) {
							mod.getController().onIntentParams(intentParams);
						}
					}
				}
			}
		}
	}
	
	// Intent to contact background service
	
	/** Called from FenrezaService when / if created */
	void serviceCreated(FenrezaService ts) {
		service = ts;
		if (backgroundMode == 2 && bgStatusNotif != null) {
			service.startPersistent(1, bgStatusNotif);
		}
	}

	/** Called from FenrezaService when / if destroyed */
	void serviceDestroyed() {
		service = null;
	}

	/** If defined, contact background service and create it if necessary */
	protected void contactService() {
		if (serviceClass != null) {
			Intent intent = new Intent(this, serviceClass);
			startService(intent);
		}
		else {
			log.error("Can't contact Service - class not defined");
		}
	}

	/** If defined, remove background service if it is running */
	protected void removeService() {
		if (serviceClass != null) {
			Intent intent = new Intent(this, serviceClass);
			stopService(intent);
		}
	}

	/** Start an Activity, either in the current task or in a new task.
	 * @param intent The Intent to process
	 * @param sameTask Whether to start a new activity in the same task 
	 * @param ip Result handler for the opened activity, or null
	 * @return <code>true</code> if activity started.
	 */
	public boolean startActivity(Intent intent, boolean sameTask, IntentProcessor ip) {
		boolean ok = false;
		if (sameTask) {
			Activity a = viewManager.getCurrentActivity();
			if (a == null) {
				log.warn("No current Activity - can't start new in same task");
			}
			else {
				try {
					if (ip == null) {
						a.startActivity(intent);
					}
					else {
						if (resultProcessor != null) {
							log.warn("IntentProcessor for new Activity replaces existing");
						}
						resultProcessor = ip;
						log.info("Start activity for result");
						a.startActivityForResult(intent, 999);
					}
					ok = true;
				} catch (ActivityNotFoundException e) {
					log.error("Activity not found", e);
					resultProcessor = null;
				}
			}
		}
		else {
			// Need to open new Activity
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
				ok = true;
			} catch (ActivityNotFoundException e) {
				log.error("Activity not found", e);
			}
		}
	    return ok;
	}
	
	/** Part two of startActivity for result - called from Activity when result is available.
	 */
	void onActivityResult(Intent data) {
		if (data == null) {
			log.warn("Activity result intent is null");
		}
		else {
			if (resultProcessor == null) {
				log.warn("No IntentProcessor to process activity result");
			}
			else {
				log.debug("Passing activity result to IntentProcessor");
				resultProcessor.passIntent(data);
			}
		}
		resultProcessor = null;
	}

	/** Create the ModuleController for a module, unless it already exists.
	 * @param moduleId The id of the module
	 * @return The ModuleController, or null on error
	 */
	public ModuleController createModule(String moduleId) {
		ModuleController controller = null;
		ModuleDef def = null;
		for (ModuleDef mod : moduleList) {
			if (mod.moduleId.equals(moduleId)) {
				def = mod;
				break;
			}
		}
		if (def != null) {
			if (def.getController() == null) {
				try {
				    Constructor<?extends ModuleController> cons = def.mclass.getConstructor(new Class[] { FenrezaApp.class, ModuleDef.class });
					ModuleController mc = cons.newInstance(new Object[] { this, def });
					def.setController(mc);
					if (log.isLevel(2)) {
						log.log(2, Alog.CAT_LIFECYCLE, "Module "+def.moduleId+" created, calling onStart()", "App", android.os.Process.myPid());
					}
					mc.onStart();
					if (def.getConfCategory() != null) {
						propertyManager.addDataSubscriber(":/"+def.getConfCategory(), null, null, mc);
					}
				} catch (NoSuchMethodException e) {
					if (log.isError()) {
						log.error("ModuleController constructor not found for "+def.moduleId, e);
					}
				} catch (InvocationTargetException e) {
					if (log.isError()) {
						log.error("Failed to invoke constructor for "+def.moduleId, e);
					}
				} catch (IllegalArgumentException e) {
					if (log.isError()) {
						log.error("Failed to invoke constructor for "+def.moduleId, e);
					}
				} catch (InstantiationException e) {
					if (log.isError()) {
						log.error("Failed to invoke constructor for "+def.moduleId, e);
					}
				} catch (IllegalAccessException e) {
					if (log.isError()) {
						log.error("Failed to invoke constructor for "+def.moduleId, e);
					}
				}
			}
			controller = def.getController();
		}
		else {
			log.error("ModuleController $ not defined", moduleId, 0);
		}
		return controller;
	}
	
	/** Return the ModuleController for a module, or null if it has not been created. */
	public ModuleController getModuleController(String moduleId) {
		ModuleController controller = null;
		for (ModuleDef mod : moduleList) {
			if (mod.moduleId.equals(moduleId)) {
				controller = mod.getController();
				break;
			}
		}
		return controller;
	}

	/** Look up a view definition among the registered modules.
	 * @param viewId The id of the view
	 * @return The ViewDef, or null if no module defines the view
	 */
	public ViewDef getViewDef(String viewId) {
		for (ModuleDef mod : moduleList) {
			ViewDef view = mod.getView(viewId);
			if (view != null) {
				return view;
			}
		}
		return null; 
	}
	
	/** Return the module controller that defines a view.
	 * Creates the ModuleController, but the application must retrieve view definitions
	 * from the ModuleDef.
	 * @param viewId The id of a requested view.
	 * @return The corresponding ModuleDef, or null.
	 */
	public ModuleDef getViewModule(String viewId) {
		for (int i = 0; i < moduleList.size(); i++) {
			if (moduleList.get(i).hasView(viewId)) {
				ModuleDef def = moduleList.get(i);
				if (def.getController() == null) {
					createModule(def.moduleId);
				}
				return def;
			}
		}
		return null;
	}
	
	/** Access the registered module list */
	public List<ModuleDef> getModuleList() {
		return moduleList;
	}
	
	/** Implemented by the application to define the GUI ViewManager. */
	protected abstract ViewManagerImpl defineGui();
	
	/** Implemented by the application to define the module list. */
	protected abstract void defineModules(List<ModuleDef>moduleList);
	
	/** Return the service class to run when active background
	 * mode is required, or null.
	 */
	protected abstract Class<? extends FenrezaService> defineService();
	
	/** Return the prompt strategy implementation to be used */
	protected abstract PromptStrategy definePromptStrategy();

	/** Send a message for processing by the appropriate ModuleController
	 * @param message The message to send
	 */
	public void sendMessage(DataMessage message) {
		if (message.address == null) {
			log.debug("Message id=# for app", "fenrezaApp", message.id);
			onMessage(message);
		}
		else {
			log.debug("Message id=# for module $", message.address, message.id);
			ModuleController mc = getModuleController(message.address);
			if (mc != null) {
				mc.onMessage(message);
			}
			else {
				log.error("Could not find module $", message.address, 0);
			}
		}
	}
	
	/** Called for app-level messages (messages without address).
	 * Override to handle these, but remember to process the standard
	 * FenrezaApp messages such as prompt responses.
	 * @param message The message to process
	 */
	protected void onMessage(DataMessage message) {
		if (message.id == R.id.prompt_exit_yes) {
			performExit();
		}
	}
	
	/** Show a prompt using the current prompt strategy.
	 * @param prompt The prompt to show
	 */
	public void showPrompt(MessageDef prompt) {
		promptStrategy.requestPrompt(prompt, viewManager.hasViewContainer());
	}
	
	/** Show a simple notification prompt with a text message.
	 * @param message The message text to show
	 * @param priority The prompt priority
	 */
	public void showPrompt(String message, int priority) {
		MessageDef prompt = new MessageDef(priority, message, 0);
		promptStrategy.requestPrompt(prompt, viewManager.hasViewContainer());
	}
	
	/** Show a simple notification prompt with a text message from a string resource.
	 * @param stringRes The string resource id of the message text
	 * @param priority The prompt priority
	 */
	public void showPrompt(int stringRes, int priority) {
		MessageDef prompt = new MessageDef(priority, null, stringRes);
		promptStrategy.requestPrompt(prompt, viewManager.hasViewContainer());
	}
	
	/* Used by notification mechanism to partly rebuild a notification after entering bg mode */
	@SuppressWarnings("deprecation")
	protected void createBgNotification(String notificationTicker) {
		if (bgStatusNotif == null) {
			bgStatusNotif = new Notification(
		        	bgStatusIcon, notificationTicker,
		            System.currentTimeMillis());
			bgStatusNotif.flags |= Notification.FLAG_ONGOING_EVENT;
			bgStatusNotif.flags |= Notification.FLAG_NO_CLEAR;
		}
		else {
			bgStatusNotif.tickerText = notificationTicker;
			bgStatusNotif.icon = bgStatusIcon;
		}
		// Prepare intent which is triggered if the
        // notification is selected
        Intent notificationIntent = new Intent(this, viewManager.getActivityClass());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    	CharSequence contentTitle = getString(R.string.app_name);
				
		// Set the info for the views that show in the notification panel.
		bgStatusNotif.setLatestEventInfo(this, contentTitle, bgStatusMsg, contentIntent);
	}

	/* Remove background mode status notification */
	protected void removeBgNotification() {
		if (backgroundMode == 2) {
			if (service != null) {
				service.stopPersistent();
			}
		}
		else {
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(1);
			if (promptNotif != null) {
				notificationManager.cancel(2);
			}
		}
		bgStatusNotif = null;
		promptNotif = null;
	}
	
	/** Show a prompt notification in the status bar when in background mode
	 * @param nd The notification to show to the user
	 * @param icon The icon resource id, or 0 for the default icon
	 * @param msg The notification message text
	 * @param number The number of notifications
	 */
	@SuppressWarnings("deprecation")
	public void showPromptNotification(NotificationDef nd, int icon, String msg, int number) {
		int use_icon = (icon == 0) ? android.R.drawable.stat_notify_error : icon;
		promptNotif = new Notification(
	        	use_icon, null,
	            System.currentTimeMillis());
		promptNotif.flags |= Notification.FLAG_AUTO_CANCEL;
		if (nd.insistent) {
			promptNotif.flags |= Notification.FLAG_INSISTENT;
		}
		if (nd.soundUri != null) {
			if (nd.soundUri.equals("default")) {
				promptNotif.defaults |= Notification.DEFAULT_SOUND;
			}
			else {
				promptNotif.sound = Uri.parse(nd.soundUri);
			}
		}
		if (nd.vibrate != null) {
			if (nd.vibrate[0] < 0) {
				promptNotif.defaults |= Notification.DEFAULT_VIBRATE;
			}
			else {
				promptNotif.vibrate = nd.vibrate;
			}
		}
		if (nd.ledARGB != 0) {
			if (nd.ledARGB == -1) {
				promptNotif.defaults |= Notification.DEFAULT_LIGHTS;
			}
			else {
				promptNotif.ledARGB = nd.ledARGB;
				promptNotif.ledOnMS = nd.ledOnMS;
				promptNotif.ledOffMS = nd.ledOffMS;
				promptNotif.flags |= Notification.FLAG_SHOW_LIGHTS;
			}
		}
		if (number > 0) {
			promptNotif.number = number;
		}
		// Prepare intent that is triggered if the notification is selected
        Intent notificationIntent = new Intent(this, viewManager.getActivityClass());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (nd.viewId != null) {
        	notificationIntent.putExtra(getPackageName()+".ViewId", nd.viewId);
        }
        if (log.isDebug()) {
        	log.debug("Notification intent: "+notificationIntent.toString());
        }
        
        int pendingFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingFlags);
    	
        CharSequence contentTitle = getString(R.string.app_name);
    	if (nd.labelRes != 0) {
    		contentTitle = contentTitle+" "+getString(nd.labelRes);
    	}
				
		// Set the info for the views that show in the notification panel.
		promptNotif.setLatestEventInfo(this, contentTitle, msg, contentIntent);

        if (backgroundMode == 2 && service != null) {
	        service.addNotification(2, promptNotif);
        }
        else if (backgroundMode == 1) {
	        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	        notificationManager.notify(2, promptNotif);
        }
	}
	
	/** Remove the prompt notification, if shown */
	public void removePromptNotification() {
		if (promptNotif != null) {
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(2);
			promptNotif = null;
		}
	}
	
	/** Call to enable/disable background mode, and optionally activate the status notifier.
	 * @param mode 0 = off, 1 = passive, 2 = active
	 * @param notificationTicker The text ticker to show, or null to display no ticker
	 */
	@SuppressWarnings("deprecation")
	public void setBackgroundMode(int mode, String notificationTicker) {
		if (mode != backgroundMode) {
			if (mode == 2) {
				log.log(3, Alog.CAT_LIFECYCLE, "Turning on active background mode", "App", android.os.Process.myPid());
				if (bgStatusIcon == 0 && bgStatusNotif != null) {
					removeBgNotification();
				}
				else if (bgStatusIcon != 0) {
					createBgNotification(notificationTicker);
				}
				if (service != null && bgStatusNotif != null) {
					service.startPersistent(1, bgStatusNotif);
				}
				else {
					contactService();
				}
			} 
			else if (mode == 1) {
				log.log(3, Alog.CAT_LIFECYCLE, "Turning on passive background mode", "App", android.os.Process.myPid());
				if (backgroundMode == 2) {
					// leaving active mode: stop the persistent service
					removeBgNotification();
					removeService();
				}
				if (bgStatusIcon != 0) {
					createBgNotification(notificationTicker);
				}
				if (bgStatusNotif != null) {
				
					NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(1, bgStatusNotif);
				}
			}
			else {
				mode = 0;
				log.log(3, Alog.CAT_LIFECYCLE, "Turning off background mode", "App", android.os.Process.myPid());
				removeBgNotification();
				removeService();
			}
			backgroundMode = mode;
		}
	}
	
	/** Will typically be called from callback after new data available, to update last-updated timestamp
	 * @param text The status message text
	 * @param icon The status icon resource id.
	 */
	@SuppressWarnings("deprecation")
	public void setBackgroundStatus(String text, int icon) {
		boolean change = false;
		if (icon != bgStatusIcon) {
			bgStatusIcon = icon;
			change = true;
		}
		if (bgStatusMsg == null || !bgStatusMsg.equals(text)) {
			bgStatusMsg = text;
			change = true;
		}
		if (change) {
			if (bgStatusIcon == 0 && bgStatusNotif != null) {
				removeBgNotification();
			}
			else if (bgStatusIcon != 0) {
				createBgNotification(null);
			}
	
			if (backgroundMode == 2) {
				if (service != null && bgStatusNotif != null) {
					service.startPersistent(1, bgStatusNotif);
				}
			} 
			else if (backgroundMode == 1 && bgStatusNotif != null) {
				NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(1, bgStatusNotif);
			}
		}
	}
	
	/** Access the current background mode status
	 * @return The running mode for background operation
	 */
	public int getBackgroundMode() {
		return backgroundMode;
	}
	
	/** Register a DataLayer for this application */
	public void addDataLayer(DataLayer dl) {
		if (dataLayer == null) {
			dataLayer = new ArrayList<DataLayer>();
		}
		dataLayer.add(dl);
	}

    /** Get a registered DataLayer from its ID */
    public DataLayer getDataLayer(String id) {
	if (dataLayer != null) {
	    for (DataLayer layer : dataLayer) {
		if (layer.getId().equals(id)) {
		    return layer;
		}
	    }
	}
	return null;
    }

	/** Access the persistent properties (settings)  
	 * @return The persistent properties root handle.
	 */
	public DataHandle getPersistentProperties() {
		return propertyManager.getRootHandle();
	}
	
	public DataModel getPropertyManager() {
		return propertyManager;
	}

	/** Access the state model, which holds in-memory persistent data 
	 * @return The state model used by this application.
	 */
	public FormModel getStateManager() {
		return stateManager;
	}
	
	/** Access the ViewManager 
	 * @return The ViewManager associating HTML views to DataModels.
	 */
	public ViewManager getViewManager() {
		return viewManager;
	}
	
	ViewManagerImpl getViewManagerImpl() {
		return viewManager;
	}

	/** Get a reference to the sound manager instance. If it is unintialized, 
	 * it will be automatically instantiated and log to a child of the app log.
	 */
	public SoundManager getSoundManager() {
		if (soundManager == null) {
			Logger l = Flog.getLogger("fenrezaApp.sound");
			soundManager = new SoundManager(this, l);
			soundManager.onStart();
			afmList.add(soundManager);
		}
		return soundManager;
	}
}
