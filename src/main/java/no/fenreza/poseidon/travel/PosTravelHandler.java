/*
 * Plans and follows trips read from route files as a state machine: off (0), planning (1) with
 * children specify (2), calculate (4) and goingOut (9), and navigating (10). Trips arrive from
 * RouteDataManager through onTripListUpdate. The user picks one with requestTrip or tripSelected,
 * which stores it in nextTrip. tripConfirm turns nextTrip into currentTrip by reading its route.
 * Prompts return response ids through onMessage, context subscribers move goingOut to navigation
 * and ask for assistance, and navigation start and end are reported to poseidonCtrl as message
 * 103.
 */
package no.fenreza.poseidon.travel;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.app.view.ViewDef;
import no.fenreza.android.data.mesbox.MessageDef;
import no.fenreza.android.modules.session.SessionConfig;
import no.fenreza.android.modules.session.SessionModule;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.log.Flog;
import no.fenreza.lib.util.State;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.control.PoseidonController;
import no.fenreza.poseidon.travel.data.RouteDataManager;
import no.fenreza.tracker.map.MapViewController;
import no.fenreza.tracker.provider.posmock.PosMockProvider;
import no.fenreza.tracker.route.Place;
import no.fenreza.tracker.route.Trip;
import no.fenreza.tracker.travel.TravelHandler;

/**
 * Module for navigation with planning and re-planning.
 * This module takes care of planning, starting and following a route.
 *
 */
public class PosTravelHandler extends TravelHandler implements SessionModule, RouteDataManager.TripListListener {

	/**
	 * Set from the session at login; it is passed to TripView and decides whether route data is
	 * fetched from the file server.
	 */
	private boolean isDemo;
	/**
	 * Created anew at each login and null before the first, so onMessage checks it before use.
	 */
	private RouteDataManager routeData; 

	/**
	 * Holds both route trips (with a start point) and destinations (without one); null before
	 * login and after logout.
	 */
	private List<Trip> trips;
	/**
	 * The trip picked but not yet confirmed; tripConfirm reads its route into currentTrip and
	 * clears this.
	 */
	private Trip nextTrip = null;

	/**
	 * Set only while planList or newTrip is shown, so list updates reach a live view.
	 */
	private TripListView listView;
	private TripView tripView;


	/**
	 * planList and newTrip share one view class and layout; onViewShown tells them apart by id and
	 * filters only planList. Subscribing to mapView makes onSubscribedViewShown receive that view.
	 */
	public static ModuleDef defineModule() {
		ModuleDef module = new ModuleDef("travel", PosTravelHandler.class, R.string.trtvl_name);
		module.addView(new ViewDef("planList", TripListView.class, R.layout.potvl_triplist_view));
		module.addView(new ViewDef("newTrip", TripListView.class, R.layout.potvl_triplist_view));
		module.addView(new ViewDef("tripView", TripView.class, R.layout.potvl_trip_view));
		module.addViewSubscription("mapView");
		return module;
	}


	public PosTravelHandler(FenrezaApp app, ModuleDef def) {
		super(app, def, 12);
	}


	@Override
	protected void defineStates() {
		// States 2, 4 and 9 are built with the planning state as parent; the navigation state
		// takes no parent.
		defineState(new State(0, "off"));
		PosPlanningState planning = new PosPlanningState();
		defineState(planning);
		defineState(new PosSpecifyState(planning));
		defineState(new PosCalculateState(planning));
		defineState(new PosGoingOutState(planning));
		defineState(new PosNavigationState());
	}


	@Override
	public void onLogin(SessionConfig sc) {
		isDemo = sc.isDemo();
		// trips starts empty before routeData starts, because onTripListUpdate iterates the old
		// list to keep its destinations.
		trips = new ArrayList<>();
		routeData = new RouteDataManager(getApp(), Flog.getLogger("travel.data"), getStateReg());
		// If the parser fails to initialise, nothing is started and trips stays empty.
		if (routeData.initRouteParser()) {
			if (isDemo) {
				// Demo sessions pass an empty URL and no token.
				routeData.start(this, "", null);
			} else {
				String path = "finditCtrl/fileServer";
				// The server URL defaults to an empty string when the property is unset.
				String url = getApp().getPersistentProperties().getString(path, "");
				routeData.start(this, url, sc.getAccountToken());
			}
		}
	}

	
	@Override
	public void onLogout(boolean clearPersisted) {
		// Navigation is reported as ended but not completed (value false) before routeData stops
		// and the state drops to off.
		if (isInState(10)) {
			DataGroupNode dgn = new DataGroupNode("");
			dgn.setValue("context_name", "NavEnd");
			dgn.setValue("context_value_type", "boolean");		
			dgn.setValue("context_value", false);
			DataMessage mes = new DataMessage("poseidonCtrl", 103, dgn); 
			getApp().sendMessage(mes);
		}
		routeData.stop(clearPersisted);
		// With trips null, getTrip, requestTrip and tripSelected find nothing until the next
		// login.
		trips = null;
		setState(0);
	}


	@Override
	public String resolveViewId(String viewId, String paramStr) {
		// In every state but off, each view request resolves to tripView.
		return currentStateId == 0 ? viewId : "tripView";
	}
	
	
	@Override
	protected void setState(int newStateId) {
		// After the change, an open tripView is refreshed, preferring currentTrip over nextTrip;
		// with neither set it keeps its old data.
		super.setState(newStateId);
		// Update data in view if active
		if (tripView != null) {
			if (currentTrip != null) { 
				tripView.setTripData(currentStateId, currentTrip, isDemo);
			} else if (nextTrip != null) {
				tripView.setTripData(currentStateId, nextTrip, isDemo);
			}
		}
	}


	@Override
	public void onViewShown(String viewId, ViewController view, String paramStr) {
		if (viewId.equals("planList") || viewId.equals("newTrip")) {
			listView = (TripListView) view;
			// newTrip gets the full list, destinations included; planList gets a filtered copy, so
			// trips itself is untouched.
			List<Trip> list = trips;
			// Filter trip list in planning mode; only records with startPoint defined included
			if (viewId.equals("planList") && trips != null) {
				list = new ArrayList<>();
				for (Trip t : trips) {
					if (t.getStartPoint() != null) {
						list.add(t);
					}
				}
			}
			listView.setTripList(list);
			routeData.refreshFileList();
		} else if (viewId.equals("tripView")) {
			tripView = (TripView) view;
			// currentTrip is shown only in state 10; in other states the pending nextTrip is
			// shown, if any.
			if (isInState(10)) {
				tripView.setTripData(currentStateId, currentTrip, isDemo);
			} else if (nextTrip != null) {
				tripView.setTripData(currentStateId, nextTrip, isDemo);
			}
		} else {
			super.onViewShown(viewId, view, paramStr);
		}
	}


	@Override
	public void onSubscribedViewShown(String viewId, ViewController view) {
		if (viewId.equals("mapView")) {
			// mapView is the inherited field; with no current trip its route is cleared rather
			// than left as before.
			mapView = (MapViewController) view;
			// Set route of the current trip, if any
			if (currentTrip != null) {
				mapView.setRoute(currentTrip.getRoute());
			} else {
				mapView.setRoute(null);			
			}
		}
	}


	@Override
	public void onViewRemoved(String viewId, boolean finished) {
		if (viewId.equals("planList") || viewId.equals("newTrip")) {
			// Dropping the references stops setState and onTripListUpdate from updating views that
			// are gone.
			listView = null;
		} else if (viewId.equals("tripView")) {
			tripView = null;
		} else {
			super.onViewRemoved(viewId, finished);
		}
	}


	@Override
	public void onTripListUpdate(List<Trip> trips) {
		log.info("Got trip list with # trips", null, trips.size());
		// The Asset's destinations (trips without a start point) are kept, as setDestinations
		// keeps the route trips.
		List<Trip> dest = new ArrayList<>();
		// Example: old [A with start, D without], new [B with start, C without]; dest is [D],
		// trips becomes [B, C], then setDestinations removes C and appends D, giving [B, D].
		for (Trip t : this.trips) {
			if (t.getStartPoint() == null) dest.add(t);
		}
		this.trips = new ArrayList<>(trips);
		setDestinations(dest);
		if (listView != null) {
			List<Trip> list = this.trips;
			// The filter reads the parameter list, whose start-point trips are the same ones now
			// in this.trips.
			if (listView.getViewId().equals("planList") && trips != null) {
				list = new ArrayList<>();
				for (Trip t : trips) {
					if (t.getStartPoint() != null) {
						list.add(t);
					}
				}
			}
			listView.setTripList(list);
		}
	}


	/**
	 * Set list of destinations. 
	 * The list of trips is updated by replacing trips without a start point 
	 * (e.g. destinations) with the destinations from this list, leaving other 
	 * trips from the list (if any).
	 * @param destList A list of destinations
	 */
	public void setDestinations(List<Trip> destList) {
		// Iterator.remove avoids the ConcurrentModificationException that removing inside a
		// for-each loop would raise.
		Iterator<Trip> it = trips.iterator();
		while (it.hasNext()) {
			Trip t = it.next();
			if (t.getStartPoint() == null) {
				it.remove();
			}
		}
		// Destinations go to the end, after the remaining route trips; trips must not be null
		// here.
		trips.addAll(destList);
	}


	/**
	 * Returns a new Trip built from the first title match's id, title and points, without its
	 * image URI; null when nothing matches or trips is null.
	 */
	public Trip getTrip(String tripName) {
		if (trips != null) {
			for (Trip t : trips) {
				if (t.getTitle().equals(tripName)) {
					return new Trip(t.getId(), t.getTitle(), t.getStartPoint(), t.getEndPoint());
				}
			}
		}
		return null;
	}
	
	
	public void requestTrip(String tripName) {
		// Acts only when off, so a trip underway is never replaced; any old tripView is removed
		// first.
		if (currentStateId == 0) {
			getUI().removeView("tripView");
			nextTrip = null;
			if (trips != null) {
				for (Trip t : trips) {
					// The first trip with an equal title wins; the comparison is case-sensitive.
					if (t.getTitle().equals(tripName)) {
						nextTrip = new Trip(t.getId(), t.getTitle(), t.getStartPoint(), t.getEndPoint());
						nextTrip.setImageURI(t.getImageURI());
						break;
					}
				}
			}
			if (nextTrip != null) {
				log.info("Asking to start trip $", tripName, 0);
				// A destination has no start point; it is asked for as a new route, as TripView does.
				String str = nextTrip.getStartPoint() == null
						? getApp().getString(R.string.potvl_trip_newroute, nextTrip.getEndPoint().getName())
						: getApp().getString(R.string.potvl_trip_ask, 
						nextTrip.getStartPoint().getName(), nextTrip.getEndPoint().getName());
				MessageDef mes = new MessageDef("travel", 5, 0, str, 0);
				// OK and Cancel return ids 10 and 11, which onMessage turns into tripConfirm and
				// tripCancel.
				mes.setResponses(new int[] { R.string.tlib_ok, R.string.tlib_cancel }, 
						new int[] { 10, 11 });
				getApp().showPrompt(mes);
			} else {
				log.warn("No trip found with name $", tripName, 0);
				String str = getApp().getString(R.string.potvl_trip_askerr, tripName);
				getApp().showPrompt(str, 1);				
			}
		}
	}


	@Override
	public void onMessage(DataMessage mes) {
		// Ids: 1 stops the trip, 2 replans from the current position, 10 confirms, 11 cancels, 12
		// calls the stored number, and 20 and 21 refresh or clear route data.
		if (mes.getId() == 1) {
			stopTrip();
		} else if (mes.getId() == 2) {
			// Create trip object from ToCurrentPos
			DataNode dn = getStateReg().getGroupNode("/geoPos");
			// Missing coordinates default to 0, 0; currentTrip must be set, as it supplies the id,
			// title and end point.
			Place start = new Place(dn.getDouble("lat", 0d), dn.getDouble("lon", 0d), 0L);
			nextTrip = new Trip(currentTrip.getId(), currentTrip.getTitle(), start, currentTrip.getEndPoint());
			// State 4 is calculate, whose enter posts noRoute, so this ends back in off with the
			// no-route prompt.
			setState(4);
			getUI().removeView("mapView");
			getUI().requestViewMain("tripView", "main", 
					3, null);
		} else if (mes.getId() == 12) {
			String phone = getStateReg().getString("/poseidonCtrl/phone", "");
			// No call is made without a stored number; ACTION_CALL dials directly and needs the
			// CALL_PHONE permission.
			if (phone != null && !phone.equals("")) {
				log.info("Initiate phonecall");
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:"+phone));
				intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);  
		        getApp().startActivity(intent);				    
			}
		} else if (mes.getId() == 10) {
			// The trip view is requested before confirming; tripConfirm removes it again when no
			// route is found.
			getUI().requestViewMain("tripView", "main", 
					3, null);
			tripConfirm();
		} else if (mes.getId() == 11) {
			tripCancel();
		} else if (mes.getId() == 20) {
			if (routeData != null) {
				routeData.refreshFileList();
			}
		} else if (mes.getId() == 21) {
			if (routeData != null) {
				routeData.clearAll();
			}
		}
	}


	public void tripSelected(long tripId, boolean keepPlan) {
		// currentTrip is cleared so that setState and the trip view show the selected nextTrip.
		currentTrip = null;
		if (trips != null) {
			for (Trip t : trips) {
				if (t.getId() == tripId) {
					// Without keepPlan the start point is dropped, so tripConfirm goes to specify
					// instead of reading a route.
					if (keepPlan) {
						nextTrip = new Trip(t.getId(), t.getTitle(), t.getStartPoint(), t.getEndPoint());
						nextTrip.setImageURI(t.getImageURI());
					} else {
						nextTrip = new Trip(t.getId(), t.getTitle(), null, t.getEndPoint());
						nextTrip.setImageURI(t.getImageURI());
					}
					break;
				}
			}
		}
		if (nextTrip != null) {
			getUI().requestViewMain("tripView", "main", 
					3, null);			
		}
	}


	/**
	 * Called to confirm start of the selected trip (nextTrip).
	 * If a startPoint is known, reads the route and changes state to 
	 * NAVIGATING or GOING OUT (or OFF when no route is found).
	 * Otherwise, changes to SPECIFY state.
	 */
	public void tripConfirm() {
		if (nextTrip != null) {
			if (nextTrip.getStartPoint() != null) {
				// nextTrip is cleared before any setState, so the view refresh there shows
				// currentTrip.
				currentTrip = routeData.readTripRoute(nextTrip.getId());
				nextTrip = null;
				if (currentTrip == null) {
					getUI().removeViewAll("tripView");
					getApp().showPrompt(R.string.potvl_trip_noroute, 3);
					setState(0);
				} else {
					// Decide whether to go to GOING OUT or NAVIGATING state
					boolean sim = getApp().getPersistentProperties().
							getBoolean("posTrack/mock/mock", false);
					// With mock positions the indoor check is skipped and navigation starts at
					// once.
					if (sim) {
						setState(10);
					} else {
						String path = "/context/indoorOutdoor/context_value";
						// Example: a context value of isOutdoors, in any case, gives 10; any other
						// value or none gives goingOut (9), which inOutSubscriber later moves to
						// 10.
						if (getStateReg().getString(path, "").equalsIgnoreCase("ISOUTDOORS")) {    
							setState(10);
						} else {
							setState(9);
						}
					}
				}
			} else {
				// State 2 is specify, whose enter posts noRoute, returning to off.
				setState(2);			
			}
		}
	}


	public void tripCancel() {
		nextTrip = null;
	}


	@Override
	public void stopTrip() {
		// Outside state 10 nothing happens, and the inherited stopTrip is not called either.
		if (isInState(10)) {
			DataGroupNode dgn = new DataGroupNode("");
			dgn.setValue("context_name", "NavEnd");
			dgn.setValue("context_value_type", "boolean");		
			dgn.setValue("context_value", false);
			DataMessage mes = new DataMessage("poseidonCtrl", 103, dgn); 
			getApp().sendMessage(mes);
			super.stopTrip();
		}
	}


	@Override
	public void onRouteCompleted() {
		// Only a completion during navigation counts; NavEnd is sent as true, unlike the false
		// sent on stop or logout.
		if (currentStateId == 10) {
			if (log.isInfo()) {
				log.info("TRAVEL STOP: Route completed");
			}
			DataGroupNode dgn = new DataGroupNode("");
			dgn.setValue("context_name", "NavEnd");
			dgn.setValue("context_value_type", "boolean");		
			dgn.setValue("context_value", true);
			DataMessage mes = new DataMessage("poseidonCtrl", 103, dgn); 
			getApp().sendMessage(mes);
			// Set to OFF mode
			setState(0);
		}
	}	


	@Override
	public void onDeviationChange(int time, int space, String msg) {
		// Acts when either deviation level is 2. Example: with a phone number and transit legs the
		// buttons are devcont (13) and devphone (12); with neither, only devno (1) is offered,
		// which stops the trip. currentTrip must be set.
		if (time == 2 || 
				space == 2) {
			boolean transit = (currentTrip.getRoute() != null && currentTrip.getRoute().hasTransitLegs());
			String phone = getStateReg().getString("/poseidonCtrl/phone", "");
			MessageDef mes = new MessageDef("travel", 
					5, 0, null, R.string.potvl_nav_assist);
			int[] labels, ids;
			if (phone != null && !phone.equals("")) {
				labels = new int[] { R.string.potvl_nav_devno, R.string.potvl_nav_devphone };
				ids = new int[] { 1, 12 };
			} else {
				labels = new int[] { R.string.potvl_nav_devno };
				ids = new int[] { 1 };				
			}
			if (transit) {
				labels[0] = R.string.potvl_nav_devcont;
				ids[0] = 13;
			}
			mes.setResponses(labels, ids);
			getApp().showPrompt(mes);			
		}
	}


	protected class PosPlanningState extends State {
		public PosPlanningState() {
			super(1, "planning");
		}
		
		@Override
		public void enter(State oldState) {
			// Entering planning closes both trip lists.
			getUI().removeViewAll("planList");
			getUI().removeViewAll("newTrip");
			// Activate indoor/outdoor detector (except when simulation is active)
			boolean sim = getApp().getPersistentProperties().
			getBoolean("posTrack/mock/mock", false);
			// Under mock positions the indoor/outdoor provider is not started, just as tripConfirm
			// then skips straight to 10.
			if (!sim) {
				getApp().getStateManager().activateProvider(inOutSubscriber, 
						"indoorOutdoor", null);
			}
		}
		
		@Override
		public void exit(State newState) {
			// nextTrip survives moves to other states and is dropped only when planning ends in
			// off or with no next state.
			if (newState == null || newState.getId() == 0) {
				nextTrip = null;
			}
			// Deactivate indoor/outdoor detector
			getApp().getStateManager().deactivateProvider(inOutSubscriber, "indoorOutdoor");
		}
	}


	protected class PosSpecifyState extends State {
		public PosSpecifyState(PosPlanningState parent) {
			super(2, "specify", 0, parent);
		}
		
		@Override
		public void enter(State oldState) {
			noRoute();
		}
		
		@Override
		public void exit(State newState) {
		}
	}
	
	
	protected class PosCalculateState extends State {
		public PosCalculateState(PosPlanningState parent) {
			super(4, "calculate", 0, parent);
		}
		
		@Override
		public void enter(State oldState) {
			noRoute();
		}
				
		@Override
		public void exit(State newState) {
		}
		
	}


	/**
	 * The app has no route planner, so a trip without a route file ends as in tripConfirm when no
	 * route is found; posted, since a state change cannot start while entering a state.
	 */
	private void noRoute() {
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				getUI().removeViewAll("tripView");
				getApp().showPrompt(R.string.potvl_trip_noroute, 3);
				setState(0);
			}
		});
	}


	protected class PosGoingOutState extends State {
		public PosGoingOutState(PosPlanningState parent) {
			super(9, "goingOut", 0, parent);
		}
		
		@Override
		public void enter(State oldState) {
		}
		
	}

	
	protected class PosNavigationState extends NavigationState {
		public PosNavigationState() {
			super();
		}
		
		@Override
		public void enter(State oldState) {
			// Initiate positions for (if running) the moc provider
			PoseidonController posCtr = (PoseidonController)getApp().getModuleController("poseidonCtrl");
			// A mock provider is present only when simulation runs; it gets the route, and
			// modifyTripTime gets the current time and the stored speed factor (0 when unset),
			// both before the inherited enter.
			PosMockProvider pmp = posCtr.getPosMockProvider();
			if (pmp != null) {
				float speed = getApp().getPersistentProperties().
						getFloat("posTrack/mock/mockspeed", 0f);
				log.info("Travel simulation - speed factor: "+speed);
				modifyTripTime(System.currentTimeMillis(), speed);
				pmp.setRoute(currentTrip.getRoute());
			}
			
			super.enter(oldState);

			// NavStart carries the trip title as a String value, matching the boolean NavEnd
			// messages.
			DataGroupNode dgn = new DataGroupNode("");
			dgn.setValue("context_name", "NavStart");
			dgn.setValue("context_value_type", "String");		
			dgn.setValue("context_value", currentTrip.getTitle());
			DataMessage mes = new DataMessage("poseidonCtrl", 103, dgn); 
			getApp().sendMessage(mes);	

			getUI().requestViewMain("mapView", "navigation", 
					2, null); 

			// Activate context checks
			getApp().getStateManager().activateProvider(assistanceSubscriber, 
					"navassistance", null);
			// Both providers report to assistanceSubscriber, which prompts when help is needed.
			getApp().getStateManager().activateProvider(assistanceSubscriber, 
					"standstill", null);
		}
		
		@Override
		public void exit(State newState) {
			// Providers stop before the inherited exit and the mock route is cleared after it, the
			// reverse of enter's order.
			getApp().getStateManager().deactivateProvider(assistanceSubscriber, "navassistance");
			getApp().getStateManager().deactivateProvider(assistanceSubscriber, "standstill");
			super.exit(newState);
			PoseidonController posCtr = (PoseidonController)getApp().getModuleController("poseidonCtrl");
			PosMockProvider pmp = posCtr.getPosMockProvider();
			if (pmp != null) {
				pmp.setRoute(null);
			}
		}
		
	}


	/**
	 * Moves goingOut (9) to navigation once the context reports outdoors; updates in any other
	 * state are ignored.
	 */
	DataHandle.DataUpdateSubscriber inOutSubscriber = new DataHandle.DataUpdateSubscriber() {
		@Override
		public void onDataValueUpdate(DataHandle data, DataNode node) {
    		String value = node.getString("context_value", "");
			if (log.isInfo()) {
				log.info("Context update: "+node.getName()+" = "+value);
			}
    		if (currentStateId == 9 && value.equalsIgnoreCase("ISOUTDOORS")) {
    			setState(10);
    		}			
		}
	};


	// Ask for assistance when the context reports it is needed
	DataHandle.DataUpdateSubscriber assistanceSubscriber = new DataHandle.DataUpdateSubscriber() {
		@Override
		public void onDataValueUpdate(DataHandle data, DataNode node) {
    		String value = node.getString("context_value", "");
			if (log.isInfo()) {
				log.info("Context update: "+node.getName()+" = "+value);
			}
			// ASSISTNEEDED or LONG, in any case, opens the prompt; the phone number is read from
			// the update's data handle rather than the state registry.
			if (value.equalsIgnoreCase("ASSISTNEEDED") || value.equalsIgnoreCase("LONG")) {
				String phone = data.getString("/poseidonCtrl/phone", "");
				MessageDef mes = new MessageDef("travel", 5, 0, 
						null, R.string.potvl_nav_assist);
				int[] labels, ids;
				if (phone != null && !phone.equals("")) {
					labels = new int[] { R.string.potvl_nav_devphone, R.string.potvl_nav_assno };
					ids = new int[] { 12, 13 };
				} else {
					labels = new int[] { R.string.potvl_nav_assno };
					ids = new int[] { 13 };				
				}
				mes.setResponses(labels, ids);
				PosTravelHandler.this.getApp().showPrompt(mes);
			}
		}
	};
	
}
