/*
 * Follows the route by moving the RouteState clock forward by the tick length minus a random
 * amount, then returning the interpolated route point. It is done once the route end is reached.
 */
package no.fenreza.tracker.provider.posmock;

import java.util.Random;

import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.GeoLocation;
import no.fenreza.tracker.TrackerPos;

public class RouteStrategy extends MoveStrategy {
	
	protected RouteState route;

	public RouteStrategy(Logger log, Random rand, float speedMultiplier, RouteState route) {
		super(log, rand, speedMultiplier);
		this.route = route;
	}

	public int getStrategyType() {
		return 2;
	}
	
	public TrackerPos getPosition(TrackerPos lastPos, long interval) {
		double f = (double)interval/30.0;
		// The amount subtracted is interval/30 × (1 + Gaussian), about 150 ± 150 ms for 4500 ms; a
		// draw below -1 makes the clock move more than the interval.
		f += rand.nextGaussian()*f;
		route.incrementTime(interval-(long)f);
		GeoLocation pos = route.getPointOnRoute();
		TrackerPos newPos = new TrackerPos(System.currentTimeMillis(), pos.getLatitude(), pos.getLongitude(), 0f);
		return newPos;
	}
	
	@Override
	public boolean isDone() {
		return route.isAtEnd();
	}
}
