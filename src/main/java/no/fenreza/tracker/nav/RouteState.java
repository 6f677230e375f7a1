package no.fenreza.tracker.nav;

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
import no.fenreza.tracker.route.Route;
import no.fenreza.tracker.route.Step;

/**
 * Keeps an internal snapshot of current progress on a route. Contains indexes to a graph of route
 * points. Handles updates to position and moves the internal indexes accordingly.
 * This functions mostly as a simple storage class between time, position and progress pointer. It
 * has no prediction logic.
 */
public class RouteState {
    /** Routing data - the Route object reshaped to be easily accessed by index */
    private List<Leg> legs;
    /**
     * One array of points per leg, in path order. Each point's timestamp is interpolated from the
     * leg schedule, or is 0 when the leg has no schedule.
     */
    private GeoLocation[][] paths;
    /**
     * For each leg, the path index where each step starts; null when the leg has no steps. The
     * indexes never decrease, because each step is searched for from the previous step's index.
     */
    private int[][] steps;

    /** Index into routing data */
    private int legIndex = -1;
    /**
     * Lower point of the segment the user is on; the segment runs from pathIndex to pathIndex+1 in
     * paths[legIndex].
     */
    private int pathIndex = -1;
    /**
     * Fraction from 0 to 1 along that segment, from point pathIndex towards pathIndex+1.
     */
    private double segmentProgress = 0;
    private float lineDistToEnd = 0;
    private float spaceDeviation = 0;
    /**
     * Milliseconds; positive means the reported position is later than the schedule.
     */
    private long timeDeviation = 0;

    /**
     * -1 when the current leg has no steps.
     */
    private int stepIndex = -1;
    /**
     * Path indexes bounding the active step. They are recomputed when the step index or the leg
     * changes, or while they are not yet set.
     */
    private int stepPathStart = 0;
    private int stepPathEnd = 0;
    
    private Logger log;
    /**
     * Only used to format times for debug logging.
     */
    private Calendar cal = new GregorianCalendar();

    public RouteState(Route route, Logger l) {
        log = l;

        // Internal arrays with the same data organized differently from the original classes
        legs = route.getLegs();
        // The arrays are created as Position, so storing any other GeoLocation subtype in them
        // would throw ArrayStoreException.
        paths = new Position[legs.size()][];
        steps = new int[legs.size()][];
        for(int i=0; i<legs.size(); i++) {
            // Needs legs, paths and steps assigned first, since createLegData fills paths[i] and
            // steps[i].
            createLegData(i);
        }

        // Start at the first point of the first leg and set the step state for that leg
        legIndex = 0;
        pathIndex = 0;
        // Must come after legIndex is set, because it reads steps[legIndex].
        setLegProperties();
    }

    public Leg getLeg() {
        return legs.get(legIndex);
    }
    public int getLegIndex() {
        return legIndex;
    }
    public boolean isLastLeg() {
        return legIndex == legs.size()-1;
    }

    public int getPathIndex() {
        return pathIndex;
    }
    public GeoLocation[] getLegPath() {
        if(paths != null && legIndex >= 0) return paths[legIndex];
        else return null;
    }
    public boolean atEndOfLegPath() {
        // Also true when the leg path has only one point.
        return pathIndex + 1 >= paths[legIndex].length;
    }
    public double getSegmentProgress() {
        return segmentProgress;
    }

    /**
     * Calculate when is the expected time of arrival at the next position on the path (the next
     * point ahead on the path that the user will reach). If there is no next point on the current
     * leg, the next target will be the first point of the next leg, or the last point on the path
     * if there is no more leg.
     */
    public long getTimeOfNextPoint() {
        long timeTilNext;
        // The returned time is 0 for legs without a schedule, so callers must check for a value
        // greater than 0.
        if(pathIndex+1 < paths[legIndex].length)
            timeTilNext = paths[legIndex][pathIndex+1].getTimestamp();
        else if(legIndex+1 < paths.length)
            timeTilNext = paths[legIndex+1][0].getTimestamp();
        else
            timeTilNext = paths[legIndex][pathIndex].getTimestamp(); // best we can do...
        return timeTilNext;
    }
    
    public int getStepIndex() {
        return stepIndex;
    }
    public int getStepPathStart() {
        return stepPathStart;
    }
    public int getStepPathEnd() {
        return stepPathEnd;
    }

    /**
     * Distance along the path from the current position to the leg end. Example: with progress
     * 0.25 on a 100 m segment followed by a 50 m segment, it gives 75 + 50 = 125 m. It is 0 at the
     * last point.
     */
    public float getPathDistToLegEnd() {
        float distance = 0;
        GeoLocation c1 = paths[legIndex][pathIndex];
        float[] dist = new float[1];

        for(int i=pathIndex+1; i<paths[legIndex].length; i++) {
            GeoLocation c2 = paths[legIndex][i];
            Location.distanceBetween(c1.getLatitude(), c1.getLongitude(), c2.getLatitude(), 
                c2.getLongitude(), dist);

            if(i == pathIndex+1) { // first point - adjust distance by progress on path indicated by segment percentage
                distance += dist[0] * (1.0-segmentProgress);
            }
            else {
                distance += dist[0];
            }

            c1 = c2;
        }
        return distance;
    }
    public float getLineDistToLegEnd() {
        return lineDistToEnd;
    }
    
    /**
     * The distance from the desired path. If it is outside a threshold this means
     * that the user is significantly off the path defined for navigation on this leg.
     */
    public float getSpaceDeviation() {
        return spaceDeviation;
    }
    /**
     * Difference between expected time and time of reported events. This will be large when the
     * user encounters delays that stops her from moving along the path.
     */
    public long getTimeDeviation() {
        return timeDeviation;
    }

    /**
     * Creating an array structure for optimization. Each route step has a start point on a leg so these
     * are indexed on the original leg's geometry list.
     */
    private void createLegData(int leg) {
        log.debug("Creating leg data for leg #", null, leg);
        
        List<Coordinate> clist = legs.get(leg).getPathGeometry();
        // The chosen list must be non-null and non-empty, since the first coordinate is read
        // without a check.
        if(clist == null) clist = legs.get(leg).getStepGeometry(); // fall back to geometry on step level

        long legStartTime = legs.get(leg).getStartTime();
        // The end point's timestamp wins; the leg end time is only used when that timestamp is 0.
        long legStopTime = legs.get(leg).getEndPoint().getTimestamp();
        if(legStopTime == 0) legStopTime = legs.get(leg).getEndTime();
        // Both ends must be positive. Otherwise every point gets the start time, or 0.
        boolean hasTime = legStartTime > 0 && legStopTime > 0;
        
        // Loop over all coordinates on the leg, getting the total real distance on the leg
        float coordDistance = 0;
        Coordinate c1 = clist.get(0);
        float[] dist = new float[1];
        for(int i=1; i<clist.size(); i++) {
            Coordinate c2 = clist.get(i);
            // Coordinate x is used as latitude and y as longitude throughout this class.
            Location.distanceBetween(c1.x, c1.y, c2.x, c2.y, dist);
            coordDistance += dist[0];
            c1 = c2;
        }
        paths[leg] = new Position[clist.size()];

        // For each leg coordinate, store the position from it. If the leg has a time period,
        // compute a timestamp for the point as well. The time for the point is the fraction of the
        // total time span that relates to the point by real distance from start.
        c1 = clist.get(0);
        long nextPosTime = legStartTime > 0 ? legStartTime : 0;
        paths[leg][0] = new Position(c1.x, c1.y, nextPosTime);
        for(int i=1; i<clist.size(); i++) {
            Coordinate c2 = clist.get(i);
            if(hasTime) {
                Location.distanceBetween(c1.x, c1.y, c2.x, c2.y, dist);
                // Example: a 600000 ms leg that is 3000 m long, with a 500 m segment, gives
                // fraction 1/6, so 100000 ms is added. Each cast truncates, so the last point can
                // end a few ms before legStopTime.
                float fraction = dist[0] / coordDistance;
                long timeFraction = (long)((legStopTime-legStartTime) * fraction);
                nextPosTime += timeFraction;
            }
            paths[leg][i] = new Position(c2.x, c2.y, nextPosTime);
            c1 = c2;
        }

        // Save the steps as an array of indexes to the real geo-path for the current leg
        List<Step> slist = legs.get(leg).getSteps();
        float stepsDistance = 0;
        if(slist != null && slist.size() != 0) {
            steps[leg] = new int[slist.size()];
            int index = 0;
            // Match each step to the closest point on the path for the step position
            for(int i=0; i<slist.size(); i++) {
                Step s = slist.get(i);
                stepsDistance += s.getDistance();
                // Starting from the previous step's index keeps steps in path order; a step can
                // never match a point before the previous step.
                index = searchForward(paths[leg], s, index);
                steps[leg][i] = index;
                
                Location.distanceBetween(s.getLatitude(), s.getLongitude(), paths[leg][index].getLatitude(),
                    paths[leg][index].getLongitude(), dist);
                // A step farther than 15 m from its matched point is only logged; the index is
                // still used.
                if(dist[0] > 15.0 && log.isError()) log.error("Step ["+leg+","+i+"] not on leg path");
            }
        }
        else steps[leg] = null;

        if(log.isDebug()) {
            if(hasTime) {
                cal.setTimeInMillis(legStartTime);
                log.debug("Leg start time: " + TimeUtil.getStringHMSh(cal));
                cal.setTimeInMillis(legStopTime);
                log.debug("Leg stop time: " + TimeUtil.getStringHMSh(cal));
            }
            else log.debug("Leg without time schedule");
            log.debug("Leg geo-path: Positions="+paths[leg].length+" - Distance(m)="+coordDistance);
            if(steps[leg] == null) log.debug("Leg step-path: None");
            else log.debug("Leg step-path: Positions="+steps[leg].length+" - Distance(m)="+stepsDistance);
        }
    }

    /**
     * Initial set of step index in the beginning of a new leg.
     */
    private void setLegProperties() {
        if(steps[legIndex] == null) stepIndex = -1; // no steps from search
        else stepIndex = 0; // we are at the first step (next step is an index ahead)
        log.info("Navigation on leg # - transport mode $", legs.get(legIndex).getMode(), legIndex);
    }

    /**
     * Updates the state with a new position of the user. The argument canSwitchLeg tells if the
     * position may move the state on to a later leg of the route.
     */
    public void setPosition(GeoLocation pos, boolean canSwitchLeg) {
        if(log.isDebug()) {
            log.debug("Navigation got new pos " +   pos.getLatitude() + ", " +
                pos.getLongitude());
        }

        // Search forward to get closest point on path
        float[] dist = new float[1];
        // Only search the later legs when switching leg is allowed
        int endLeg = canSwitchLeg ? -1 : legIndex;
        // Legs before the current one are never searched. With endLeg equal to legIndex, only the
        // current leg is searched.
        IndexPair closestPoint = searchForward(paths, legIndex, endLeg, pos);
        GeoLocation point = paths[closestPoint.i1][closestPoint.i2];
        Location.distanceBetween(point.getLatitude(), point.getLongitude(), pos.getLatitude(),
            pos.getLongitude(), dist);
        if(log.isDebug()) {
            log.debug("Closest point is PATHS[" + closestPoint.i1 +
                "][" + closestPoint.i2 + "] - " +
                point.getLatitude() + ", " + point.getLongitude());
        }

        // Get projection on segments
        SegmentProjection firstSeg = null;
        // Segment ending at the closest point, if that point is not the first one.
        if(closestPoint.i2 > 0) {
            GeoLocation before = paths[closestPoint.i1][closestPoint.i2-1];
            firstSeg = getSegmentProjection(before, point, pos);
            firstSeg.legIndex = closestPoint.i1;
            firstSeg.pathIndex = closestPoint.i2-1;
            log.debug("SEG1 projection: $", firstSeg.toString(), 0);
        }
        SegmentProjection secondSeg = null;
        // Segment starting at the closest point, if that point is not the last one.
        if(closestPoint.i2 < paths[closestPoint.i1].length - 1) {
            GeoLocation after = paths[closestPoint.i1][closestPoint.i2+1];
            secondSeg = getSegmentProjection(point, after, pos);
            secondSeg.legIndex = closestPoint.i1;
            secondSeg.pathIndex = closestPoint.i2;
            log.debug("SEG2 projection: $", secondSeg.toString(), 0);
        }
        // If the position is at or beyond the end point of the leg and there is a next leg,
        // continue on the first segment of the next leg
        else if(canSwitchLeg && firstSeg != null && (dist[0] < 15.0 || firstSeg.posSegmentFactor > 1.0)
            && closestPoint.i1 < legs.size()-1) {
            closestPoint.i1 += 1;
            closestPoint.i2 = 0;
            point = paths[closestPoint.i1][closestPoint.i2];
            firstSeg = null;
            // Assumes the next leg's path has at least two points.
            GeoLocation after = paths[closestPoint.i1][closestPoint.i2+1];
            secondSeg = getSegmentProjection(point, after, pos);
            secondSeg.legIndex = closestPoint.i1;
            secondSeg.pathIndex = closestPoint.i2;
            log.debug("Go to next leg, new SEG: $", secondSeg.toString(), 0);
        }
        // Each leg path needs at least two points so that one of the two segments exists here.
        SegmentProjection currentSeg;
        if(firstSeg == null) currentSeg = secondSeg;
        else if(secondSeg == null) currentSeg = firstSeg;
        else if(dist[0] < 15) {
            // Close to the point - use the segment ahead of it
            currentSeg = secondSeg;
        }
        else if(firstSeg.insideSegment() && !secondSeg.insideSegment()) currentSeg = firstSeg;
        else if(!firstSeg.insideSegment()) currentSeg = secondSeg;
        else if(firstSeg.distanceFromLine < secondSeg.distanceFromLine) currentSeg = firstSeg;
        else currentSeg = secondSeg;

        // Check if the point is "before" the last monitored. If it is really close to it,
        // just assume that we are still at the same path point but reported position is varying.
        // This may typically happen under suboptimal GPS rep.
        boolean retainOldIndex = false;
        float distForRetain = 0;
        // Moving backwards on the same leg within 30 m, or within the position's own margin, is
        // treated as GPS jitter, and the old index is kept.
        if(currentSeg.legIndex == legIndex && currentSeg.pathIndex < pathIndex) {
            GeoLocation oldPos = paths[legIndex][pathIndex];
            Location.distanceBetween(oldPos.getLatitude(), oldPos.getLongitude(),
                pos.getLatitude(), pos.getLongitude(), dist);
            distForRetain = dist[0];
            if(distForRetain < 30 || distForRetain < pos.getMargin()) {
                retainOldIndex = true;
            }
        }

        // Saved before setLegProperties can reset stepIndex, so that a step change can be detected
        // below.
        int oldStepIndex = stepIndex;

        // Got the current path point - handle updates that must be done before setting new values,
        // otherwise we have no access to old values for comparing
        if(legIndex != currentSeg.legIndex) {
            legIndex = currentSeg.legIndex;
            setLegProperties();
            oldStepIndex = -2; // new leg, so the step bounds must be set again
        }

        // Get total distance to leg end (THIS IS THE SHORTEST DISTANCE TO END POINT, NOT PATH...)
        GeoLocation legEnd = paths[legIndex][paths[legIndex].length-1];
        Location.distanceBetween(legEnd.getLatitude(), legEnd.getLongitude(), pos.getLatitude(),
            pos.getLongitude(), dist);
        // Straight-line distance, used by the completion check in TransitStrategy.
        lineDistToEnd = dist[0];

        // Update position info based on which segment is the closest.
        // Note that we still have to handle cases where position is in front of first point or has
        // passed the last point.
        if(retainOldIndex) {
            // pathIndex stays unchanged; progress restarts at the kept point.
            spaceDeviation = distForRetain;
            segmentProgress = 0;
        }
        else if(currentSeg.insideSegment()) {
            pathIndex = currentSeg.pathIndex;
            spaceDeviation = currentSeg.distanceFromLine;
            segmentProgress = currentSeg.posSegmentFactor;
        }
        else if(currentSeg.posSegmentFactor < 0) { // before first point
            pathIndex = currentSeg.pathIndex;
            GeoLocation p = paths[legIndex][pathIndex];
            Location.distanceBetween(p.getLatitude(), p.getLongitude(), pos.getLatitude(),
                pos.getLongitude(), dist);
            spaceDeviation = dist[0];
            segmentProgress = 0;
        }
        else {  // after last point
            // The segment's upper point always exists, since the segment was built from it.
            pathIndex = currentSeg.pathIndex + 1; // last point after finished segment
            GeoLocation p = paths[legIndex][pathIndex];
            Location.distanceBetween(p.getLatitude(), p.getLongitude(), pos.getLatitude(),
                pos.getLongitude(), dist);
            spaceDeviation = dist[0];
            segmentProgress = 1.0;
        }
        if(log.isInfo()) log.info("Navigation progress: [" +
            legIndex + "," + pathIndex + "] " + segmentProgress*100 + "% DEV=" + spaceDeviation);

        // Time schedule deviation, interpolated inside the current segment
        long pathTime = paths[legIndex][pathIndex].getTimestamp();
        // A time of 0 marks a leg without a schedule.
        if(pathTime > 0) {
            if(currentSeg.insideSegment() && currentSeg.pathIndex == pathIndex) {
                long diff = paths[legIndex][pathIndex+1].getTimestamp() - pathTime;
                // Example: point times 1000 and 61000 with factor 0.5 give 31000.
                pathTime += diff * currentSeg.posSegmentFactor;
            }
            timeDeviation = pos.getTimestamp() - pathTime;
        }
        else timeDeviation = 0; // no path time available
        if(log.isDebug()) log.debug("Navigation path time deviation (s): " + timeDeviation / 1000);

        // Step changes - if we passed the next step on the path, we consider it the active step

        // Go reverse starting from last step until step hit - NOTE we have no "out of bounds"
        // index for cases where we are past the last step,
        // last step will be used in such cases
        if(stepIndex > -1) {
            // Scans back from the last step to the last one starting at or before pathIndex. Step
            // 0 is used when none does.
            stepIndex = steps[legIndex].length-1;
            while(steps[legIndex][stepIndex] > pathIndex && stepIndex > 0) stepIndex -= 1;
        }
        if(stepIndex != oldStepIndex || stepPathEnd == 0) {
            stepPathStart = 0;
            // Defaults to the whole leg path when the leg has no steps.
            stepPathEnd = paths[legIndex].length - 1;
            if(stepIndex > -1) {
                stepPathStart = steps[legIndex][stepIndex];
                // The last step runs to the end of the leg path.
                if(stepIndex < steps[legIndex].length - 1)
                    stepPathEnd = steps[legIndex][stepIndex + 1];
            }
            if(log.isInfo()) log.info("Navigation step updated to " +
                stepIndex + " - path[" + stepPathStart + " - " + stepPathEnd + "]");
        }
    }

    /**
     * Search for the closest point to a given position, starting at a given index in a given list. Returns the
     * index in the list with the shortest distance from current point. Optimization; returns when a distance < 0.5m is
     * hit, under the assumption that it wont get less.
     */
    private int searchForward(GeoLocation[] list, GeoLocation pos, int start) {
        int closest = 0;
        float[] dist = new float[1];
        float minDist = Float.MAX_VALUE;
        for(int i=start; i<list.length; i++) {
            GeoLocation p = list[i];
            Location.distanceBetween(p.getLatitude(), p.getLongitude(), pos.getLatitude(),
                pos.getLongitude(), dist);
            if(dist[0] < minDist) {
                minDist = dist[0];
                // Returns at the first point closer than 0.5 m, which may not be the nearest one
                // further on.
                if(minDist < .5) return i;
                closest = i;
            }
        }
        return closest;
    }

    /**
     * Search for the closest point to a given position in the legs from startLeg to endLeg (-1 for the last leg)
     * of a given table. Returns the indexes in the table with the shortest distance from current point.
     * Optimization; returns when a distance less than the margin of the position is hit.
     */
    private IndexPair searchForward(GeoLocation[][] table, int startLeg, int endLeg,
        GeoLocation pos) {
        int i1 = 0;
        int i2 = 0;
        float[] dist = new float[1];
        float minDist = Float.MAX_VALUE;
        // -1 means search up to and including the last leg.
        if(endLeg == -1) endLeg = table.length - 1;
        for(int i=startLeg; i<=endLeg; i++) {
            for (int j = 0; j < table[i].length; j++) {
                GeoLocation p = table[i][j];
                Location.distanceBetween(p.getLatitude(), p.getLongitude(), pos.getLatitude(),
                    pos.getLongitude(), dist);
                if (dist[0] < minDist) {
                    minDist = dist[0];
                    // Returns the first point within the position's margin, not necessarily the
                    // nearest.
                    if(minDist < pos.getMargin()) return new IndexPair(i, j); // "on the point" - precision
                    i1 = i;
                    i2 = j;
                }
            }
        }
        return new IndexPair(i1, i2);
    }
    
    private class IndexPair {
        int i1;
        int i2;
        IndexPair(int i1, int i2) {
            this.i1 = i1;
            this.i2 = i2;
        }
    }

    private class SegmentProjection {
        int legIndex;
        int pathIndex; // lower index in a pair
        double posSegmentFactor; // gives location on segment as a ratio
        Position posOnLine; // ...and as a point
        float distanceFromLine; // how far off path is position
        float segmentLength;

        boolean insideSegment() {
            // Both ends are inclusive, so a projection exactly on a point counts as inside.
            return posSegmentFactor >= 0 && posSegmentFactor <= 1;
        }
        @Override
        public String toString() {
            return "L="+segmentLength+"m - proj="+posSegmentFactor+" - dist="+distanceFromLine;
        }
    }

    /**
     * Get information about where a current position projects onto a line given by 2 points. The resulting position
     * on the line will be outside the line segment if the projection falls beyond the points, in general:
     * factor < 0 means the projection lies before the first point
     * factor > 1 means the projection lies beyond the last point
     */
    private SegmentProjection getSegmentProjection(GeoLocation pt1, GeoLocation pt2, GeoLocation pos) {
        SegmentProjection result = new SegmentProjection();

        // Line length
        float[] dist = new float[1];
        Location.distanceBetween(pt1.getLatitude(), pt1.getLongitude(), pt2.getLatitude(),
            pt2.getLongitude(), dist);
        result.segmentLength = dist[0];

        /* Calculating projection points on path segments
         *
         * For the projection P of the position P3 onto the line from P1 to P2 we have:
         * x = x1 + u(x2 - x1)
         * y = y1 + u(y2 - y1)
         * (regarding this as coords is valid only on small distances)
         *
         * The line from P to P3 is perpendicular to the line from P1 to P2, so the dot product
         * of the two direction vectors is 0:
         * (x3 - x)(x2 - x1) + (y3 - y)(y2 - y1) = 0
         * Inserting x and y from above and solving for u gives
         * u = [(x3-x1)(x2-x1) + (y3-y1)(y2-y1)] / [(x2-x1)(x2-x1) + (y2-y1)(y2-y1)]
         */
        double u = (pos.getLatitude()-pt1.getLatitude()) * (pt2.getLatitude()-pt1.getLatitude())
            + (pos.getLongitude()-pt1.getLongitude()) * (pt2.getLongitude()-pt1.getLongitude());
        // Works in degree space, so u is a ratio along the segment, not a distance. Example: pt1
        // (0,0), pt2 (0,2) and pos (1,1) give u = 2/4 = 0.5.
        double uDenom = Math.pow(pt2.getLatitude() - pt1.getLatitude(), 2)
            + Math.pow(pt2.getLongitude() - pt1.getLongitude(), 2);
        u = u / uDenom;
        result.posSegmentFactor = u;

        double lat = pt1.getLatitude() + (pt2.getLatitude() - pt1.getLatitude()) * u;
        double lon = pt1.getLongitude() + (pt2.getLongitude() - pt1.getLongitude()) * u;
        // The projected point has no time, so its timestamp is 0.
        result.posOnLine = new Position(lat, lon, 0);

        // Measured in metres, between the projected point and the reported position.
        Location.distanceBetween(lat, lon, pos.getLatitude(), pos.getLongitude(), dist);
        result.distanceFromLine = dist[0];

        return result;
    }
}
