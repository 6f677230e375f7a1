/*
 * Turns a list of route legs into timed point sequences and moves a clock along them.
 * setLegProperties stamps each coordinate of the current leg with a time, either spreading the
 * leg's scheduled duration in proportion to distance or, without an end time, using a fixed travel
 * speed. incrementTime advances the clock together with the point and leg indices, and
 * getPointOnRoute interpolates between the two points around the clock. Once the last point of the
 * last leg is passed, atEnd holds the position there.
 */
package no.fenreza.tracker.provider.posmock;

import android.location.Location;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.GeoLocation;
import no.fenreza.lib.util.TimeUtil;
import no.fenreza.tracker.Position;
import no.fenreza.tracker.route.Leg;

public class RouteState {

	private float speedFactor;
	List<Leg> legs;
	int legIndex;
	/**
	 * Points of the current leg with millisecond timestamps; null when built with no legs.
	 */
	GeoLocation[] path;
	long pathTime;
	int pathIndex;
	boolean atEnd = false;
	private Logger log;
	private Calendar cal = new GregorianCalendar();
	
	public RouteState(List<Leg> legs, long startTime, Logger log, float speedFactor) {
		this.log = log;
		this.speedFactor = speedFactor;
		this.legs = legs;
		legIndex = 0;
		if (legs == null || legs.size() <= 0) {
			path= null;
		} else {
			this.pathTime = startTime;
			setLegProperties();
			pathIndex = 0;
		}
	}
	
	public void incrementTime(long secs) {
		pathTime += secs;
		// Every point whose time lies before the clock is skipped, and the next leg is loaded when
		// the current one runs out. A new leg starts at index 0, and the loop keeps skipping if
		// its times are also past. The value is added straight onto the millisecond clock.
		while (!atEnd && path[pathIndex].getTimestamp() < pathTime) {
			pathIndex++;
			if (pathIndex == path.length) {
				if  (legIndex == legs.size()-1) {
					atEnd = true;	// no more legs - route completed
					pathIndex = path.length-1;
				} else {
					legIndex++;
					log.info("RouteState advances to leg #", null, legIndex);
					setLegProperties();
					pathIndex = 0;
				}
			}
		}
		if (log.isDebug()) {
			cal.setTimeInMillis(pathTime);
			log.debug("Found route indices ["+legIndex+","+pathIndex+"] for time "+TimeUtil.getStringHMSh(cal));
		}
	}
	
	public GeoLocation getPointOnRoute() {
		GeoLocation pos;
		// At index 0 there is no earlier point to interpolate from, so the point is returned as it
		// is.
		if (pathIndex == 0 || atEnd) pos = path[pathIndex];
		else {
			GeoLocation piece1 = path[pathIndex-1];
			GeoLocation piece2 = path[pathIndex];
			double time1 = (double)piece1.getTimestamp();
			double time2 = (double) piece2.getTimestamp();
			// Interpolation is linear in time: point times 1000 and 3000 with the clock at 1500
			// give tFrac 0.25, a quarter of the way from piece1 to piece2.
			double tFrac = (pathTime-time1)/(time2-time1);
			Position ppos = new Position();
			ppos.setLatitude(piece1.getLatitude()+(piece2.getLatitude()-piece1.getLatitude())*tFrac);
			ppos.setLongitude(piece1.getLongitude()+(piece2.getLongitude()-piece1.getLongitude())*tFrac);
			pos = ppos;
		}
		return pos;
	}

	public boolean isInActiveLeg() {
		return legs.get(legIndex).isActiveMode();
	}
	
	public boolean isAtEnd() {
		return atEnd;
	}
	
	private void setLegProperties() {
		List<Coordinate> clist = legs.get(legIndex).getPathGeometry();
		// Step geometry is used when there is no path geometry; the list must hold at least one
		// coordinate.
		if (clist == null) clist = legs.get(legIndex).getStepGeometry();
		long legStartTime = legs.get(legIndex).getStartTime();
		// A leg with no start time starts at the current clock.
		if (legStartTime <= 0)  legStartTime = pathTime;
		long legStopTime = legs.get(legIndex).getEndPoint().getTimestamp();
		if (legStopTime <= 0)  legStopTime = legs.get(legIndex).getEndTime();
		float speed = 10;
		// The speed defaults to 10, or 1.5 for active legs, scaled by speedFactor; it is used only
		// when no end time is known.
		if (legs.get(legIndex).isActiveMode()) speed = 1.5f;
		speed *= speedFactor;
		int i;
		float coordDistance = 0;
		Coordinate c1 = clist.get(0);
		float[] dist = new float[1];
		for (i=1; i<clist.size(); i++) {
			Coordinate c2 = clist.get(i);
			// Coordinates are read with x as latitude and y as longitude.
			Location.distanceBetween(c1.x, c1.y, c2.x, c2.y, dist);
			coordDistance += dist[0];
			c1 = c2;
		}
		path = new Position[clist.size()];
		c1 = clist.get(0);
		long nextPosTime = legStartTime;
		path[0] = new Position(c1.x, c1.y, nextPosTime);
		for (i = 1; i<clist.size(); i++) {
			Coordinate c2 = clist.get(i);
			Location.distanceBetween(c1.x, c1.y, c2.x, c2.y, dist);
			long timeFraction;
			if (legStopTime > 0) {
				float fraction = dist[0]/coordDistance;
				// Each segment gets the share of the leg's duration that matches its share of the
				// length: a 200 m segment of a 1000 m leg lasting 600000 ms gets 120000 ms.
				timeFraction = (long) ((legStopTime-legStartTime)*fraction);
			} else timeFraction = (long)(1000f*dist[0]/speed);
			nextPosTime += timeFraction;
			path[i] = new Position(c2.x, c2.y, nextPosTime);
			c1 = c2;
		}
		if (log.isDebug()) {
			cal.setTimeInMillis(legStartTime);
			log.debug("Leg start time: "+TimeUtil.getStringHMSh(cal));
			cal.setTimeInMillis(nextPosTime);
			log.debug("Leg stop time: "+TimeUtil.getStringHMSh(cal));
			log.debug("Leg path: Positions="+path.length+" - Distance(m)="+coordDistance);
		}
	}
}
