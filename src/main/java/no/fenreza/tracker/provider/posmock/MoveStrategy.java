/*
 * Base movement model for the mock position source: it holds the logger, random source and speed
 * multiplier shared by subclasses. By default it repeats the last coordinates and heading with a
 * fresh timestamp, reports type 0 and never finishes; subclasses override these with their own
 * movement and type codes.
 */
package no.fenreza.tracker.provider.posmock;

import java.util.Random;

import no.fenreza.lib.log.Logger;
import no.fenreza.tracker.TrackerPos;

public class MoveStrategy {
	
	protected Logger log;
	protected Random rand;
	protected float speedFactor;
	
	public MoveStrategy(Logger log, Random rand, float speedMultiplier) {
		this.log = log;
		this.rand = rand;
		this.speedFactor = speedMultiplier;
	}
	
	public int getStrategyType() {
		return 0;
	}
	
	public void setSpeedMultiplier(float speedMultiplier) {
		speedFactor = speedMultiplier;
	}
	
	public TrackerPos getPosition(TrackerPos lastPos, long interval) {
		TrackerPos pos = new TrackerPos(System.currentTimeMillis(), lastPos.getLatitude(), lastPos.getLongitude(), 0f);
		pos.setHeading(lastPos.getHeading());
		return pos;
	}
	
	public boolean isDone() {
		return false;
	}
}
