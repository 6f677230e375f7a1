/*
 * Base for a travel module run as a state machine: subclasses register their states in
 * defineStates, and the base enters state 0 on start, -1 on exit and state 10 for active
 * navigation. NavigationState binds the current trip's route to the navigation module and tears it
 * down on leaving, so each return from 10 to 0 (cancel message, stopTrip, route completed)
 * releases navigation and clears currentTrip. The map view reference is tracked through view
 * subscriptions, and modifyTripTime rescales a trip's schedule in place.
 */
package no.fenreza.tracker.travel;

import no.fenreza.android.app.ModuleControllerSM;
import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.util.State;
import no.fenreza.tracker.map.MapViewController;
import no.fenreza.tracker.nav.NavigationController;
import no.fenreza.tracker.nav.NavigationListener;
import no.fenreza.tracker.route.Leg;
import no.fenreza.tracker.route.Place;
import no.fenreza.tracker.route.Route;
import no.fenreza.tracker.route.Step;
import no.fenreza.tracker.route.Trip;

public abstract class TravelHandler extends ModuleControllerSM implements NavigationListener {

  protected MapViewController mapView;
  protected Trip currentTrip = null;


  public TravelHandler(FenrezaApp app, ModuleDef def, int stateLimit) {
    super(app, def, stateLimit);
    // This runs before subclass field initialisers and constructor bodies execute, so defineStates
    // implementations must not depend on subclass fields.
    defineStates();
  }


  protected abstract void defineStates();


  @Override
  public void onStart() {
    setState(0);
  }

  @Override
  public void onExit() {
    setState(-1);
  }


  public void stopTrip() {
    if (isInState(10)) {
      log.info("TRAVEL STOP: Cancelled");
      setState(0);
    }
  }


  @Override
  public void onMessage(DataMessage mes) {
    if (mes.getId() == 1) {
      stopTrip();
    }
    else if (mes.getId() == 2) {
      // Message 2 acts only from state 0; every other state ignores it.
      if (currentStateId == 0)
        setState(2);
    }
  }


  @Override
  public void onPathUpdate(int legIndex, int pathIndex, double progressToNext, float distToLegEnd) {
  }


  @Override
  public void onStepUpdate(int legIndex, int stepIndex, String instruct, int pathStart, int pathEnd) {
  }


  @Override
  public void onRouteCompleted() {
    if (isInState(10)) {
      log.info("TRAVEL STOP: Route completed");
      setState(0);
    }
  }

  @Override
  public void onDeviationChange(int time, int space, String msg) {
  }


  // View subscriptions

  @Override
  public void onSubscribedViewShown(String viewId, ViewController view) {
    if (viewId.equals("mapView"))
      mapView = (MapViewController) view;
  }

  @Override
  public void onViewRemoved(String viewId, boolean finished) {
    if (viewId.equals("mapView"))
      mapView = null;
  }


  // State classes

  public class NavigationState extends State {

    public NavigationState() {
      super(10, "navigation");
    }

    @Override
    public void enter(State oldState) {
      // currentTrip must be set before this state is entered, since its toString and route are
      // read without a null check.
      log.info("TRAVEL START: $", currentTrip.toString(), 0);
      NavigationController nav = (NavigationController) getApp().getModuleController("navigation");
      if (nav != null) {
        nav.addNavigationListener("travel", TravelHandler.this);
        nav.setRoute(currentTrip.getRoute());
        nav.startNavigation();
      }
    }

    @Override
    public void exit(State newState) {
      NavigationController nav = (NavigationController) getApp().getModuleController("navigation");
      if (nav != null) {
        // Mirrors enter in reverse: navigation stops before the listener is removed and the route
        // cleared.
        nav.stopNavigation();
        nav.removeNavigationListener("travel");
        nav.setRoute(null);
      }
      if (mapView != null)
        mapView.setRoute(null);

      // Clearing the trip here means every exit from navigation, cancelled or completed, leaves no
      // trip behind.
      currentTrip = null;
    }

  }



  /**
   * Shift the trip schedule so that it starts at the given time, scaling all durations by the speed factor.
   *
   * @param startTime the new start time of the trip.
   * @param speedFactor general factor to adjust trip durations with, reflecting speed differences.
   */
  protected void modifyTripTime(long startTime, float speedFactor) {
    if (currentTrip == null || currentTrip.getRoute() == null)
      return;

    Route itin = currentTrip.getRoute();

    if (itin.getLegs() == null || itin.getLegs().size() == 0)
      return;

    // All times are rebased on the first leg's start: new = (old - origStart) / speedFactor +
    // startTime. Example: origStart 1000, an end time of 7000, speedFactor 2 and startTime 50000
    // give 6000 / 2 + 50000 = 53000.
    long origStart = itin.getLegs().get(0).getStartTime();
    if (origStart <= 0) {
      log.warn("Trip lacks start time - can't modify schedule");
      return;
    }

    // A speedFactor above 1 shortens durations and one below 1 lengthens them; results are
    // truncated by the long cast, and a factor of 0 turns any positive time into Long.MAX_VALUE.
    itin.setWalkTime((long) (itin.getWalkTime() / speedFactor));
    itin.setTransitTime((long) (itin.getTransitTime() / speedFactor));
    itin.setWaitingTime((long) (itin.getWaitingTime() / speedFactor));

    for (Leg leg : itin.getLegs()) {
      // Times of 0 or below count as unset and stay untouched, and the same holds for the duration
      // check below.
      if (leg.getStartTime() > 0) {
        long offset = leg.getStartTime() - origStart;
        leg.setStartTime((long) (offset / speedFactor) + startTime);
      }
      if (leg.getEndTime() > 0) {
        long offset = leg.getEndTime() - origStart;
        leg.setEndTime((long) (offset / speedFactor) + startTime);
      }
      if (leg.getDuration() > 0)
        leg.setDuration((long) (leg.getDuration() / speedFactor));

      Place p = leg.getStartPoint();
      if (p != null) {
        if (p.getTimestamp() > 0) {
          long offset = p.getTimestamp() - origStart;
          p.setTimestamp((long) (offset / speedFactor) + startTime);
        }
        if (p.getDeparture() > 0) {
          long offset = p.getDeparture() - origStart;
          p.setDeparture((long) (offset / speedFactor) + startTime);
        }
      }
      p = leg.getEndPoint();
      if (p != null) {
        if (p.getTimestamp() > 0) {
          long offset = p.getTimestamp() - origStart;
          p.setTimestamp((long) (offset / speedFactor) + startTime);
        }
        if (p.getDeparture() > 0) {
          long offset = p.getDeparture() - origStart;
          p.setDeparture((long) (offset / speedFactor) + startTime);
        }
      }

      if (leg.getSteps() != null) {
        for (Step st : leg.getSteps()) {
          // Only the step timestamp is rescheduled; no other step field changes.
          if (st.getTimestamp() > 0) {
            long offset = st.getTimestamp() - origStart;
            st.setTimestamp((long) (offset / speedFactor) + startTime);
          }
        }
      }
    }
  }



}
