/*
 * Runs the app's top-level session state machine. It waits for a network, logs in, loads the
 * account's Asset from the domain object data layer and copies its properties into the persistent
 * config and the state registry. It then starts file sync, position tracking, the main menu and a
 * periodic Asset subscription. The constructor builds the data layer, the context providers and
 * the status aggregator. initialize() sets up the tracker Gateway and its position provider before
 * the superclass picks the first state. Data listeners turn navigation, view and deviation changes
 * into tracker events and context posts, and two forms expose the config and system views.
 */
package no.fenreza.poseidon.control;

import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.command.AppCommand;
import no.fenreza.android.app.command.MessageCommand;
import no.fenreza.android.app.command.ViewCommand;
import no.fenreza.android.app.system.SoundManager;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.FormViewController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.app.view.ViewDef;
import no.fenreza.android.data.manager.BasicDataDef;
import no.fenreza.android.data.manager.BasicDataQuery;
import no.fenreza.android.data.manager.DataDefException;
import no.fenreza.android.data.manager.DataManager;
import no.fenreza.android.data.manager.ForegroundSubscription;
import no.fenreza.android.data.mesbox.MesBox;
import no.fenreza.android.data.mesbox.MessageDef;
import no.fenreza.android.formgen.FormAction;
import no.fenreza.android.formgen.FormInput;
import no.fenreza.android.formgen.FormModel;
import no.fenreza.android.formgen.FormPage;
import no.fenreza.android.formgen.FormRawData;
import no.fenreza.android.formgen.FormRoot;
import no.fenreza.android.formgen.FormTable;
import no.fenreza.android.formgen.FormToggle;
import no.fenreza.android.modules.conf.ConfigurationController;
import no.fenreza.android.modules.menu.MenuController;
import no.fenreza.android.modules.session.SessionController;
import no.fenreza.android.modules.session.SessionModule;
import no.fenreza.android.modules.session.WaitView;
import no.fenreza.android.util.StatusAggregator;
import no.fenreza.findit.android.datalayer.DomainObjectManager;
import no.fenreza.findit.android.datalayer.FileSourceConfig;
import no.fenreza.findit.android.datalayer.FinditDataDef;
import no.fenreza.findit.android.datalayer.FinditDataQuery;
import no.fenreza.findit.android.model.Asset;
import no.fenreza.findit.android.model.AssetDevice;
import no.fenreza.findit.android.model.AssetProperty;
import no.fenreza.findit.android.system.FinditSystem;
import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.DataSubscription;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dl.LoggedEvent;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.dm.DataModel;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataNotFoundException;
import no.fenreza.lib.dm.MetaItemNode;
import no.fenreza.lib.log.Flog;
import no.fenreza.lib.log.LogEvent;
import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.State;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.context.ContextBridge;
import no.fenreza.poseidon.context.ContextProvider;
import no.fenreza.poseidon.context.WeatherContext;
import no.fenreza.poseidon.file.PosFileSync;
import no.fenreza.poseidon.travel.PosTravelHandler;
import no.fenreza.tracker.EventType;
import no.fenreza.tracker.Gateway;
import no.fenreza.tracker.TrackerEvent;
import no.fenreza.tracker.provider.pos.GeoPosProvider;
import no.fenreza.tracker.provider.posmock.PosMockProvider;
import no.fenreza.tracker.route.Place;
import no.fenreza.tracker.route.Trip;
import no.fenreza.tracker.subscr.GeoPosSubscriber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements top-level control of the PoSeidon app core. Handles state
 * transitions for the application states, including login and retrieval of
 * the user Asset from the server.
 */
public class PoseidonController extends FinditSystem implements
			ForegroundSubscription.SyncUpdateCallbacks<Asset>, FormModel.FormListener,
			DataSubscription.SubscriptionCallbacks<Asset> {
	
	/**
	 * Current Asset query. PosInitAccount.enter and PosLoggedIn.enter each replace it,
	 * PosInitAccount.exit cancels it, and both states clear it on exit.
	 */
	private FinditDataQuery<Asset> query;
	/**
	 * Periodic Asset subscription, set only in PosLoggedIn.enter. The theme branch of
	 * onDataValueUpdate checks it for null, so theme changes reach the server only while it
	 * exists.
	 */
	private ForegroundSubscription<Asset> subscr;
	/** User asset data from server. */
	private Asset userAsset;

	/**
	 * Created in PosLoggedIn.enter, then stopped and set to null in PosLoggedIn.exit, so it is
	 * null outside that state.
	 */
	private PosFileSync fileManager;
	/**
	 * Created in initialize() and set to null in onExit(); logToServer and mainViewListener check
	 * it for null before adding events.
	 */
	private Gateway gateway;
	/**
	 * Shared by the four context providers registered in the constructor and by every postContext
	 * call in this class.
	 */
	private ContextBridge contextBridge;
	/**
	 * Non-null only while the mock provider is selected; setPositionProvider(false) sets it back
	 * to null.
	 */
	private PosMockProvider mockPos = null;
	
	/**
	 * Tracks the last seen navigation on/off state, so navListener rebuilds the menu only on a
	 * change; toggleSpeechEngine also reads it.
	 */
	boolean navigation = false;
	/**
	 * Starts true, so text to speech can be enabled before any view/container update arrives.
	 */
	boolean hasGui = true;
	/**
	 * Mirrors whether the sound manager's text to speech is on, so toggleSpeechEngine calls enable
	 * or disable only when the wanted state changes.
	 */
	boolean ttsActive = false;
	
	
	
	/**
	 * Create the module definition. This method is referred to in the SystemInfo
	 * class as the static factory method for defining the application module.
	 */
	public static ModuleDef defineModule() {
		// The module id "poseidonCtrl" is the prefix of the state paths used below, such as
		// /poseidonCtrl/status and /poseidonCtrl/file, and the target of menu and form messages.
		ModuleDef def = new ModuleDef("poseidonCtrl", PoseidonController.class, R.string.poctr_name);
		
		// The first four views have their own controllers. posSystemView uses the generic
		// FormViewController and is bound to the state manager's form in onViewShown.
		def.addView(new ViewDef("posLoginView", PosLoginView.class, R.layout.poctr_login_view));
		def.addView(new ViewDef("posWaitView", WaitView.class, R.layout.poctr_wait_view));
		def.addView(new ViewDef("posStatusView", StatusView.class, R.layout.poctr_status_view));
		def.addView(new ViewDef("posPrefsView", PreferenceView.class, R.layout.poctr_prefs_view));
		def.addView(new ViewDef("posSystemView", FormViewController.class, R.layout.conf_config_view));
		defineSettings(def);
		
		def.addConfItem(new MetaItemNode("url", "https://server.example/web/"));
		def.addConfItem(new MetaItemNode("sendPos", Boolean.valueOf(true)));
		def.addConfItem(new MetaItemNode("fileServer", "https://server.example"));
		
		return def;
	}
	
	/**
	 * Order matters here: createDataLayer registers the DomainObjectManager that the states later
	 * look up by name. The "file" node is reset to null in one transaction; it is the handle later
	 * given to PosFileSync.
	 */
	public PoseidonController(FenrezaApp app, ModuleDef def) {
		super(app, def);
		defineViews("posLoginView", "posWaitView");
		createDataLayer();
		getStateReg().startTransaction();
		getStateReg().setData("file", null);
		getStateReg().commitTransaction();
	       // One bridge feeds four providers, all mounted under "context". Their status is one of
	       // the paths the aggregator below watches.
	       contextBridge = new ContextBridge(getApp());
		DataModel dm = getApp().getStateManager();
    		dm.addDataProvider(new WeatherContext(getApp(), contextBridge), "context");
    		dm.addDataProvider(new ContextProvider("indoorOutdoor", getApp(), contextBridge), "context");
    		dm.addDataProvider(new ContextProvider("navassistance", getApp(), contextBridge), "context");    		
    		dm.addDataProvider(new ContextProvider("standstill", getApp(), contextBridge), "context");
    		// Combines the status nodes of the listed subsystems into ":/appStatus". It is
    		// attached to the root handle with exactly those paths, so it is notified when any of
    		// them changes.
    		StatusAggregator statAggr = new StatusAggregator("appStatus", ":/appStatus");
    		statAggr.addSubscrPath("/context/status");
    		statAggr.addSubscrPath("/poseidonCtrl/status");
    		statAggr.addSubscrPath("/poseidonCtrl/file/status");
    		statAggr.addSubscrPath("/geoPos/status");
    		statAggr.addSubscrPath("/posTrack/com/status");
    		statAggr.addSubscrPath("/calendar/status");
    		statAggr.addSubscrPath("/travel/status");
    		dm.getRootHandle().addProcessor(statAggr, statAggr.getSubscrPaths());
	}

	/**
	 * The waitNet (6), logging-in and initAccount (4) states all share one FinditEstablish parent.
	 * The Off and logged-in states stand alone.
	 */
	@Override
	protected void defineStates() {
		super.defineState(new SessionController.Off());
		FinditEstablish est = new FinditEstablish();
		defineState(est);
		defineState(new PosWaitState(est));
		defineState(new PosLoggingIn(est));
		defineState(new PosInitAccount(est));
		defineState(new PosLoggedIn());
	}

	@Override
	protected int initialize() {
		// Runs before super.initialize(), so the gateway, its position provider and all listeners
		// exist before the first state is entered.
		DataHandle ssm = getApp().getStateManager().getRootHandle();
		DataHandle config = getApp().getPersistentProperties();
		DataManager db = (DataManager)getApp().getDataLayer("TrackerDatabase");
		// Set up gateway.
		gateway = new Gateway("posTrack", db, config.getDataHandle("posTrack"), ssm);
		// sendPos true gives event level Integer.MAX_VALUE and false gives 1. onDataValueUpdate
		// applies the same mapping when "finditCtrl" changes.
		boolean send = config.getBoolean("finditCtrl/sendPos", true);
		int i = send? Integer.MAX_VALUE: 1;
		gateway.setEventLevel(i);
		String mockPath = "posTrack/mock/mock";
		// Must follow the gateway's creation, because setPositionProvider hands the provider to
		// the gateway.
		setPositionProvider(config.getBoolean(mockPath, false));
		// The geoPos subscriber is only added here. PosLoggedIn.enter activates it and
		// PosLoggedIn.exit deactivates all subscribers.
		gateway.addSubscriber(new GeoPosSubscriber("geoPos"), true);
		gateway.initiate(null);

		// The controller itself handles "textToSpeech" in onDataValueUpdate. The four anonymous
		// listeners below handle the other paths.
		config.addDataSubscriber(mockPath, mockListener);
		config.addDataSubscriber("textToSpeech", this);
		ssm.addDataSubscriber("navigation/status", navListener);
		ssm.addDataSubscriber("view/container", guiListener);
		ssm.addDataSubscriber("view/main", mainViewListener);
		ssm.addDataSubscriber("navigation/devSpace", navDevListener);
		// Applies the initial speech setting with hasGui true and navigation false, so it is
		// enabled when the setting is on and a sound manager exists.
		toggleSpeechEngine();
		
		// If the superclass picks state 3, which statusMessage reports as logging in, and
		// network/current is 0 or missing, startup goes to waitNet (6) instead. PosWaitState then
		// moves to 3 once the network value turns positive.
		int firstState = super.initialize();
		// Wait for network before logging in when not connected
		if (firstState==3) {
			int net = ssm.getInt("network/current", 0);
			if (net<=0) {
				firstState = 6;
			}
		}
		
		return firstState;
	}
	
	/**
	 * Lets the mock toggle in the config form swap providers at runtime by rebuilding the provider
	 * each time the value changes.
	 */
	DataHandle.DataUpdateSubscriber mockListener = new DataHandle.DataUpdateSubscriber() {
		@Override
		public void onDataValueUpdate(DataHandle data, DataNode node) {
			setPositionProvider(node.getBoolean("mock", false));
		}
	};
	/**
	 * Navigation counts as on when bit value 2 of navigation/status is set. For example, status 6
	 * gives 6&2=2, so it is on. Every update is logged and NavState is posted as 3 for on and 0
	 * for off.
	 */
	DataHandle.DataUpdateSubscriber navListener = new DataHandle.DataUpdateSubscriber() {
		@Override
		public void onDataValueUpdate(DataHandle data, DataNode node) {
			int status = node.getInt("status", 0);
			boolean on = ((status&2)!=0);
			if (on) {
				logToServer("NavStart");
				contextBridge.postContext("NavState", "long", 3L);
			} else {
				logToServer("NavStop");
				contextBridge.postContext("NavState", "long", 0L);
			}
			// The menu is rebuilt only on an off-to-on or on-to-off change; repeated updates with
			// the same bit leave it alone.
			if (navigation && !on) {
				navigation = false;
				createMainMenu(navigation);
			} else if (!navigation && on){
				navigation = true;
				createMainMenu(navigation);
			}
			toggleSpeechEngine();
		};
	};
	
	/**
	 * Only a container value of exactly 3 counts as having a GUI; a missing value reads as 0 and
	 * gives false.
	 */
	DataHandle.DataUpdateSubscriber guiListener = new DataHandle.DataUpdateSubscriber() {
		@Override
		public void onDataValueUpdate(DataHandle data, DataNode node) {
			int cont = node.getInt("container", 0);
			hasGui = (cont==3);
			toggleSpeechEngine();
		}
	};

	/**
	 * Each main-view change is logged as a tracker event with PosLog "ViewChanged" and the view
	 * id, and is posted as the AppView context. A missing value gives an empty id.
	 */
	DataHandle.DataUpdateSubscriber mainViewListener = new DataHandle.DataUpdateSubscriber() {
		@Override
		public void onDataValueUpdate(DataHandle data, DataNode node) {
			String viewId = node.getString("main", "");
			if (gateway!=null) {
				TrackerEvent te = new TrackerEvent(-1,7);
				DataGroupNode props = new DataGroupNode("");
				props.setValue("PosLog", "ViewChanged");
				props.setValue("viewid", viewId);
                te.setProperties(props);
				gateway.addEvent(te);
				
				contextBridge.postContext("AppView", "String", viewId);//Posting main app view
			}
			if (viewId.equals("mainmenu")) {
				// Show calendar when menu is in main view.
				getUI().requestViewAux("Cal_CurrentView", "main", "bottom");
			} else {
				getUI().requestViewAux(null, "main", "bottom");
			}
		}		
	};

	/**
	 * Maps devSpace to NavState. A value above 1 is a critical deviation (NavState 1), exactly 1
	 * is "some" (NavState 2), and 0 or less posts NavState 3 with no event. For example, devSpace
	 * 2 adds a ROUTE_DEVIATION event marked critical.
	 */
	DataHandle.DataUpdateSubscriber navDevListener = new DataHandle.DataUpdateSubscriber() {
		@Override
		public void onDataValueUpdate(DataHandle data, DataNode node) {
			int value = node.getInt("devSpace", 0);
			if (value>0) {
				TrackerEvent te = new TrackerEvent(EventType.ROUTE_DEVIATION.ordinal(),11);
				DataGroupNode props = new DataGroupNode("");
				if (value>1) {
					props.setValue("nav.deviation", "critical");
					contextBridge.postContext("NavState", "long", 1L);
				} else {
					props.setValue("nav.deviation", "some");
					contextBridge.postContext("NavState", "long", 2L);
				}
                			
	            te.setProperties(props);
				gateway.addEvent(te);
			} else {
				contextBridge.postContext("NavState", "long", 3L);
			}
		}		
	};

	/**
	 * Builds a fresh provider on every call, then either replaces the provider of the same name in
	 * the state manager or adds it, and finally points the gateway at it. gateway must already
	 * exist.
	 */
	void setPositionProvider(boolean mock) {
		Logger l = Flog.getLogger("posTrack.geoPos");
		DataModel ssm = getApp().getStateManager();
		if (mock) {
			log.info("Setting mock position provider");
			DataHandle mockHandle = getApp().getPersistentProperties().getDataHandle("posTrack/mock");
			mockPos = new PosMockProvider(l, mockHandle);
			if (ssm.hasDataProvider(mockPos.getName())) {
				ssm.replaceDataProvider(mockPos);
			} else {
				ssm.addDataProvider(mockPos, null);
			}
			gateway.setPositionProvider(mockPos);
		} else {
			log.info("Setting real position provider");
			// Cleared so that getPosMockProvider returns null while the real provider is in use.
			mockPos = null;
			GeoPosProvider posProvider = new GeoPosProvider(getApp(), l);
			if (ssm.hasDataProvider(posProvider.getName())) {
				ssm.replaceDataProvider(posProvider);
			} else {
				ssm.addDataProvider(posProvider, null);
			}
			gateway.setPositionProvider(posProvider);
		}
	}

	/**
	 * The gateway is shut down only if initiate completed; otherwise the pending initiate is
	 * stopped. Either way it ends up null.
	 */
	@Override
	public void onExit() {
		super.onExit();
		if (gateway.isInitiated()) {
			gateway.shutdown();
		} else {
			gateway.stopInitiate();
		}
		gateway = null;
	}

	@Override
	protected int statusMessage() {
		// State 3 shows the login text and state 6 the waiting-for-network text; every other state
		// shows the init text.
		return (currentStateId == 3? R.string.poctr_status_login:
				currentStateId == 6? R.string.poctr_status_waitnet:
							R.string.poctr_status_init);
	}

	/**
	 * Create the domain object data layer used by the controller, with data
	 * definitions for devices, asset properties and assets, and a demo file
	 * source for demo mode.
	 */
	private void createDataLayer() {
		// Registered under this name, which getDataLayer(), PosInitAccount and PosLoggedIn all use
		// for lookup.
		DomainObjectManager data = new DomainObjectManager("DomainObjectManager",
									2, getApp());

		// Create the data def for asset device.
		BasicDataDef<AssetDevice> device = new FinditDataDef<AssetDevice>
				("Device", AssetDevice.class, 4, 0, false);
		// The Device and AssetProperty defs are built first because the Asset def below nests them
		// with addObject.
		device.setDatabaseName("device");
		// Id field is provided by the composite data source.
		device.addField(null, "id", null, BasicDataDef.DataType.Long);
		device.addField("Id", "doid", "device.id", BasicDataDef.DataType.Long);
		device.addField("Name", "name", "name", BasicDataDef.DataType.String);
		device.addField("Uuid", "uuid", "identifierCode", BasicDataDef.DataType.String);
		data.addDataDef(device);

		// Create the data def for asset property.
		BasicDataDef<AssetProperty> prop = new FinditDataDef<AssetProperty>
				("AssetProp", AssetProperty.class, 4, 0, false);
		prop.setDatabaseName("property");
		// Id field is provided by the composite data source.
		prop.addField(null, "id", null, BasicDataDef.DataType.Long);
		prop.addField("TypePropId", "typeId", "typePropertyIdentifier", BasicDataDef.DataType.String);
		prop.addField("Name", "name", "name", BasicDataDef.DataType.String);
		prop.addField("Value", "value", "value", BasicDataDef.DataType.String);
		data.addDataDef(prop);

		// Create the data def for the Asset class.
		BasicDataDef<Asset> asset = new FinditDataDef<Asset>
				("Asset", Asset.class, 5, 2, false);
		asset.setDatabaseName("asset");
		asset.setExternalName("asset");
		// The "Id" field is the one PosLoggedIn.enter filters on to subscribe to the user's own
		// Asset.
		asset.addField("Id", "id", "id", BasicDataDef.DataType.Long, 1);
		asset.addField("Name", "name", "name", BasicDataDef.DataType.String);
		asset.addField("IconUrl", "icon", "icon", BasicDataDef.DataType.String);
		asset.addField("ImageUrl", "image", "image", BasicDataDef.DataType.String);
		asset.addField(null, "accid", null, BasicDataDef.DataType.Long, 4);
		// These nested lists are what onData reads through getProperties() and getDevices().
		asset.addObject("Properties", null, "properties", prop, true, true);
		asset.addObject("Devices", null, "devices", device, true, true);
		asset.setTimeLimits(30, 0);
		data.addDataDef(asset);

		// Create a demo file source.
		FileSourceConfig demoFiles = new FileSourceConfig("json");
		// Add file names for the data defs. We don't need it for Device.
		demoFiles.addFileType("Asset", new FileSourceConfig.FileDef("asset", 0, false));
		// Demo files are registered only for Asset; the nested Device and property data come in
		// with it.
		data.setDemoFiles(demoFiles);

		data.setDataLayerListener(this);
		data.initialize(getApp());
		// After this call the layer can be found by name through getApp().getDataLayer.
		getApp().addDataLayer(data);
	}

	/**
	 * Get data layer for the application, the composite domain object manager.
	 */
	@Override
	public DataLayer getDataLayer() {
		// Returns the same layer that createDataLayer registered, looked up by name.
		return getApp().getDataLayer("DomainObjectManager");
	}

	@Override
	protected void createModules(List<SessionModule> modules) {
		// Builds the config and system forms first. createConfigForm casts the "config" module
		// controller and uses it without a null check, so that module must already exist.
		createSystemForm();
		
		// calendar, video and travel join the session module list. map, navigation and feedback are
		// created but not added to it.
		ModuleController calendar = getApp().createModule("calendar");
		modules.add((SessionModule)calendar);

		ModuleController video = getApp().createModule("video");
		modules.add((SessionModule)video);
		
		getApp().createModule("map");
		
		getApp().createModule("navigation");

		getApp().createModule("feedback");
		
		ModuleController travel = getApp().createModule("travel");
		modules.add((SessionModule)travel);
	}
		
	/**
	 * Null outside the logged-in state; see the field.
	 */
	public PosFileSync getFileManager() {
		return fileManager;
	}
	
	public PosMockProvider getPosMockProvider() {
		return mockPos;
	}

	public Gateway getGateway() {
		return gateway;
	}
	
	/**
	 * Speech is wanted when the persistent "textToSpeech" setting is on (default true) and either
	 * a GUI is shown or navigation is running. For example, setting on, no GUI and navigation on
	 * gives enabled. Nothing happens until a sound manager exists.
	 */
	void toggleSpeechEngine() {
		SoundManager sm = getApp().getSoundManager();
		if (sm==null) {
			// No sound manager yet
			return;
		}
		DataHandle config = getApp().getPersistentProperties();
		boolean set = config.getBoolean("textToSpeech", true);
		boolean enable = set && (hasGui || navigation);
		if (!ttsActive && enable) {
			sm.enableTextToSpeech();
			ttsActive = true;
		} else if (ttsActive && !enable) {
			sm.disableTextToSpeech();
			ttsActive = false;
		}
	}
	
	/**
	 * Fills six menu slots. The first two depend on the mode: map and stop-navigation while
	 * navigating, planned trips and preferences otherwise. Calendar and video follow, then the
	 * money-training (104) and shopping (102) messages that onMessage handles. It does nothing if
	 * the menu module is absent.
	 */
	private void createMainMenu(boolean navigation) {
		MenuController mc = (MenuController)getApp().getModuleController("mainmenuModule");
		if (mc!=null) {
			AppCommand[] arr = new AppCommand[6];
			if (navigation) {
				arr[0] = new ViewCommand("nav", R.string.poctr_menu_nav, R.drawable.navigation,
						new String[] { "mapView"}, "navigation", null, 2, null);
				arr[1] = new ViewCommand("stop", R.string.poctr_menu_stopnav, R.drawable.navigation_stop,
						new String[] { "tripView"}, "main", null, 3, null);
			} else {
				arr[0] = new ViewCommand("plan", R.string.potvl_list_planned, R.drawable.route_planned,
						new String[] { "planList"}, "main", null, 2, null);
				arr[1] = new ViewCommand("prefs", R.string.poctr_menu_prefs, R.drawable.prefs,
						new String[] { "posPrefsView"}, "main", null, 2, null);
			}
			arr[2] = new MessageCommand("cal", R.string.poctr_menu_calendar, R.drawable.calendar,
					new DataMessage("calendar", 1));			
			arr[3] = new ViewCommand("video", R.string.poctr_menu_video, R.drawable.videolist,
					new String[] { "videoList"}, "main", null, 2, null);
			// Launch money training application
			arr[4] = new MessageCommand("mtrain", R.string.poctr_menu_montraining, R.drawable.how_much,
					new DataMessage("poseidonCtrl", 104));			

			// Launch shopping application
			arr[5] = new MessageCommand("money", R.string.poctr_menu_money, R.drawable.money,
					new DataMessage("poseidonCtrl", 102));			

			mc.setMenuLine(arr);
		}
	}
	
	@Override
	public void onViewShown(String viewId, ViewController view, String paramStr) {
		// Binds the state manager's form model and the view in both directions, so form edits and
		// actions reach this controller as FormListener.
		if (viewId.equals("posSystemView")) {
			FormViewController fvc = (FormViewController)view;
			FormModel state = getApp().getStateManager();
			fvc.setFormController(state);
			state.setFormGUI(fvc);
		} else {
			super.onViewShown(viewId, view, paramStr);
		}
	}
	@Override
	public void onViewRemoved(String viewId, boolean finished) {
		if (viewId.equals("posSystemView")) {
			FormModel state = getApp().getStateManager();
			// Passes !finished, so a view removed before it finished tells the model differently
			// from a normal close.
			state.removeFormGUI(!finished);
		} else {
			super.onViewRemoved(viewId, finished);
		}
	}
	@Override
	public void onMessage(DataMessage mes) {
		// Id 103 posts one typed context value. getString/getLong/getBoolean throw
		// DataNotFoundException on a missing key, which is caught and logged. An unknown type
		// posts nothing, but the name is still logged to the server.
		if (mes.id == 103) {
			// Post context data to the context bridge
			try {
				String name = mes.getData().getString("context_name");
				String type = mes.getData().getString("context_value_type");
				long lvalue;
				boolean bvalue;
				if (type.equalsIgnoreCase("long")){
					lvalue = mes.getData().getLong("context_value");
					contextBridge.postContext(name, type, lvalue);
				}
				else if (type.equalsIgnoreCase("string")) {
					String value = mes.getData().getString("context_value");
					contextBridge.postContext(name, type, value);	
				}
				else if (type.equalsIgnoreCase("boolean")) {
					bvalue = mes.getData().getBoolean("context_value");
					contextBridge.postContext(name, type, bvalue);	
				}
				logToServer(name);			
			} catch (DataNotFoundException e) {
				log.error("MES_POST_CONTEXT missing properties", e);			
			}
		} 
		else if (mes.id == 102) {
			// Find launch Activity
			PackageManager pm = getApp().getPackageManager();
			Intent intent = null;
			try {
				intent = pm.getLaunchIntentForPackage("org.poseidon_project.mha");
			} catch (Exception e) {
				// May throw if the package does not exist.
			}
			
			if (intent == null) {
				log.warn("Could not get launch Activity for org.poseidon_project.mha");
				getApp().showPrompt(R.string.poctr_money_notfound, 3);
				return;
			}
			
			log.info("Launching shopping application (org.poseidon_project.mha)");
			
			// Shopping application will automatically perform remote user
			// authentication if provided with authentication_token and
			// emergency_phone_number.
			
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Demo accounts pass the literal token "demo"; real accounts pass their account token.
			if (account.isDemo()) {
				intent.putExtra("authentication_token", "demo");
			} else {
				intent.putExtra("authentication_token", account.getAccountToken());
			}
  		  // The emergency number comes from the user Asset's "phone" property, the same value
  		  // onData stores in the state registry.
  		  intent.putExtra("emergency_phone_number", userAsset.getPropertyValue("phone"));
			getApp().startActivity(intent, true, null);
			
		} 
		else if (mes.id == 104) {
			// Find launch Activity
			PackageManager pm = getApp().getPackageManager();
			Intent intent = null;
			try {
				intent = pm.getLaunchIntentForPackage("de.fraunhofer.igd.poseidon.moneyhandling");
			} catch (Exception e) {
				// May throw if the package does not exist.
			}
			
			if (intent == null) {
				log.warn("Could not get launch Activity for de.fraunhofer.igd.poseidon.moneyhandling");
				getApp().showPrompt(R.string.poctr_money_notfound, 3);
				return;
			}
			
			log.info("Launching money training application (de.fraunhofer.igd.poseidon.moneyhandling)");
			
			// Money training application will automatically perform remote user
			// authentication if provided with authentication_token
			
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			if (account.isDemo()) {
				intent.putExtra("authentication_token", "demo");
			} else {
				intent.putExtra("authentication_token", account.getAccountToken());
			}
			getApp().startActivity(intent, true, null);				
		} 
		else {
			super.onMessage(mes);
		}
	}
	
	/**
	 * Wraps the text in a tracker event with a PosLog property. The event is dropped when the
	 * gateway is null, that is before initialize() or after onExit().
	 */
	public void logToServer(String event)
	{
		if (gateway!=null) {
			TrackerEvent te = new TrackerEvent(-1,7);
			DataGroupNode props = new DataGroupNode("");
			props.setValue("PosLog", event);
            te.setProperties(props);
			gateway.addEvent(te);
		}
	}

	@Override
	public void loginFail(int statusCode) {
		// The superclass handles the failure first; this then queues a user-visible message. Code
		// 400 gets its own "need user/pass" text.
		super.loginFail(statusCode);
		LogEvent le;
		// -2 is a connection failure. 401, 402 and 403 are all reported with the wrong user/pass text.
		// Any other code is shown as a number.
		if (statusCode==-2) {
			le = new LogEvent("poseidonCtrl", 3, "IOException", R.string.tlib_session_errcon, null);
		} else if (statusCode==400) {
			le = new LogEvent("poseidonCtrl", 3, "Need user/pass", R.string.tlib_session_err400, null);
		} else if (statusCode==401 || statusCode==402 || statusCode==403) {
			le = new LogEvent("poseidonCtrl", 3, "Wrong user/pass", R.string.tlib_session_err401, null);
		} else {
			le = new LogEvent("poseidonCtrl", 3, Integer.toString(statusCode), R.string.tlib_session_errunk, null);
		}
		MesBox.addMessage(le);		
	}


	@Override
	public void logoff() {
		// After the superclass logs off, the tracker event database is wiped so the next account
		// starts empty.
		super.logoff();
		DataLayer dl = getApp().getDataLayer("TrackerDatabase");
			dl.clearDatabase();
	}

	@Override
	public void onDataValueUpdate(DataHandle data, DataNode node) {
		// Handles three kinds of nodes: "textToSpeech" (subscribed in initialize), "finditCtrl"
		// and "appPropTheme" (subscribed only while logged in).
		super.onDataValueUpdate(data, node);
		
		if (node.name.equals("textToSpeech")) {
			toggleSpeechEngine();
		} else if (node.name.equals("finditCtrl")) {
			boolean send = node.getBoolean("sendPos", true);
			int i = send? Integer.MAX_VALUE: 1;
			gateway.setEventLevel(i);
		} else if ( node.name.equals("appPropTheme") && subscr!=null ) {
			// Writes the new theme into the first Asset property named "theme" and pushes the
			// whole Asset to the server. If no such property exists, the Asset is still sent
			// unchanged. The result arrives in onUpdateOk or onUpdateError.
			log.info("Persist theme update to server");			
			String value = node.getString("appPropTheme", "");
			if (userAsset != null) {
				for ( AssetProperty p: userAsset.getProperties() ) {
					if ( p.getName().equals("theme") ) {
						p.setValue(value);
						break;
					}
				}
			}
			if(userAsset != null) {
				List<Asset> list = new ArrayList<Asset>(1);
				list.add(userAsset);
				subscr.updateData(list, this);				
			} else {
				log.error("user do not have an Asset");
			}
		}
	}

	public boolean isDemoMode() {
		// False when no account is set yet, not only for real accounts.
		return (account != null && account.isDemo());
	}

	List<Trip> parseDestinations(String json) {
		// Expects a JSON array of objects with name, lat and lon, each becoming a trip to that
		// place with id 100200 plus its index; the third entry gets 100202. A parse error stops
		// the loop, so the trips parsed so far are returned.
		List<Trip> result = new ArrayList<Trip>();
		try {
			JSONArray ja = new JSONArray(json);
			for ( int i=0; i<ja.length(); i++ ) {
				JSONObject jo = ja.getJSONObject(i);
				Place end = new Place(jo.getString("name"), jo.getDouble("lat"), jo.getDouble("lon"));
				Trip t = new Trip(100200+i, end.getName(), null, end);
				result.add(t);
			}
		} catch ( JSONException e ) {
			if ( log.isError() )
				log.error("Failed parsing destinations list");
		}
		return result;
	}

	///////////////////////////////////////////////////////////////////
	// Data layer callbacks:
	///////////////////////////////////////////////////////////////////
	
	@Override
	public void onData(DataQuery<? extends Asset> query, List<? extends Asset> data,
				LoggedEvent msg) {
		// Called for the initial query in state 4 and again for each periodic refresh after login.
		// No data sets userAsset to null, which onStatusUpdate then treats as "no asset".
		// Otherwise the first Asset is used.
		if (data == null || data.size() == 0) {
			userAsset = null;
		} else {
			// We expect only a single Asset to come back
			userAsset = data.get(0);
			if (data.size() > 1) {
				log.warn("Account has more than one Asset, first returned is used");
			}
			log.info("Got user Asset, name " + userAsset.getName());
			// Put phone properties into state registry
			String phone = userAsset.getPropertyValue("phone");
			// assetId is shown in the system form. PosLoggedIn.exit removes both assetId and
			// phone.
			DataHandle state = getStateReg();
			state.startTransaction();
			state.setData("assetId", userAsset.getId());
			if (phone != null) {
				state.setData("phone", phone);
			}
			state.commitTransaction();
			
			// The first device of the Asset is used
			AssetDevice dev = null;
			if (userAsset.getDevices() != null && userAsset.getDevices().size() > 0) {
				dev = userAsset.getDevices().get(0);
			}
			// Persistent settings are written only when the Asset has a device, all in one
			// transaction.
			if (dev != null) {
				DataHandle props = getApp().getPersistentProperties(); 
				props.startTransaction(this, null);
				// The device uuid becomes the gateway uuid, shown read-only in the config form's
				// tracking page.
				props.setData("posTrack/gateway/uuid", dev.getUuid());
					
				// Stored properties saved on server
				String theme = userAsset.getPropertyValue("theme");
				if (theme != null) {
					props.setData("appPropTheme", theme);
				}
				
				// These three flags are true only for a case-insensitive "true" and otherwise
				// false, including when missing.
				String bool = userAsset.getPropertyValue("alarmInsistent");
				if (bool != null && bool.equalsIgnoreCase("true")) {
					props.setData("calendar/alarmInsistent", true);
				} else {
					props.setData("calendar/alarmInsistent", false);
				}
				
				bool = userAsset.getPropertyValue("alarmOnStart");
				if (bool != null && bool.equalsIgnoreCase("true")) {
					props.setData("calendar/alarmOnStart", true);
				} else {
					props.setData("calendar/alarmOnStart", false);
				}
				
				bool = userAsset.getPropertyValue("mobileStreaming");
				if (bool != null && bool.equalsIgnoreCase("true")) {
					props.setData("video/mobileStreaming", true);
				} else {
					props.setData("video/mobileStreaming", false);
				}
				
				// Unlike the flags above, speech defaults to on and is off only for a
				// case-insensitive "false". This write fires the textToSpeech subscriber and so
				// toggleSpeechEngine.
				bool = userAsset.getPropertyValue("textToSpeech");
				if (bool != null && bool.equalsIgnoreCase("false")) {
					props.setData("textToSpeech", false);
				} else {
					props.setData("textToSpeech", true);
				}
				
				// posInterval is in seconds and is stored in milliseconds. For example, "30"
				// becomes 30000. A missing, non-numeric, zero or negative value falls back to 600
				// s, which is stored as 600000.
				int posInt = -1;

				String interval = userAsset.getPropertyValue("posInterval");
				if ( interval!=null ) {
					try {
						posInt = Integer.parseInt(interval);
					} catch ( NumberFormatException e ) {
						log.warn("Asset property $ not integer value", "posInterval", 0);
					}
				}
				if ( posInt<=0 ) {
					posInt = 600; //Default to every 10 min
				}
				String path = "posTrack/geoPos/int"; //in milliseconds
				props.setData(path, 1000L*posInt);
				
				// The weather messages are written even when the property is missing, so stale
				// values are replaced with null.
				String mes =  userAsset.getPropertyValue("weatherMesCold");
				props.setData("calendar/weatherMesCold", mes);
				mes =  userAsset.getPropertyValue("weatherMesHot");
				props.setData("calendar/weatherMesHot", mes);
				mes =  userAsset.getPropertyValue("weatherMesRain");
				props.setData("calendar/weatherMesRain", mes);
				mes =  userAsset.getPropertyValue("weatherMesRainCold");
				props.setData("calendar/weatherMesRainCold", mes);
				props.commitTransaction();
				
			} else if (log.isWarn()) {
				log.warn("Account Asset has no device");
			}
			
			// Parameters received during session
			if ( currentStateId==5 ) {
				String dest = userAsset.getPropertyValue("destinations");
				if ( dest!=null && !dest.equals("") ) {
					// Acute accents stand in for double quotes
					String json = dest.replace('\u00b4', '\"');
					List<Trip> trips = parseDestinations(json);
					log.info("Found # destinations for Asset", null, trips.size());
					PosTravelHandler trav = (PosTravelHandler)getApp().getModuleController("travel");
					// The travel module may be absent, in which case the parsed trips are
					// discarded.
					if ( trav!=null ) {
						trav.setDestinations(trips);
					}
				}
			}
		}
	}

	@Override
	public void onError(DataQuery<? extends Asset> query, LoggedError error) {
	}

	@Override
	public void onStatusUpdate(DataQuery<? extends Asset> query, int status) {
		// Only acts while in initAccount (4); status 2 leaves the state unchanged. A missing Asset
		// or an Asset with no devices queues a message and returns to state 1. Otherwise login
		// proceeds to state 5.
		if ( currentStateId==4 && status!=2) {
			if ( userAsset==null ) {
				log.warn("No Asset found for logged-in account");
				LogEvent le = new LogEvent("poseidonCtrl", 3, "No asset", R.string.poctr_session_noasset, null);
				MesBox.addMessage(le);
				// Reset log-in
				setState(1);
				
			} else if ( userAsset.getDevices()==null || userAsset.getDevices().size()==0 ) {
				log.warn("Account Asset has no Device");
				LogEvent le = new LogEvent("poseidonCtrl", 3, "No device", R.string.poctr_session_nodevice, null);
				MesBox.addMessage(le);
				// Reset log-in
				setState(1);
				
			} else {
				setState(5);
			}
		}
	}

	@Override
	public void onUpdateOk(LoggedEvent msg) {
		// Result of subscr.updateData from the theme branch of onDataValueUpdate.
		log.info("Asset property update persisted to server");
	}

	@Override
	public void onUpdateError(LoggedError error) {
		log.warn("Persisting asset property update to server failed");
		// The server error code is shown as the message text, with resource id 0.
		MesBox.addMessage(new LogEvent("poseidonCtrl", 3, Integer.toString(error.getCode()), 0, null));
	}
	
	
	@Override
	public void onError(LoggedError error) {
		// The superclass handles the error first; the code is then queued as a user message.
		super.onError(error);
		MesBox.addMessage(new LogEvent("poseidonCtrl", 3, Integer.toString(error.getCode()), 0, null));
	}
	
	/////////////////////////////////////////////////////////////////
	// Forms
	/////////////////////////////////////////////////////////////////
	
	private void createConfigForm() {
		// Builds the form shown by the "config" module. The session page uses absolute paths; the
		// tracking and mock pages pass a base path, and their items use relative paths. Save,
		// cancel and reset send config messages 1, 2 and 3.
		ConfigurationController cc = (ConfigurationController)getApp().getModuleController("config");
		
		FormRoot root = new FormRoot("conf", R.string.tlib_conf_name);
		root.setOrganisation(2);
		
		FormPage page = new FormPage(R.string.poctr_status_title, R.mipmap.ic_launcher, null);
		FormInput input = new FormInput(R.string.tlib_session_url, "/finditCtrl/url");
		page.addItem(input);
		FormInput input1 = new FormInput(R.string.tlib_session_username, "/finditCtrl/user");
		// The user name can be viewed but not edited here.
		input1.setReadOnly(true);
		page.addItem(input1);
		page.addItem(new FormToggle(R.string.tlib_session_persist, "/finditCtrl/remember"));
		page.addItem(new FormToggle(R.string.poctr_conf_boot, "/appPropBoot"));
		root.addItem(page);

		// All tracking values are read-only, because onData sets them from the server Asset, such
		// as geoPos/int and gateway/uuid.
		page = new FormPage(R.string.trctr_tracking, R.drawable.tracker_con, "/posTrack");
		FormInput input2 = new FormInput(R.string.trpos_config_interval, "geoPos/int", 15);
		input2.setReadOnly(true);
		page.addItem(input2);
		FormInput input3 = new FormInput(R.string.trpos_config_accuracy, "geoPos/wantAcc", 2);
		input3.setReadOnly(true);
		page.addItem(input3);
		FormInput input4 = new FormInput(R.string.trpos_config_timeout, "geoPos/timeout", 15);
		input4.setReadOnly(true);
		page.addItem(input4);
		FormInput input5 = new FormInput(R.string.trcom_config_url, "com/url");
		input5.setReadOnly(true);
		page.addItem(input5);
		FormInput input6 =  new FormInput(R.string.trcom_config_uuid, "gateway/uuid");
		input6.setReadOnly(true);
		page.addItem(input6);
		root.addItem(page);

		page = new FormPage(R.string.poctr_conf_mock, R.drawable.tracker_pos, "/posTrack/mock");
		// The "mock" toggle writes posTrack/mock/mock, which mockListener watches to swap position
		// providers.
		page.addItem(new FormToggle(R.string.trctr_config_mocktoggle, "mock"));
		page.addItem(new FormInput(R.string.trctr_config_mockspeed, "mockspeed"));
		page.addItem(new FormInput(R.string.trmoc_config_mockdev, "devChance"));
		root.addItem(page);

		root.addItem(new FormToggle(R.string.poctr_conf_3dmap, "/map/3dmap"));
		root.addItem(new FormAction(R.string.tlib_conf_save, new DataMessage("config", 1)));
		root.addItem(new FormAction(R.string.tlib_conf_cancel, new DataMessage("config", 2)));
		root.addItem(new FormAction(R.string.tlib_conf_freset, new DataMessage("config", 3)));

		cc.setFormDef(root);
	}
	
	private void createSystemForm() {
		// The config form is built first so the "Show settings" action below has a form to open.
		createConfigForm();

		FormRoot root = new FormRoot("posSystemView", R.string.poctr_system_heading);
		root.setOrganisation(2);

		FormPage fp = new FormPage(R.string.poctr_system_status, R.drawable.system_status, null);
		fp.setInfo(R.string.trctr_stat_info);
		// Status icons in order: off, red, yellow, green. Each table's setIconPath picks one from
		// its status node.
		int[] icons = new int[]{R.drawable.led_off, R.drawable.led_red, R.drawable.led_yellow, R.drawable.led_green};
		
		// The top table shows this controller's own status, state name and assetId, plus the
		// tracker's confStatus.
		FormTable ft = new FormTable(R.string.poctr_status_title, ":", 5);
		ft.setIconPath("poseidonCtrl/status", icons, 37);
		ft.addRow(R.string.poctr_status_version, "appid/versionStr");
		ft.addRow(R.string.poctr_status_state, "poseidonCtrl/stateName");
		ft.addRow(R.string.poctr_status_assetid, "poseidonCtrl/assetId");
		ft.addRow(R.string.poctr_status_deviceid, "posTrack/confStatus", 37);
		ft.addRow(R.string.poctr_status_flags, "poseidonCtrl/status", 37);
		fp.addItem(ft);
		
		FormTable ft1 = new FormTable(R.string.poctr_menu_calendar, "/calendar", 2);
		ft1.setIconPath("status", icons, 37);
		ft1.addRow(R.string.poctr_status_state, "stateName");
		ft1.addRow(R.string.poctr_status_flags, "status", 37);
		fp.addItem(ft1);
		
		FormTable ft2 = new FormTable(R.string.poctr_files_title, "/poseidonCtrl/file", 5);
		ft2.setIconPath("status", icons, 37);
		ft2.addRow(R.string.poctr_status_flags, "status", 37);
		ft2.addRow(R.string.poctr_files_synced, "synced");
		ft2.addRow(R.string.poctr_files_waiting, "waiting");
		ft2.addRow(R.string.poctr_files_error, "error");
		ft2.addRow(R.string.poctr_files_errcode, "errCode");
		fp.addItem(ft2);
		
		FormTable ft3 = new FormTable(R.string.poctr_travel_title, "/travel", 7);
		ft3.setIconPath("status", icons, 37);
		ft3.addRow(R.string.poctr_status_state, "stateName");
		ft3.addRow(R.string.poctr_status_flags, "status", 37);
		ft3.addRow(R.string.poctr_files_synced, "synced");
		ft3.addRow(R.string.poctr_files_waiting, "waiting");
		ft3.addRow(R.string.poctr_files_error, "error");
		ft3.addRow(R.string.poctr_travel_parserr, "parseErr");
		ft3.addRow(R.string.poctr_files_errcode, "errCode");
		fp.addItem(ft3);
		
		FormTable ft4 = new FormTable(R.string.trpos_config_provider, "/geoPos", 9);
		ft4.setIconPath("status", icons, 37);
		ft4.addRow(R.string.trpos_stat_gpsflags, "stateGps", 37);
		ft4.addRow(R.string.trpos_stat_netflags, "stateNet", 37);
		ft4.addRow(R.string.trpos_stat_status, "status", 37);
		ft4.addRow(R.string.trpos_stat_time, "time", 39);
		ft4.addRow(R.string.trpos_stat_acc, "acc", 2);
		ft4.addRow(R.string.trpos_stat_sat, "sats");
		ft4.addRow(R.string.trpos_stat_fit, "fit");
		ft4.addRow(R.string.trpos_stat_int, "interval", 16);
		ft4.addRow(R.string.trpos_stat_age, "age", 16);
		fp.addItem(ft4);
		
		FormTable ft5 = new FormTable(R.string.tracker_com, "/posTrack/com", 8);
		ft5.setIconPath("status", icons, 37);
		ft5.addRow(R.string.trcom_stat_status, "status", 37);
		ft5.addRow(R.string.trcom_stat_state, "stateName");
		ft5.addRow(R.string.trcom_stat_network, "network");
		ft5.addRow(R.string.trcom_stat_sent, "sentCount");
		ft5.addRow(R.string.trcom_stat_errcount, "errCount");
		ft5.addRow(R.string.trcom_stat_trytime, "tryTime", 39);
		ft5.addRow(R.string.trcom_stat_errtime, "errTime", 39);
		ft5.addRow(R.string.trcom_stat_errstate, "error");
		fp.addItem(ft5);

		FormTable ft6 = new FormTable(R.string.trnav_name, "/navigation", 6);
		ft6.setIconPath("status", icons, 37);
		ft6.addRow(R.string.poctr_status_flags, "status", 37);
		ft6.addRow(R.string.ponav_stat_leg, "leg");
		ft6.addRow(R.string.ponav_stat_step, "step");
		ft6.addRow(R.string.ponav_stat_progress, "pathProgress");
		ft6.addRow(R.string.ponav_stat_legLeft, "distToLegEnd");
		ft6.addRow(R.string.ponav_stat_deviation, "devSpace");
		fp.addItem(ft6);
		
		FormTable ft7 = new FormTable(R.string.poctr_context_title, "/context", 9);
		ft7.setIconPath("status", icons, 37);
		ft7.addRow(R.string.poctr_status_flags, "status", 37);
		ft7.addRow(R.string.poctr_context_weather, "weather/context_value");
		ft7.addRow(R.string.poctr_context_weathert, "weather/context_time", 39);
		ft7.addRow(R.string.poctr_context_inout, "indoorOutdoor/context_value");
		ft7.addRow(R.string.poctr_context_inoutt, "indoorOutdoor/context_time", 39);
		ft7.addRow(R.string.poctr_context_navass, "navassistance/context_value");
		ft7.addRow(R.string.poctr_context_navasst, "navassistance/context_time", 39);
		ft7.addRow(R.string.poctr_context_standstill, "standstill/context_value");
		ft7.addRow(R.string.poctr_context_standstillt, "standstill/context_time", 39);
		fp.addItem(ft7);
		
		root.addItem(fp);

		FormPage fp1 = new FormPage(R.string.poctr_system_rawstate, R.drawable.system_raw, null);
		FormRawData raw = new FormRawData(0, ":", true); // Populates root path
		raw.setColors(new int[]{0xffe7e7f6, 0xff93dbdb, 0xffffb66c}, 
					  new int[]{0xff000000, 0xff000000, 0xff000000});
		fp1.addItem(raw);
		root.addItem(fp1);

		// Show settings
		DataMessage mes = new DataMessage("config", 5);
		FormAction fa = new FormAction(R.string.tlib_settings, mes);
		root.addItem(fa);
		
		// Clear tracking database
		mes = new DataMessage("poseidonCtrl", 101);
		fa = new FormAction(R.string.poctr_system_cleartracking, mes);
		root.addItem(fa);
		
		// Log off
		mes = new DataMessage("poseidonCtrl", 1);
		fa = new FormAction(R.string.poctr_menu_logoff, mes);
		root.addItem(fa);
		
		// Exit
		mes = new DataMessage("poseidonCtrl", 100);

		fa = new FormAction(R.string.poctr_menu_exit, mes);
		root.addItem(fa);
		
		// Installs the form on the state manager with this controller as listener, which is why
		// onFormAction, onFormClosed and onPageChanged are implemented here.
		FormModel state = getApp().getStateManager();
		state.setForm(root, this);
	}
	
	
	@Override
	public void onPageChanged(String formId, boolean back) {
	}
	@Override
	public void onFormClosed(String formId) {
		// Closing the form also removes its view, which in turn triggers onViewRemoved.
		getUI().removeView("posSystemView");
	}
	@Override
	public void onFormAction(String formId, DataMessage message) {
		// Dispatch goes by message id alone, not by target; any id not handled here is sent on
		// through the app.
		int id = message.id;
		if ( id == 1 ) {
			onMessage(message);
		} else if ( id == 100 ) {
			getApp().exitApp();
		} else if ( id == 101 ) {
			DataManager database = (DataManager)getApp().getDataLayer("TrackerDatabase");
			if (database != null) {
				// The tracking database is cleared only in state 1. In any other state the user is
				// told to log out first.
				if (currentStateId == 1) {
					database.clearDatabase();
				} else {
					getApp().showPrompt(new MessageDef("Log out to clear database"));
				}
			}
		} else {
			// Forward remaining messages
			getApp().sendMessage(message);
		}
	}

	///////////////////////////////////////////////////////////
	// State definitions
	///////////////////////////////////////////////////////////
	
	class PosWaitState extends State implements DataHandle.DataUpdateSubscriber {
		
		/**
		 * State 6, "waitNet". It listens to /network only while active and moves to state 3 as
		 * soon as network/current turns positive.
		 */
		public PosWaitState(FinditEstablish parent) {
			super(6, "waitNet", 0, parent);
		}

		@Override
		public void  enter(State oldState) {
			getStateReg().addDataSubscriber("/network", this);
		}

		@Override
		public void onDataValueUpdate(DataHandle data, DataNode node) {
			int net = node.getInt("current", 0);
			if ( net>0 ) {
				setState(3);
			}
		}
		
		@Override
		public void exit(State newState) {
			// Removes the subscription added in enter, so network changes after leaving this state
			// cause no further transitions.
			getStateReg().removeDataSubscriber(this);
		}
	}

	/**
	 * Adds one step before the inherited logging-in behaviour.
	 */
	class PosLoggingIn extends FinditSystem.FinditLoggingIn {
		public PosLoggingIn(FinditEstablish parent) {
			super(parent);
		}
		@Override
		public void enter(State oldState) {
			// Demo mode into cold gateway
			boolean demo = account.isDemo();
			// Writes persistNotrack as 0 for demo and 1 otherwise, before super.enter starts the
			// login, so the gateway setting is in place first.
			int cold = demo? 0:1;
			String path = "posTrack/gateway/persistNotrack";
			DataHandle config = getApp().getPersistentProperties();
			config.startTransaction();
			config.setData(path, cold);
			config.commitTransaction();
			
			super.enter(oldState);
		}
		@Override
		public void exit(State newState) {
			super.exit(newState);
		}
	}
	
	/**
	 * State 4, "initAccount". enter starts a one-off Asset query (limit 3, interval 0) whose
	 * replies arrive in onData and then onStatusUpdate, which chooses the next state.
	 */
	class PosInitAccount extends State {
		public PosInitAccount(FinditEstablish parent) {
			super(4, "initAccount", 0, parent);
		}

		@Override
		public void enter(State oldState) {
			if ( waitView!=null )
				waitView.setStatusMessage(R.string.poctr_status_init);
			// Cleared first, so a reply with no data leaves it null and onStatusUpdate reports "no
			// asset".
			userAsset = null;
			DomainObjectManager data = (DomainObjectManager)getApp().
					getDataLayer("DomainObjectManager");
			query = new FinditDataQuery<Asset>(data, "Asset");
			query.setLimit(3);
			ForegroundSubscription<Asset> sub = new ForegroundSubscription<Asset>
				(query, PoseidonController.this, 0L, 1, false);
			data.startSubscription(sub);
		}
		
		@Override
		public void exit(State newState) {
			// The query is cancelled whether login moves on or falls back.
			DomainObjectManager data = (DomainObjectManager)getDataLayer();
			data.cancelSubscription(query);
			query = null;
			// Leaving to a lower state id or to none, such as state 1 after a failed Asset check,
			// counts as an aborted login. All subscriptions are then cancelled and the account is
			// detached. Moving on to state 5 keeps the data.
			if ( newState==null || newState.getId()<super.getId() ) {
				userAsset = null;
				DomainObjectManager domData = (DomainObjectManager)getApp().
						getDataLayer("DomainObjectManager");
				domData.cancelAllSubscriptions();
				// If the log-in was aborted, clean up the data gathered from the
				// server about this account. Wipe data for demo user. For real
				// user just remove the account.
				if ( account.isDemo() ) {
					domData.clearDatabase();
				}
				domData.setAccount(null);
			}
		}
	}
	
	/**
	 * Depends on onData having set userAsset during initAccount. enter reads its id for the
	 * periodic subscription without a null check.
	 */
	class PosLoggedIn extends FinditLoggedIn {
		
		@Override
		public void enter(State oldState) {
			super.enter(oldState);
			// Position events start flowing only once logged in.
			gateway.activateSubscriber("geoPos");
			
			// The file sync writes its status under the "file" node reset in the constructor,
			// which the system form's file table displays.
			fileManager = new PosFileSync(getApp(), Flog.getLogger("poseidonCtrl.file"), "media", getStateReg().getDataHandle("file"));
			String url = getApp().getPersistentProperties().getString("finditCtrl/fileServer", "");
			if (account.isDemo()) {
				// Demo mode => no token
				fileManager.start("", null); 
			} else {
				fileManager.start(url, account.getAccountToken());
			}
			logToServer("LoggedIn");
			// Starts with the non-navigation menu; navListener switches it when navigation starts.
			createMainMenu(false);  // view mode

			// Theme changes are pushed to the server only while logged in; exit removes this
			// subscriber.
			getApp().getPersistentProperties().addDataSubscriber("appPropTheme", PoseidonController.this);
			getApp().setBackgroundStatus(null, R.mipmap.ic_launcher);
			getApp().setBackgroundMode(2, null);
			

			contextBridge.registerUser(faccount.getUsername());
			
			// The status view is placed at the top of both the main and navigation containers
			// before the main menu is requested.
			getUI().requestViewAux("posStatusView", "main", "top");
			getUI().requestViewAux("posStatusView", "navigation", "top");
			getUI().requestViewMain("mainmenu", "main", 1, null);
			
			DomainObjectManager data = (DomainObjectManager)getApp().getDataLayer("DomainObjectManager");
			// Re-queries only the user's own Asset every 60000 ms, so server-side property changes
			// reach onData and, in state 5, update settings and destinations.
			query = new FinditDataQuery<Asset>(data, "Asset");
			try {
				query.addCondition("Id", BasicDataQuery.Operator.Equals, Long.toString(userAsset.getId()));
				subscr = new ForegroundSubscription<Asset>
							(query, PoseidonController.this, 60000L, 1, false);
				data.startSubscription(subscr);
			} catch (DataDefException e) {
				log.error("Error creating Asset query", e);
			}
		
		}
		
		@Override
		public void exit(State newState) {
			// Logged before super.exit and before subscribers are deactivated, while the gateway
			// is still running.
			logToServer("LoggedOut");
			super.exit(newState);
			fileManager.stop(false);
			fileManager = null;
			gateway.deactivateAllSubscribers();
			getApp().getPersistentProperties().removeDataSubscriber("appPropTheme", PoseidonController.this);
			
			query = null;
			subscr = null;
			userAsset = null;
			// Removes the registry values that onData wrote, so the system form no longer shows
			// the old asset.
			DataHandle state = getStateReg();
			state.startTransaction();
			state.removeData("assetId");
			state.removeData("phone");
			state.commitTransaction();
			getApp().setBackgroundMode(0, null);
		}		
	}

}
