/*
 * Base for navigation strategies that follow one leg of a route. It holds the route state, the
 * listener to report to, and a Handler used by subclass timers. activate and deactivate start and
 * stop the subclass timer, and callers set the route before activating. The constructor copies leg
 * and step indices and deviation levels from a previous strategy, so replacing the strategy at a
 * leg change keeps progress. The Handler binds to the Looper of the thread that builds the
 * strategy.
 */
package no.fenreza.tracker.nav;

import android.content.Context;
import android.os.Handler;

import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.GeoLocation;

public abstract class NavigationStrategy {

	protected boolean active = false;
	protected RouteState routeState;
	/**
	 * -1 means no leg or step reached yet, unless values were copied from an older strategy.
	 */
	protected int legIndex = -1, stepIndex = -1, devTime = 0, devSpace = 0;
	protected Logger log;
	protected Context context;
	protected NavigationListener listener;
	protected Handler handler;
	
	public NavigationStrategy(Logger logger, Context context, NavigationListener listener, NavigationStrategy old) {
		log = logger;
		this.context = context;
		handler = new Handler();
		this.listener = listener;
		if (old != null) {
			legIndex = old.legIndex;
			stepIndex = old.stepIndex;
			devTime = old.devTime;
			devSpace = old.devSpace;			
		}
	}
	
	/**
	 * Setting a route does not restart the timer; activate has to be called afterwards.
	 */
	public void setRoute(RouteState route) {
		// stop any running timer before switching route
		stopTimer();
		routeState = route;
	}
	
	public abstract void setPosition(GeoLocation position);
	public abstract String getInstruction();
	
	public void activate() {
		active = true;
		setTimer();
	}
	
	/**
	 * Stops the timer before clearing the flag, so the strategy is still marked active while the
	 * timer is being stopped.
	 */
	public void deactivate() {
		stopTimer();
		active = false;
	}
	
	protected abstract void setTimer();
	protected abstract void stopTimer();

	public int getTimeDeviation() {
		return devTime;
	}
	
	public int getSpaceDeviation() {
		return devSpace;
	}
	
}
