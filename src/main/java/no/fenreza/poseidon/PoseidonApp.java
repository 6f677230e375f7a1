/*
 * Configures the application on top of FenrezaApp: it registers a time unit, declares the modules,
 * the tracking and location preference tree and the state-model groups, sets up themes and
 * layouts, and installs PosPromptStrategy for prompts. At start it wires the error channel, the
 * tracker database and the network and battery state providers before creating the config, main
 * menu and poseidonCtrl modules. The subscr field ties the network provider's activation in
 * onStart to its deactivation in onExit.
 */
package no.fenreza.poseidon;

import android.content.pm.ActivityInfo;

import java.util.List;

import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.system.FenrezaService;
import no.fenreza.android.app.view.LayoutDef;
import no.fenreza.android.app.view.ViewDef;
import no.fenreza.android.app.view.ViewManagerImpl;
import no.fenreza.android.data.mesbox.MesBox;
import no.fenreza.android.data.monitors.BatteryStateProvider;
import no.fenreza.android.data.monitors.NetworkStateProvider;
import no.fenreza.android.formgen.units.DataUnitManager;
import no.fenreza.android.formgen.units.TimeHmsUnit;
import no.fenreza.android.modules.conf.ConfigurationController;
import no.fenreza.android.modules.menu.MenuController;
import no.fenreza.android.modules.menu.MenuItemConfig;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataModel;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.MetaGroupNode;
import no.fenreza.lib.dm.MetaItemNode;
import no.fenreza.lib.dm.MetaNumberNode;
import no.fenreza.poseidon.calendar.PosCalendar;
import no.fenreza.poseidon.control.PoseidonController;
import no.fenreza.poseidon.feedback.FeedbackHandler;
import no.fenreza.poseidon.map.PosMapController;
import no.fenreza.poseidon.menu.PosMenuController;
import no.fenreza.poseidon.menu.PosMenuView;
import no.fenreza.poseidon.travel.PosTravelHandler;
import no.fenreza.poseidon.travel.nav.PosNavController;
import no.fenreza.poseidon.video.PosVideoController;
import no.fenreza.tracker.Gateway;
import no.fenreza.tracker.db.TrackerDatabase;

/**
 * PoseidonApp extends FenrezaApp, defining specific behavior
 * and modules for the Poseidon App.
 */
public class PoseidonApp extends FenrezaApp {

    /**
     * No-op subscriber whose only role is to serve as the handle for activating the "network"
     * provider; onExit must pass this same instance to deactivate it.
     */
    private DataHandle.DataUpdateSubscriber subscr = new DataHandle.DataUpdateSubscriber() {
        @Override public void onDataValueUpdate(DataHandle data, DataNode node) {}
    };

    /**
     * Add data units used in application
     */
    @Override
    protected void initDataUnits() {
        super.initDataUnits();
        String hrs = getString(R.string.fglib_unit_hour);
        String min = getString(R.string.fglib_unit_min);
        String sec = getString(R.string.fglib_unit_sec);
        // Registers a combined hours/minutes/seconds unit under unit id 15, built from the
        // localized unit labels read just above.
        DataUnitManager.setUnit(15, new TimeHmsUnit(hrs,min,sec));
    }

    /**
     * Define main service class for the application.
     */
    @Override
    protected Class<? extends FenrezaService> defineService() {
        // The plain FenrezaService is used, with no app-specific subclass.
        return FenrezaService.class;
    }

    /**
     * Define all modules for this application.
     */
    @Override
    protected void defineModules(List<ModuleDef> modules) {
        ModuleDef mod;

        // Configuration manager: mandatory
        mod = ConfigurationController.defineModule();
        modules.add(mod);

        // Main menu module
        mod = new ModuleDef("mainmenuModule", PosMenuController.class);
        // The main menu module is built inline with a single view that uses the menu_mainview
        // layout.
        mod.addView(new ViewDef("mainmenu", PosMenuView.class,R.layout.menu_mainview));
        mod.setLoggerName("fenrezaApp.mainmenu");
        modules.add(mod);

        // Map module
        mod = PosMapController.defineModule();
        mod.setLoggerName("travel.map");
        modules.add(mod);

        // Navigation module
        mod = PosNavController.defineModule();
        mod.setLoggerName("travel.nav");
        modules.add(mod);

        // Travel data layer
        mod = PosTravelHandler.defineModule();
        modules.add(mod);

        // Feedback after a trip
        modules.add(FeedbackHandler.defineModule());

        // Calendar module
        mod = PosCalendar.defineModule();
        mod.setLoggerName("CalendarDataLayer");
        modules.add(mod);

        // Video module
        mod = PosVideoController.defineModule();
        modules.add(mod);

        // Main application module
        mod = PoseidonController.defineModule();
        modules.add(mod);

        // Preference meta nodes: non-standard
        MetaGroupNode posTrackGroup = new MetaGroupNode("posTrack");
        Gateway.defineConfigMeta(posTrackGroup);
        // Assumes Gateway.defineConfigMeta has created a "com" group node; otherwise the cast or
        // the putNode call fails.
        MetaGroupNode comGroup = (MetaGroupNode) posTrackGroup.getNode("com");
        comGroup.putNode(new MetaItemNode("url","http://observations.example:9160/observation/"));

        // Node for location provider configuration
        MetaGroupNode geoPosGroup = new MetaGroupNode("geoPos");
        geoPosGroup.putNode( new MetaItemNode("on",true) );
        // Minimum distance and minimum accuracy share the range 0 to 10000 and both default to 0.
        MetaNumberNode minDistNode = new MetaNumberNode("minDist",0,2);
        minDistNode.setRange(0.0,10000.0);
        geoPosGroup.putNode( minDistNode );
        MetaNumberNode minAccNode = new MetaNumberNode("minAcc",0,2);
        minAccNode.setRange(0.0,10000.0);
        geoPosGroup.putNode( minAccNode );
        // The default interval is 600000 ms (10 minutes), bounded from 1000 ms to 3600000 ms, that
        // is, 1 second to 1 hour.
        MetaNumberNode intNode = new MetaNumberNode("int",600000L,16);
        intNode.setRange(1000.0, 3600*1000.0);
        geoPosGroup.putNode( intNode );
        geoPosGroup.putNode( new MetaItemNode("prov",0) );
        // Wanted accuracy defaults to 50 and is allowed from 1 to 10000.
        MetaNumberNode wantAccNode = new MetaNumberNode("wantAcc",50f,2);
        wantAccNode.setRange(1.0,10000.0);
        geoPosGroup.putNode( wantAccNode );
        geoPosGroup.putNode( new MetaItemNode("timeout",120,15) );
        geoPosGroup.putNode( new MetaItemNode("timeAcc",1) );
        posTrackGroup.putNode(geoPosGroup);

        // Mock location settings, also nested under posTrack; mockspeed defaults to 3 within 1 to
        // 100, and devChance defaults to 2 within 0 to 100.
        MetaGroupNode mockGroup = new MetaGroupNode("mock");
        mockGroup.putNode( new MetaItemNode("mock",true) );
        mockGroup.putNode( new MetaNumberNode("mockspeed",3f,1.0,100.0) );
        mockGroup.putNode( new MetaItemNode("startLoc","59.827869240472#10.434889159092") );
        mockGroup.putNode( new MetaItemNode("accMean",4f) );
        mockGroup.putNode( new MetaNumberNode("devChance",2,0.0,100.0) );
        posTrackGroup.putNode(mockGroup);

        // Registers the whole posTrack tree, including geoPos and mock, with the property manager
        // in one call, so every child node is added before this line.
        getPropertyManager().addMetaNode(null,posTrackGroup);

        // Start the app when the device starts (read by FenrezaApp.onIntent); off by default.
        getPropertyManager().addMetaNode(null,new MetaItemNode("appPropBoot",false));
    }

    /**
     * Defines the top-level meta groups of the state data model.
     */
    @Override
    protected void defineStateMeta(DataModel stateManager) {

        // Add meta group node for tracking
        MetaGroupNode trackGroup = new MetaGroupNode("posTrack");
        // Declares empty posTrack and context groups at the top of the state model; no child meta
        // nodes are defined here.
        stateManager.addMetaNode(null,trackGroup);

        // Add meta group node for device context
        MetaGroupNode contextGroup = new MetaGroupNode("context");
        stateManager.addMetaNode(null,contextGroup);
    }

    /**
     * Configure the GUI: orientation, themes and layouts.
     */
    @Override
    protected ViewManagerImpl defineGui() {
        // Portrait-only GUI hosted in PoseidonAct, starting with PoseidonTheme; the "pos" and "hc"
        // keys map to PoseidonTheme and PoseidonHC.
        ViewManagerImpl vmi = new ViewManagerImpl(this,PoseidonAct.class);
        vmi.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        vmi.setInitialTheme(R.style.PoseidonTheme);
        vmi.addThemeMapping("pos",R.style.PoseidonTheme);
        vmi.addThemeMapping("hc",R.style.PoseidonHC);
        LayoutDef full = new LayoutDef("fullscreen", R.layout.layout_fullscreen, R.id.mainframe);
        vmi.addLayout(full,false);
        LayoutDef main = new LayoutDef("main", R.layout.layout_main, R.id.mainframe);
        main.addAuxFrame("top",R.id.top);
        main.addAuxFrame("bottom",R.id.bottom);
        vmi.addLayout(main,false);
        // The navigation layout reuses the same layout resource and frames as "main" but is
        // registered under its own name.
        LayoutDef nav = new LayoutDef("navigation", R.layout.layout_main, R.id.mainframe);
        nav.addAuxFrame("top",R.id.top);
        nav.addAuxFrame("bottom",R.id.bottom);
        vmi.addLayout(nav,false);
        return vmi;
    }

    @Override
    protected PromptStrategy definePromptStrategy() {
        // Prompts are routed through PosPromptStrategy, which picks dialog timeouts, sounds and
        // notifications by priority.
        return new PosPromptStrategy(this);
    }

    /**
     * Initiate all modules
     */
    @Override
    protected void onStart(DataGroupNode appId) {

        // Log-channel is created and ready before modules
        MesBox.addChannel(new PosErrorChannel(this));

        // Initiate all data providers and other services
        TrackerDatabase tdb = new TrackerDatabase(this);
        // The tracker database is added as a data layer before any module is created, so it is
        // already registered when modules start.
        addDataLayer(tdb);

        DataModel stateMan = getStateManager();

        stateMan.addDataProvider(new NetworkStateProvider(this),null);
        // Only the network provider is activated here; the battery provider is added but not
        // activated by this class.
        stateMan.activateProvider(subscr,"network",null);
        stateMan.addDataProvider(new BatteryStateProvider(this),null);

        // Invoke required modules: Configuration
        createModule("config");

        // The main menu
        MenuController mc = (MenuController) createModule("mainmenuModule");
        // The cast relies on the mainmenuModule controller being a MenuController; its items use
        // the menu_mainitem layout.
        MenuItemConfig itemConf = new MenuItemConfig(R.layout.menu_mainitem);
        mc.setItemConfig(itemConf);

        // The main Poseidon module
        createModule("poseidonCtrl");
    }

    /**
     * Deactivates the network state provider on exit.
     */
    @Override
    protected void onExit() {
        // Uses the same subscr instance that activated the provider in onStart.
        getStateManager().deactivateProvider(subscr,"network");
    }
}
