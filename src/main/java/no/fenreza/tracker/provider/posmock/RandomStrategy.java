/*
 * Random walk at a fixed base speed: each step usually keeps the previous heading with small
 * Gaussian drift. With probability 0.06, or when the heading is negative infinity, it picks a new
 * direction uniformly instead.
 */
package no.fenreza.tracker.provider.posmock;

import java.util.Random;

import no.fenreza.lib.log.Logger;
import no.fenreza.tracker.TrackerPos;

public class RandomStrategy extends MoveStrategy {

	private float speed;
	
	public RandomStrategy(Logger log, Random rand, float moveSpeed, float speedMultiplier) {
		super(log, rand, speedMultiplier);
		// The speed is stored per millisecond: 1.5 m/s becomes 0.0015.
		this.speed = moveSpeed/1000f;
	}
	
	@Override
	public int getStrategyType() {
		return 1;
	}
	
	@Override
	public TrackerPos getPosition(TrackerPos lastPos, long interval) {
		
		double dir;
		if (rand.nextFloat() < 0.06f || lastPos.getHeading() == Float.NEGATIVE_INFINITY) {
			dir = rand.nextDouble()*Math.PI*2;			// general probability for change
		} else {
			dir = lastPos.getHeading()*Math.PI/180.0;	// use previous direction with some variation
			// The drift has a standard deviation of 0.2 rad (about 11°), and the result is wrapped
			// back into 0..2π.
			dir += rand.nextGaussian()/5.0;
			if (dir < 0) dir += Math.PI*2;
			else if (dir > Math.PI*2) dir -= Math.PI*2;
		}
		if (log.isDebug()) log.debug("PositionMock RANDOM dir "+57.29*dir);
		
		// The step length is speed × interval × speedFactor: 0.0015 × 5000 × 1 = 7.5. At dir π/2
		// (heading 90) this adds 6.75e-5 degrees of latitude and no longitude.
		double f = interval*speedFactor;
		double lat = lastPos.getLatitude() + Math.sin(dir)*speed*f*9e-6; 
		double lon = lastPos.getLongitude() + Math.cos(dir)*speed*f*12.5e-6;
		
		TrackerPos pos = new TrackerPos(System.currentTimeMillis(), lat, lon, 0f);
		pos.setHeading((float)(180.0*dir/Math.PI));
		return pos;
	}
}
