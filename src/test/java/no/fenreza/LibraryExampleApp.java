/*
 * Test application that builds a FenrezaApp from library modules. defineModules registers a
 * configuration module plus contacts, calendar and tracker-control modules with their views and
 * settings, and defineGui gives a single fullscreen layout over PoseidonAct. onStart adds the
 * tracker database and creates the modules with ids config and tcontrol. The contacts and calendar
 * modules are created only when login is called, which hands both of them one shared session
 * config.
 */
package no.fenreza;

import java.util.List;

import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.ConfPromptStrategy;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.system.FenrezaService;
import no.fenreza.android.app.view.FormViewController;
import no.fenreza.android.app.view.LayoutDef;
import no.fenreza.android.app.view.ViewDef;
import no.fenreza.android.app.view.ViewManagerImpl;
import no.fenreza.android.modules.conf.ConfigurationController;
import no.fenreza.android.modules.session.SessionConfig;
import no.fenreza.android.modules.session.SessionModule;
import no.fenreza.caneo.calendar.CalendarController;
import no.fenreza.caneo.calendar.views.DateTimeView;
import no.fenreza.caneo.calendar.views.TodayView;
import no.fenreza.caneo.contact.ContactController;
import no.fenreza.caneo.contact.views.ContactListView;
import no.fenreza.caneo.contact.views.SingleContactView;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataModel;
import no.fenreza.lib.dm.MetaGroupNode;
import no.fenreza.lib.dm.MetaItemNode;
import no.fenreza.poseidon.PoseidonAct;
import no.fenreza.poseidon.R;
import no.fenreza.tracker.Gateway;
import no.fenreza.tracker.control.ControlView;
import no.fenreza.tracker.control.TrackerController;
import no.fenreza.tracker.db.TrackerDatabase;

/**
 * Example app registering library modules that PoseidonApp leaves out, as PoseidonApp does for its
 * own: caneo contacts (ContactsView, MainContactView), caneo calendar (Cal_TodayView,
 * Cal_DateTimeView) and tracker control (trackCtrlView, trackDebugView). LibraryModulesTest runs it.
 */
public class LibraryExampleApp extends FenrezaApp {

	@Override
	protected void defineModules(List<ModuleDef> modules) {
		modules.add(ConfigurationController.defineModule());

		ModuleDef mod = new ModuleDef("contacts", ContactController.class);
		mod.addView(new ViewDef("ContactsView", ContactListView.class, R.layout.ccon_contactlist_view));
		mod.addView(new ViewDef("MainContactView", SingleContactView.class, R.layout.ccon_maincontact_view));
		// Contact settings live under category "contact": mainconstr starts empty and bdelayms at
		// 1000. LibraryModulesTest writes contact/mainconstr to choose the main contact by phone
		// number.
		mod.setConfCategory("contact");
		mod.addConfItem(new MetaItemNode("mainconstr", ""));
		mod.addConfItem(new MetaItemNode("bdelayms", 1000));
		modules.add(mod);

		mod = new ModuleDef("calendar", CalendarController.class);
		mod.addView(new ViewDef("Cal_TodayView", TodayView.class, R.layout.ccal_today_view));
		mod.addView(new ViewDef("Cal_DateTimeView", DateTimeView.class, R.layout.ccal_datetime_view));
		modules.add(mod);

		// The debug form reads "tcontrol/..." state, so the tracker module takes that id.
		mod = new ModuleDef("tcontrol", TrackerController.class);
		mod.addView(new ViewDef("trackCtrlView", ControlView.class, R.layout.trctr_control_view));
		// The debug view has no controller class of its own; it is served by FormViewController
		// with the configuration layout.
		mod.addView(new ViewDef("trackDebugView", null, FormViewController.class, R.layout.conf_config_view, true));
		modules.add(mod);

		// Tracker settings: gateway and com, then what its subscribers read (power/powercon, power/lowbat, geoPos)
		MetaGroupNode track = Gateway.defineConfigMeta(new MetaGroupNode("ttrack"));
		MetaGroupNode power = new MetaGroupNode("power");
		power.putNode(new MetaItemNode("powercon", true));
		power.putNode(new MetaItemNode("lowbat", true));
		track.putNode(power);
		MetaGroupNode geoPos = new MetaGroupNode("geoPos");
		geoPos.putNode(new MetaItemNode("on", true));
		// Network positions only: the host's LocationManager refuses the GpsStatus listener.
		geoPos.putNode(new MetaItemNode("prov", 4));
		track.putNode(geoPos);
		// A null parent places the group at the root of the persistent properties, so its paths
		// begin with "ttrack/".
		getPropertyManager().addMetaNode(null, track);
	}

	@Override
	protected void defineStateMeta(DataModel stateManager) {
		// The state model gets only an empty ttrack group; the tracker settings defined above go
		// to the property manager instead.
		stateManager.addMetaNode(null, new MetaGroupNode("ttrack"));
	}

	@Override
	protected ViewManagerImpl defineGui() {
		ViewManagerImpl vmi = new ViewManagerImpl(this, PoseidonAct.class);
		vmi.setInitialTheme(R.style.PoseidonTheme);
		// One fullscreen layout, whose content frame is R.id.mainframe.
		vmi.addLayout(new LayoutDef("fullscreen", R.layout.layout_fullscreen, R.id.mainframe), false);
		return vmi;
	}

	@Override
	protected Class<? extends FenrezaService> defineService() {
		return FenrezaService.class;
	}

	@Override
	protected PromptStrategy definePromptStrategy() {
		return new ConfPromptStrategy(this);
	}

	@Override
	protected void onStart(DataGroupNode appId) {
		// The tracker database is added before any module is created.
		addDataLayer(new TrackerDatabase(this));
		createModule("config");
		// Only config and tcontrol start with the app; contacts and calendar wait for login.
		createModule("tcontrol");
	}

	/** Starts a session (demo or device data) in the session modules, as a session controller does at login. */
	public void login(final boolean demo) {
		// The session has no account token and no session settings; only isDemo varies, and in the
		// tests it chooses between the demo contacts and the device's contacts.
		SessionConfig sc = new SessionConfig() {
			public boolean isDemo() { return demo; }
			public String getAccountToken() { return null; }
			public DataGroupNode getSessionConfig() { return null; }
		};
		((SessionModule) createModule("contacts")).onLogin(sc);
		((SessionModule) createModule("calendar")).onLogin(sc);
	}
}
