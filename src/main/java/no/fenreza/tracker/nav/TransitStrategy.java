/*
 * Drives navigation on a transit leg by turning RouteState results into listener callbacks. A real
 * fix enters through setPosition, which cancels pending timers and lets RouteState move to later
 * legs; updateState then reports path progress, route completion, step changes and deviation
 * levels, and reposts a timer. Between fixes, posTimer moves the state to the next path point when
 * the schedule says it is due, and at the end of the leg path the other timer raises the time
 * deviation in steps. The inherited devTime and devSpace levels (0 to 2) are shared by
 * updateState, timeout, setTimer and deviationText.
 */
package no.fenreza.tracker.nav;

import android.content.Context;

import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.GeoLocation;
import no.fenreza.tracker.Position;
import no.fenreza.tracker.R;
import no.fenreza.tracker.route.Leg;
import no.fenreza.tracker.route.Place;
import no.fenreza.tracker.route.Step;

/**
 * Navigation strategy for transit legs. Moves along the path by the time schedule when no
 * position updates arrive, and reports step updates and space/time deviations to the listener.
 */
public class TransitStrategy extends NavigationStrategy {
    Runnable timer = new Runnable() {
        @Override
        public void run() {
            timeout();
        }
    };
    Runnable posTimer = new Runnable() {
        @Override
        public void run() {
            // Uses the next path point with the current time as a simulated fix; false keeps it on
            // the current leg, and the guard keeps pathIndex+1 inside the path.
            if(!routeState.atEndOfLegPath()) {
                int pathIndex = routeState.getPathIndex()+1;
                GeoLocation[] path = routeState.getLegPath();
                Position pos = new Position(path[pathIndex].getLatitude(), path[pathIndex].getLongitude(),
                    System.currentTimeMillis());
                routeState.setPosition(pos, false);

                updateState();
            }
        }
    };

    public TransitStrategy(Logger l, Context c, NavigationListener list, NavigationStrategy old) {
        super(l, c, list, old);
    }

    @Override
    protected void setTimer() {
        // This is an absolute timestamp, 0 when the leg has no schedule, and then no timer is
        // posted.
        long timeTilNext = routeState.getTimeOfNextPoint();
        if(timeTilNext > 0 && active) { // only set timer if we have values and is active
            timeTilNext -= System.currentTimeMillis();

            // At the end of the leg path, raise the time deviation if no update arrives in time,
            // otherwise move forward on the path by the time schedule
            if(routeState.atEndOfLegPath()) {
                // Allows 3 minutes past the scheduled time before level 1, then 10 minutes before
                // level 2; at level 2 nothing is posted, so the escalation stops there.
                if(devTime == 0) {
                    if (log.isDebug()) log.debug("TransitStrategy timer to reach next point before " +
                        "deviation: " + (timeTilNext + 3 * 60 * 1000 + 500) / 1000);
                    handler.postDelayed(timer, timeTilNext + 3 * 60 * 1000);
                } else if(devTime == 1) {
                    if (log.isDebug()) log.debug("TransitStrategy timer to reach next point before " +
                        "critical deviation: " + (timeTilNext + 10 * 60 * 1000 + 500) / 1000);
                    handler.postDelayed(timer, timeTilNext + 10 * 60 * 1000);
                }
            }
            else {
                // Shifts the schedule by the current delay: next point due in 30 s with a
                // deviation of +60000 ms gives a post after 90 s. A result of zero or less posts
                // nothing.
                timeTilNext += routeState.getTimeDeviation();
                if(timeTilNext > 0) {
                    if (log.isDebug())
                        log.debug("Estimated time to reach next point on transit path: " +
                            (timeTilNext + 500) / 1000);
                    handler.postDelayed(posTimer, timeTilNext);
                }
            }
        }
    }

    @Override
    protected void stopTimer() {
        // Both are removed, so a real fix replaces any pending simulated move or escalation.
        handler.removeCallbacks(timer);
        handler.removeCallbacks(posTimer);
    }

    @Override
    public void setPosition(GeoLocation pos) {
        stopTimer();
        // True lets a real fix move the state on to a later leg.
        routeState.setPosition(pos, true);
        updateState();
    }

    private void updateState() {
        // Completion uses the straight-line distance under 20 m; it skips step and deviation
        // handling and setTimer, so no timer is reposted after the route is completed.
        listener.onPathUpdate(routeState.getLegIndex(), routeState.getPathIndex(),
            routeState.getSegmentProgress(), routeState.getPathDistToLegEnd());
        
        // Leg complete?
        if(routeState.isLastLeg() && routeState.getLineDistToLegEnd() < 20) {
            log.info("Reached end of last leg - navigation completed");
            listener.onRouteCompleted();
        }

        else {
            // Step update - instructions are built from the leg data
            if(routeState.getLegIndex() != legIndex || routeState.getStepIndex() != stepIndex) {
                // These fields are set before getInstruction, which reads stepIndex, and the
                // comparison makes the listener hear only of changes.
                legIndex = routeState.getLegIndex();
                stepIndex = routeState.getStepIndex();
                listener.onStepUpdate(legIndex, stepIndex, getInstruction(), routeState.getStepPathStart(),
                    routeState.getStepPathEnd());
            }

            // Deviation checks only while active
            if (active) {
                // Delay in ms maps to levels: over 10 minutes is 2, over 3 minutes is 1; 5 minutes
                // late gives 1.
                int newTimeDeviation = 0;
                if (routeState.getTimeDeviation() > 10 * 60 * 1000)
                    newTimeDeviation = 2;
                else if (routeState.getTimeDeviation() > 3 * 60 * 1000)
                    newTimeDeviation = 1;

                // Distance from the path in metres: over 200 is 2, over 30 is 1.
                int newDevLevel = 0;
                if (routeState.getSpaceDeviation() > 200)
                    newDevLevel = 2;
                else if (routeState.getSpaceDeviation() > 30)
                    newDevLevel = 1;

                // The listener is told only when either level changes.
                if (newDevLevel != devSpace || newTimeDeviation != devTime) {
                    if (newDevLevel != devSpace)
                        log.info("Space deviation changed to level #", null, newDevLevel);
                    if (newTimeDeviation != devTime)
                        log.info("Time deviation changed to level #", null, newTimeDeviation);
                    devSpace = newDevLevel;
                    devTime = newTimeDeviation;
                    listener.onDeviationChange(devTime, devSpace, deviationText());
                }

                // Reposts the timer after every update, using the level just set.
                setTimer();
            }
        }
    }
    
    /**
     * Called when position update from client doesnt arrive in time.
     */
    private void timeout() {
        // Raises the time level by one per call; from 0 it reposts for the 10 minute grace, from 1
        // it goes to 2 and posts nothing, and at 2 it does nothing.
        if(devTime == 0) {
            devTime = 1;
            log.info("Time deviation raised to level #", null, devTime);
            listener.onDeviationChange(devTime, devSpace, deviationText());
            setTimer(); // prepare call on next level
        }
        else if(devTime == 1) {
            devTime = 2;
            log.info("Time deviation raised to level #", null, devTime);
            listener.onDeviationChange(devTime, devSpace, deviationText());
        }
    }
    
    @Override
    public String getInstruction() {
        String result;
        Leg leg = routeState.getLeg();
        Place to = leg.getEndPoint();
        // A stepIndex of -1 means the leg has no steps, so a generic text with mode, headsign and
        // destination is used.
        if(stepIndex == -1) result =
            context.getString(R.string.trnav_instruct_transit, leg.getMode(), leg.getHeadsign(), to.getName());
        else {
            Step step = leg.getSteps().get(stepIndex);
            if(step.getInstruction() != null && !step.getInstruction().equals("")) result =
                step.getInstruction();
            else {
                int s = leg.getSteps().size();
                // Without step text, the first step names the step count s, the last says to get
                // off, and middle ones give s-stepIndex: 5 steps at index 2 gives "3".
                if(stepIndex == 0) {
                    String n = Integer.toString(s);
                    result = context.getString(R.string.trnav_instruct_transitstops,
                        leg.getMode(), leg.getLegId(), n, to.getName());
                } else if(stepIndex == s-1)
                    result = context.getString(R.string.trnav_instruct_transitoff);
                else {
                    String n = Integer.toString(s-stepIndex);
                    result = context.getString(R.string.trnav_instruct_transitmid, n);
                }
            }
        }
        return result;
    }

    private String deviationText() {
        // Order of priority: critical space, critical time, some space, some time; null when both
        // levels are 0.
        return devSpace == 2 ? context.getString(R.string.trnav_deviate_spacecrit) :
            devTime == 2 ? context.getString(R.string.trnav_deviate_timecrit) :
            devSpace == 1 ? context.getString(R.string.trnav_deviate_spacesome) :
            devTime == 1 ? context.getString(R.string.trnav_deviate_timesome) : null;
    }
}
