/*
 * Moves in a straight line toward the route's current point at moveSpeed × speedFactor without
 * advancing the route clock. It reports done once a step would reach that point, which lets
 * PosMockProvider switch back to route following.
 */
package no.fenreza.tracker.provider.posmock;

import android.location.Location;

import java.util.Random;

import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.GeoLocation;
import no.fenreza.tracker.TrackerPos;

public class ReturnStrategy extends MoveStrategy {

	private float speed;
	protected RouteState route;
	private boolean done = false;
	
	public ReturnStrategy(Logger log, Random rand, float speedMultiplier, RouteState route, float moveSpeed) {
		super(log, rand, speedMultiplier);
		this.route = route;
		this.speed = moveSpeed/1000f;
	}
	
	public int getStrategyType() {
		return 3;
	}

	public TrackerPos getPosition(TrackerPos lastPos, long interval) {
		GeoLocation pos = route.getPointOnRoute();
		double walkDist = (double)interval*speedFactor*speed;
		float[] dist = new float[1];
		Location.distanceBetween(lastPos.getLatitude(), lastPos.getLongitude(), pos.getLatitude(), pos.getLongitude(), dist);
		
		// This is the share of the remaining gap covered in this step: 5000 ms at 0.0015 m/ms
		// covers 7.5 m, so with 30 m left the step goes a quarter of the way.
		double distFrac = walkDist / (double) dist[0];
		if (log.isDebug()) log.debug("PositionMock returning to route, fraction of distance: "+distFrac);
		
		TrackerPos newPos;
		if (distFrac < 1.0) {
			done = false;
			double lat = lastPos.getLatitude()+(pos.getLatitude()-lastPos.getLatitude())*distFrac; 
			double lon = lastPos.getLongitude()+(pos.getLongitude()-lastPos.getLongitude())*distFrac;
			newPos = new TrackerPos(System.currentTimeMillis(), lat, lon, 0f);
		} else {
			// A step that would reach or pass the route point lands on it. A zero distance gives
			// an infinite or NaN fraction, which fails the < 1 test and also counts as arrival.
			done = true;
			newPos = new TrackerPos(System.currentTimeMillis(), pos.getLatitude(), pos.getLongitude(), 0f);
		}
		return newPos;
	}
	
	@Override
	public boolean isDone() {
		return done;
	}
}
