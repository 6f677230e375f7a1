/*
 * Turns walking position updates into progress, step, completion and deviation events for the
 * listener. setPosition cancels any pending deviation timer, passes the position to routeState and
 * runs updateState. updateState reports path progress, then either signals completion or reports
 * step changes and recomputes time and distance deviation levels, re-arming the timer afterwards.
 * The timer lets the time deviation rise through timeout even when no new position arrives.
 * legIndex, stepIndex, devTime, devSpace, active, routeState and handler come from
 * NavigationStrategy and are shared by every method here.
 */
package no.fenreza.tracker.nav;

import android.content.Context;

import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.GeoLocation;
import no.fenreza.tracker.R;
import no.fenreza.tracker.route.Leg;
import no.fenreza.tracker.route.Step;

public class WalkStrategy extends NavigationStrategy {
	
	StringBuilder sb; // Re-usable instructions line

	/**
	 * The same Runnable instance is posted by setTimer and removed by stopTimer, so
	 * removeCallbacks in stopTimer can find it.
	 */
	Runnable timer = new Runnable() {
		public void run() {
			timeout();
		}
	};

	public WalkStrategy(Logger log, Context context, NavigationListener listener, NavigationStrategy oldStrategy) {
		super(log, context, listener, oldStrategy);
		sb = new StringBuilder();
	}
	
	/**
	 * Arms one timer for the next time deviation level only: level 0 waits for the next point's
	 * ETA plus 180000 ms, level 1 waits for the ETA plus 600000 ms, and level 2 arms nothing. For
	 * example, an ETA 60000 ms from now at level 0 gives a delay of 240000 ms, logged as
	 * (240000+500)/1000 = 240 s.
	 */
	protected void setTimer() {
		long timeTilNext = routeState.getTimeOfNextPoint();
		if (timeTilNext > 0 && active) {
			// Give the user some slack after the next point's ETA to catch up
			timeTilNext -= System.currentTimeMillis();

			if (devTime == 0) {
				// Missing next point ETA will cause timeDev 1
				if (log.isDebug()) log.debug("WalkStrategy timer to reach next point before deviation: "+((timeTilNext + 180000 + 500)/1000));
				handler.postDelayed(timer, timeTilNext+180000); // Accept 3 minutes delay 
			}
			else if (devTime == 1) {
				// Missing critical ETA will cause timeDev 2
				if (log.isDebug()) log.debug("WalkStrategy timer to reach next point before critical deviation: "+((timeTilNext + 600000 + 500)/1000));
				handler.postDelayed(timer, timeTilNext+600000); // Accept 10 minutes delay
			}
		}
	}
	
	protected void stopTimer() {
		handler.removeCallbacks(timer);
	}
	
	public void setPosition(GeoLocation pos) {
		// Removing the pending timer first keeps at most one timer queued, because updateState may
		// post a new one.
		stopTimer();

		routeState.setPosition(pos, true);

		updateState();
	}
	
	private void updateState() {

		// TODO Hack value of 15 m. Better approach to completion detection?
    	listener.onPathUpdate(routeState.getLegIndex(), routeState.getPathIndex(), routeState.getSegmentProgress(), routeState.getPathDistToLegEnd());
		// Completion uses the straight-line distance to the leg end on the last leg only. Once
		// completed, step and deviation updates are skipped for this position and no new timer is
		// set.
		if (routeState.isLastLeg() && routeState.getLineDistToLegEnd() < 15f) {
			log.info("Reached end of last leg - navigation completed");
			listener.onRouteCompleted();
		} 
		else {
			// Step updates only make sense as long as we are not completed
			if (routeState.getLegIndex() != legIndex || routeState.getStepIndex() != stepIndex) {
				// legIndex and stepIndex hold the last reported step, so onStepUpdate fires only
				// when one of them changes. They are assigned before getInstruction runs because
				// it reads stepIndex.
				legIndex = routeState.getLegIndex();
				stepIndex = routeState.getStepIndex();
				listener.onStepUpdate(legIndex, stepIndex, getInstruction(), routeState.getStepPathStart(), routeState.getStepPathEnd());
			}

			// Update deviation level on any change
			if (active) {
				// The time thresholds match the timer delays: a time deviation of 200000 is above
				// 180000 but not above 600000, so it gives level 1.
				int newTimeDeviation = 0;
				if (routeState.getTimeDeviation() > 600000) {
					newTimeDeviation = 2;
				}
				else if (routeState.getTimeDeviation() > 180000) {
					newTimeDeviation = 1;
				}

				int newDevLevel = 0;
				if (routeState.getSpaceDeviation() > 100) {
					newDevLevel = 2;
				}
				else if (routeState.getSpaceDeviation() > 30) {
					newDevLevel = 1;
				}
				
				// The listener is called only when either level actually changes, and
				// deviationText is then built from both new levels.
				if (newDevLevel != devSpace || newTimeDeviation != devTime) {
					if (newDevLevel != devSpace) log.info("Space deviation changed to level #", null, newDevLevel);
					if (newTimeDeviation != devTime) log.info("Time deviation changed to level #", null, newTimeDeviation);
					devSpace = newDevLevel;
					devTime = newTimeDeviation;
					listener.onDeviationChange(devTime, devSpace, deviationText());
				}

				// Set the next deviation timer, for the level just set
				setTimer();
			}
		}
	}

	/**
	 * Runs when the timer fires before another position arrives and raises the time level one
	 * step. Going from 0 to 1 re-arms the timer for the 600000 ms limit; level 2 arms nothing
	 * further.
	 */
	private void timeout() {
		// First set off time deviation 1 (soon very late)
		if (devTime == 0) {
			devTime = 1;
			log.info("Time deviation raised to level #", null, devTime);
			listener.onDeviationChange(devTime, devSpace, deviationText());
			setTimer();
		}
		// Then raise time deviation to 2 (very late)
		else if (devTime == 1) {
			devTime = 2;
			log.info("Time deviation raised to level #", null, devTime);
			listener.onDeviationChange(devTime, devSpace, deviationText());
		}
	}
	
	/**
	 * Returns null while no step has been reported. A non-empty instruction on the step is
	 * returned as given. Otherwise the text is assembled from string resources: a relative
	 * direction ending in LEFT gives left and any other gives right, so "SLIGHTLY_LEFT" becomes
	 * turn, slightly, left. The street name is appended whenever it is present and not marked
	 * bogus.
	 */
	public String getInstruction() {
		if (stepIndex == -1) return null;
		// The shared builder is cleared on each call, so the returned String must be taken before
		// the next call.
		sb.setLength(0);
		Leg leg = routeState.getLeg();
		Step step = leg.getSteps().get(stepIndex);
		
		if (step.getInstruction() != null && !step.getInstruction().equals("")) {
			return step.getInstruction();
		}

		if (step.getRelativeDir() == null || step.getRelativeDir().equals("")) {
			sb.append(context.getString(R.string.trnav_instruct_walk));
			sb.append(' ').append(step.getAbsoluteDir());
		}
		else {
			// TODO This may not be the right purpose for CONTINUE
			String dir = step.getRelativeDir();
			if (dir.equals("CONTINUE")) {
				sb.append(context.getString(R.string.trnav_instruct_continue));
			}
			else {
				sb.append(context.getString(R.string.trnav_instruct_turn));
				sb.append(' ');
				
				if (dir.startsWith("SLIGHTLY")) {
					sb.append(context.getString(R.string.trnav_instruct_slightly));
					sb.append(' ');
				}
				else if (dir.startsWith("UTURN")) {
					sb.append(context.getString(R.string.trnav_instruct_uturn));
					sb.append(' ');
				}
				
				if (dir.endsWith("LEFT")) {
					sb.append(context.getString(R.string.trnav_instruct_left));
				}
				else {
					sb.append(context.getString(R.string.trnav_instruct_right));
				}

				// Without a usable street name, tell the absolute heading instead
				if ((step.isBogusName() || step.getStreetName() == null) && step.getAbsoluteDir() != null) {
					sb.append(' ');
					sb.append(context.getString(R.string.trnav_instruct_andhead));
					sb.append(' ').append(step.getAbsoluteDir());
				}
			}
		}
		
		if (!step.isBogusName() && step.getStreetName() != null) {
			sb.append(' ');
			sb.append(context.getString(R.string.trnav_instruct_onstreet));
			sb.append(' ').append(step.getStreetName());
		}
		
		return sb.toString();
	}

	/**
	 * Picks one message by priority: critical distance, then critical time, then some distance,
	 * then some time. With both levels at 0 it returns null.
	 */
	private String deviationText() {
		String text;
		if (devSpace == 2) text = context.getString(R.string.trnav_deviate_spacecrit);
		else if (devTime == 2) text = context.getString(R.string.trnav_deviate_timecrit);
		else if (devSpace == 1) text = context.getString(R.string.trnav_deviate_spacesome);
		else if (devTime == 1) text = context.getString(R.string.trnav_deviate_timesome);
		else text = null;
		return text;
	}
	
}
