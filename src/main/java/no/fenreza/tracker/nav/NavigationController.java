/*
 * Runs navigation along a route: it holds the route progress, creates a walking or transit
 * strategy for the current leg, and passes it positions from the "geoPos" provider. Strategies
 * report back to this controller as their NavigationListener. It writes each report into the state
 * registry and forwards it to the listeners registered under view ids. A route must be set before
 * startNavigation. When a step update arrives for a different leg, the strategy is replaced by one
 * for that leg, and the old one is passed in so its indices and deviation levels carry over.
 */
package no.fenreza.tracker.nav;

import java.util.HashMap;
import java.util.Map;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.tracker.TrackerPos;
import no.fenreza.tracker.route.Leg;
import no.fenreza.tracker.route.Route;

public class NavigationController extends ModuleController implements NavigationListener {

	protected RouteState routeState;
	protected NavigationStrategy navStrat;
	protected int stratLeg;
	protected String instruction = "", deviationMsg = null;
	
	/**
	 * Builds a TrackerPos from the "lat", "lon", "time" and "acc" values, using 0 for any that are
	 * missing, and hands it to the strategy. Updates that arrive while no strategy exists are
	 * dropped.
	 */
	protected DataHandle.DataUpdateSubscriber posSubscriber = new DataHandle.DataUpdateSubscriber() {
		@Override
		public void onDataValueUpdate(DataHandle data, DataNode node) {
			if (navStrat != null) {
				TrackerPos pos = new TrackerPos();
				pos.setLatitude(node.getDouble("lat", 0d));
				pos.setLongitude(node.getDouble("lon", 0d));
				pos.setTimestamp(node.getLong("time", 0l));
				pos.setMargin(node.getFloat("acc", 0f));
				navStrat.setPosition(pos);
			}
		}
	};
	
	/**
	 * Listeners are keyed by view id, so adding under an existing id replaces the earlier
	 * listener, and one listener object may be stored under several ids.
	 */
	private Map<String, NavigationListener> listeners = new HashMap<String, NavigationListener>(4);
	
	public NavigationController(FenrezaApp app, ModuleDef def) {
		super(app, def);
		commitStatusFlags();
	}

	/**
	 * Passed as the provider configuration on every activateProvider call; the instance
	 * initializer below fills it before the constructor body runs.
	 */
	DataNode posConfig = new DataGroupNode("");
	{
		posConfig.setValue("int", 1000l);
	}
	
	@Override
	public void onStart() {
	}


	@Override
	public void onExit() {
		// Stops navigation before clearing the listeners, so views still receive the listener
		// calls that stopping may trigger.
		stopNavigation();
		listeners.clear();
	}

	/**
	 * Unlike addAndCallListener, this does not replay the current progress to the new listener.
	 */
	public void addNavigationListener(String id, NavigationListener nl) {
		log.info("NavigationController got listener $", id, 0);
		listeners.put(id, nl);
	}
	
	/**
	 * Replays the current state so a newly shown view catches up: path progress and step first if
	 * a route is set, then deviation if navigation is running. Before any step update, the
	 * instruction replayed is the empty string.
	 */
	protected void addAndCallListener(String id, NavigationListener nl) {
		log.info("NavigationController got listener $", id, 0);
		if (routeState != null) {
			nl.onPathUpdate(routeState.getLegIndex(),routeState.getPathIndex(), routeState.getSegmentProgress(), routeState.getPathDistToLegEnd());
			nl.onStepUpdate(routeState.getLegIndex(), routeState.getStepIndex(), instruction, 
					routeState.getStepPathStart(), routeState.getStepPathEnd());
		}
		if (navStrat != null)
			nl.onDeviationChange(navStrat.getTimeDeviation(), navStrat.getSpaceDeviation(), deviationMsg);
		listeners.put(id, nl);
	}
	
	public void removeNavigationListener(String id) {
		log.info("NavigationController removing listener $", id, 0);
		listeners.remove(id);
	}
	
	/**
	 * A null route or a route without legs leaves routeState null. This stops any running
	 * navigation. A valid route resets the stored progress, and a running navigation goes on with
	 * a new strategy for the route's first leg.
	 */
	public void setRoute(Route route) {
		// Cleared first so that a null or empty route leaves no stale progress behind.
		routeState = null;
		if (route == null)
			log.info("NavigationController route cleared");
		else if (route.getLegs() == null || route.getLegs().size() == 0)
			log.warn("NavigationController got empty route");
		else {
			log.info("NavigationController got new route with # legs", null, route.getLegs().size());
			routeState = new RouteState(route, log);
		}
		// reset stored path progress status
		if (routeState != null) {
			DataHandle sr = getStateReg();
			sr.startTransaction();
			sr.setValue("leg", routeState.getLegIndex());
			sr.setValue("step", routeState.getStepIndex());
			sr.setValue("pathIndex", routeState.getPathIndex());
			sr.setValue("pathProgress", routeState.getSegmentProgress());
			sr.setValue("distToLegEnd", routeState.getPathDistToLegEnd());
			sr.setValue("devTime", 0);
			sr.setValue("devSpace", 0);			
			sr.commitTransaction();
		}
		if (navStrat != null && routeState == null)
			stopNavigation();
		else if (navStrat != null) {
			stratLeg = routeState.getLegIndex();
			navStrat.deactivate();
			// Passing null as the old strategy starts the new route with fresh indices and
			// deviation levels.
			navStrat = createNavigationStrategy(routeState.getLeg(), null);
			navStrat.setRoute(routeState);
			navStrat.activate();
		}
	}
	
	/**
	 * Throws IllegalStateException if no route is set or navigation is already running. The
	 * strategy is activated before the position provider, so the first position already finds a
	 * strategy.
	 */
	public void startNavigation() {
		if (routeState == null)
			throw new IllegalStateException("NavigationController needs route to start navigation");
		if (navStrat != null)
			throw new IllegalStateException("Attempt to start navigation when already active");
		log.info("Activating navigation");
		stratLeg = routeState.getLegIndex();
		navStrat = createNavigationStrategy(routeState.getLeg(), null);
		navStrat.setRoute(routeState);
		navStrat.activate();
		getApp().getStateManager().activateProvider(posSubscriber, "geoPos", posConfig);
		setModuleStatus(7);
		navigationToggled(true);
	}
	
	public void stopNavigation() {
		// Does nothing when navigation is not running, so calling it twice is harmless.
		if (navStrat != null) {
			log.info("Deactivating navigation");
			getApp().getStateManager().deactivateProvider(posSubscriber, "geoPos");
			navStrat.deactivate();
			navStrat = null;
			instruction = "";
			deviationMsg = null;
			setModuleStatus(0);
			navigationToggled(false);
		}
	}
	
	/**
	 * Walking-mode legs get a WalkStrategy, other legs a TransitStrategy; both report to this
	 * controller.
	 */
	protected NavigationStrategy createNavigationStrategy(Leg currentLeg, NavigationStrategy old) {
		return currentLeg.isActiveMode() ? new WalkStrategy(log, getApp(), this, old)
				: new TransitStrategy(log, getApp(), this, old);
	}

	protected void navigationToggled(boolean on) {
		
	}

	@Override
	public void onViewShown(String viewId, ViewController view, String paramStr) {
		// Every view shown to this module must implement NavigationListener, or the cast throws
		// ClassCastException; the null check only skips a null view.
		NavigationListener nl = (NavigationListener) view;
		if (nl != null)
			addAndCallListener(viewId, nl);
	}

	@Override	
	public void onSubscribedViewShown(String viewId, ViewController view) {
		NavigationListener nl = (NavigationListener) view;
		if (nl != null)
			addAndCallListener(viewId, nl);
	}

	@Override
	public void onViewRemoved(String viewId, boolean finished) {
		removeNavigationListener(viewId);
	}
	
	public void onPathUpdate(int legIndex, int pathIndex, double progressToNext, float distToLegEnd) {
		DataHandle sr = getStateReg();
		sr.startTransaction();
		sr.setValue("leg", legIndex);
		sr.setValue("pathIndex", pathIndex);
		sr.setValue("pathProgress", progressToNext);
		sr.setValue("distToLegEnd", distToLegEnd);
		sr.commitTransaction();
		for (NavigationListener nl : listeners.values())
			nl.onPathUpdate(legIndex, pathIndex, progressToNext, distToLegEnd);
	}

	public void onStepUpdate(int legIndex, int stepIndex, String instruct, int pathStart, int pathEnd) {
		// On a leg change the new strategy is built for routeState.getLeg(), so the route state
		// must already be on the new leg. Its own instruction replaces the one passed in. For
		// example, with stratLeg 0 and an update for leg 1, the old strategy is deactivated and
		// passed to the new one.
		if (legIndex != stratLeg) {
			stratLeg = legIndex;
			navStrat.deactivate();
			navStrat = createNavigationStrategy(routeState.getLeg(), navStrat);
			navStrat.setRoute(routeState);
			navStrat.activate();
			instruction = navStrat.getInstruction();
		}
		else
			instruction = instruct;
		DataHandle sr = getStateReg();
		sr.startTransaction();
		sr.setValue("leg", legIndex);
		sr.setValue("step", stepIndex);
		sr.commitTransaction();
		for (NavigationListener nl : listeners.values())
			nl.onStepUpdate(legIndex, stepIndex, instruction, pathStart, pathEnd);
	}

	@Override
	public void onRouteCompleted() {
		// call all listeners, but only once each, even if addressed by several ID's
		Map<String, Object> called = new HashMap<String, Object>();
		boolean done = false;
		while (!done && listeners.size() > 0) {
			NavigationListener nl = null;
			for (NavigationListener n : listeners.values()) {
				String str = n.toString();
				if (!called.containsKey(str)) {
					nl = n;
					called.put(str, null);
					break;
				}
			}
			if (nl == null)
				done = true;
			else
				nl.onRouteCompleted();
		}
	}
	
	@Override
	public void onDeviationChange(int time, int space, String msg) {
		DataHandle sr = getStateReg();
		sr.startTransaction();
		sr.setValue("devTime", time);
		sr.setValue("devSpace", space);
		sr.commitTransaction();
		// Kept so that addAndCallListener can replay the message to views shown later.
		deviationMsg = msg;
		for (NavigationListener nl : listeners.values())
			nl.onDeviationChange(time, space, msg);
		
	}

}
