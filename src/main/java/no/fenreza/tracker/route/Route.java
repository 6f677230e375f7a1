package no.fenreza.tracker.route;

import java.util.ArrayList;
import java.util.List;

import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.util.GeoLocation;

/**
 * Represents a route made up of legs.
 * 
 *
 */
public class Route implements DataItem<Route> {

	private long id;
	public long getId() { 
		return id; 
	}
	
	/**
	 * Set the ID of this route. Should not be set to any 
	 * non-zero positive number, unless this ID has been
	 * retrieved from the data source.
	 * @param id
	 */
	public void setId(long id) {
		this.id= id;
	}
	/**
	 * Start time of the journey, equal to the start time of the first 
	 * leg, or 0 if there are no legs.
	 * 
	 * @return
	 */
	public long getStartTime() { 
		// Derived from the first leg, not stored, so reordering legs changes it.
		return (legs==null || legs.size()==0 ? 0 : 
			legs.get(0).getStartTime()); 
	}

	/**
	 * Returns the sum of the durations of all legs.
	 *  
	 * @return
	 */
	public long getDuration() {
		long duration = 0;
		if (legs != null) {
			for (Leg l : legs) {
				duration += l.getDuration();
			}
		}
		return duration;
	}
		
	private long walkTime = -1;
	public long getWalkTime() {
		return walkTime;
	}
	public void setWalkTime(long walkTime) {
		this.walkTime = walkTime;
	}
	
	private long transitTime = -1;
	public long getTransitTime() {
		return transitTime;
	}
	public void setTransitTime(long transitTime) {
		this.transitTime = transitTime;
	}
	
	private long waitingTime = -1;
	public long getWaitingTime() {
		return waitingTime;
	}
	public void setWaitingTime(long waitingTime) {
		this.waitingTime = waitingTime;
	}
	
	private float walkDistance = 0;
	public float getWalkDistance() {
		return walkDistance;
	}
	public void setWalkDistance(float walkDistance) {
		this.walkDistance = walkDistance;
	}
	
	private float elevationLost = 0;
	public float getElevationLost() {
		return elevationLost;
	}
	public void setElevationLost(float elevationLost) {
		this.elevationLost = elevationLost;
	}
	
	private float elevationGained = 0;	
	public float getElevationGained() {
		return elevationGained;
	}
	public void setElevationGained(float elevationGained) {
		this.elevationGained = elevationGained;
	}

	/**
	 * Returns <code>true</code> if at least one leg of this route is 
	 * a 'real' transit leg (i.e. it is a leg reflecting a transit service, 
	 * and not just an active leg). 
	 * 
	 * @return
	 */
	public boolean hasTransitLegs() {
		// An empty or null leg list means no transit legs. Every leg needs a non-null mode,
		// because isActiveMode reads it.
		if (legs != null) {
			for (Leg l : legs) {
				if (!l.isActiveMode()) return true;
			}			
		}
		return false;
	}
	
	private List<Leg> legs;
	public List<Leg> getLegs() {
		return legs;
	}

	public void setLegs(List<Leg> legs) {
		this.legs = legs;
	}

	/**
	 * Adds a new step to this route and returns the leg which the 
	 * step was added to. If 'legIndex' is out of range, a new leg is 
	 * added at the end; if 'stepIndex' is out of range, the step is 
	 * added at the end of the leg.
	 * 
	 * This method will also update the leg end points.
	 * 
	 * @param step
	 * @param legIndex
	 * @param stepIndex
	 */
	public Leg addStep(Step step, int legIndex, int stepIndex) {
		// find the leg to which the step should be added
		if (legs == null) legs = new ArrayList<Leg>();
		Leg leg;
		// An out-of-range legIndex creates a new empty leg at the end. Its first step then sets
		// both its start and end.
		if (legIndex < 0 || legIndex >= legs.size()) {
			leg = new Leg(); 
			legs.add(leg);
		} else {
			leg = legs.get(legIndex);
		}
		
		// add the step to the leg
		leg.addStep(step, stepIndex);
		
		// update non-step leg ends based on the new added step
		updateLegEnds();
		
		return leg;
	}
	
	/**
	 * Replaces the given step in this route with the provided
	 * new step. This method will also update the end points
	 * of this route's legs, if necessary.
	 * 
	 * @param newStep
	 * @param legIndex
	 * @param stepIndex
	 */
	public void replaceStep(Step newStep, int legIndex, int stepIndex) {
		// Indexes past the last leg are ignored.
		if (legs == null || legs.size() <= legIndex) return;
		Leg leg = legs.get(legIndex);
		leg.replaceStep(newStep, stepIndex);
		
		// update leg end points
		boolean updated = leg.updateEndPointsFromSteps(legIndex==legs.size()-1);
		
		// update the end point of the previous leg
		if (updated && legIndex > 0) {
			Place start = leg.getStartPoint();
			legs.get(legIndex-1).updateEndPoint(start.getLatitude(), 
					start.getLongitude());
		}		
	}	
		
	/**
	 * Deletes the given step from this route.
	 * 
	 * @param step
	 * @return
	 */
	public boolean deleteStep(Step step) {
		if (legs == null) return false;
		// first, find the step
		for (int i = 0; i < legs.size(); i++) {
			Leg l = legs.get(i);
			// Only the first leg holding an equal step is changed, and the search stops there.
			if (l.deleteStep(step)) {
				// remove empty legs
				if (l.getSteps().size() == 0 && legs.size() > 1) {				
					legs.remove(i);
					updateLegEnds();
				} else {
					// update the leg's end points
					boolean updated = l.updateEndPointsFromSteps(
							i==legs.size() - 1);					
					
					// update the previous leg's end, if not the first leg
					if (updated && i > 0) {
						Place start = l.getStartPoint();
						legs.get(i-1).updateEndPoint(
								start.getLatitude(), start.getLongitude());						
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Updates the leg end locations based on the start points of the
	 * next leg. This method does not update the first leg's start point,
	 * nor the last leg's end point, but sets all other 
	 * leg's end points to be equal to the immediate next legs's start
	 * points.
	 * 
	 */
	public void updateLegEnds() {
		// With zero or one leg there is no joint to align.
		if (legs == null || legs.size() <= 1) return;
		
		Leg leg = legs.get(0);
		// For three legs this sets end0 = start1 and end1 = start2. A leg whose successor has a
		// null start keeps its end.
		for (int i = 1; i < legs.size(); i++) {
			Place start = legs.get(i).getStartPoint();
			if (start != null)
				leg.updateEndPoint(start.getLatitude(), 
					start.getLongitude());
			leg = legs.get(i);
		}		
	}

	/**
	 * Reverses the order of this route's legs, leg steps / paths, and 
	 * swaps the existing start / end points of legs. Note that this 
	 * method does not update the trip point end times or distances.
	 */
	public void reverse() {
		if (legs == null || legs.size() <= 0) return;
		
		List<Leg> newLegs = new ArrayList<Leg>();
		Step s = null;
		// Legs are walked from last to first. Each leg except the original first hands its first
		// step to the next leg processed, which prepends it. For legs [a,b] and [c,d] the result
		// is [[d],[c,b,a]].
		for (int i = legs.size() - 1; i >= 0; i--) {
			Leg leg = legs.get(i);
			s = leg.reverse(s, i>0);
			newLegs.add(leg);
		}
		// The Leg objects are reused and changed in place. Only the list is new.
		legs = newLegs;
	}
	
	/**
	 * Counts and returns the total number of steps in this route.
	 * 
	 * @return
	 */
	public int numberOfSteps() {
		int count = 0;
		if (legs != null) {
			for (Leg l : legs) {
				// Legs with null steps count as zero.
				if (l.getSteps() != null) 
					count += l.getSteps().size();
			}
		}
		return count;
	}
	
	/**
	 * Returns the step with the given (zero-based) leg and step index. This 
	 * method is inefficient for accessing many steps. See 
	 * {@link #findStep(double, double) findStep} method.
	 * 
	 * @param leg
	 * @param step
	 * @return
	 */
	public Step getStep(int leg, int step) {
		// Returns null when either index is past the end.
		if (legs != null && legs.size() > leg) {
			List<Step> steps = legs.get(leg).getSteps();
			if (steps != null && steps.size() > step) {
				return steps.get(step);
			}
		}
		return null;
	}
	
	/**
	 * Finds the step associated with the given location.
	 * 
	 * @param lat
	 * @param lng
	 * @return
	 */
	public Step findStep(double lat, double lng) {
		Step result = null;
		if (legs != null) {
			// Legs are searched in order, and the first match in any leg is returned.
			for (int i = 0; result==null && i<legs.size(); i++) {
				result = legs.get(i).findStep(lat, lng);
			}
		}
		return result;
	}
	
	/**
	 * Finds the bounds of this route.
	 * 
	 * @param min
	 * @param max
	 */
	public void findBounds(GeoLocation min, GeoLocation max) {
		if (legs != null) {
			for (Leg l : legs) {
				l.findBounds(min, max);
			}
		}
	}
	
	/**
	 * Replaces all image URIs matching the given old URI with the 
	 * given new URI string.
	 * @param oldURI
	 * @param newURI
	 */
	public void replaceURI(String oldURI, String newURI) {
		if (legs != null) {
			for (Leg l : legs)
				l.replaceURI(oldURI, newURI);
		}
	}

	 /**
	  * All routes compare as equal.
	 */
	@Override
	public int compareTo(Route another) {
		return 0;
	}
	
	@Override
	public int hashCode() {
		// id is left out, and start time and duration are derived from the legs, so equality rests
		// on the stored totals and the leg list.
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(elevationGained);
		result = prime * result + Float.floatToIntBits(elevationLost);
		result = prime * result + ((legs == null) ? 0 : legs.hashCode());
		result = prime * result + (int) (transitTime ^ (transitTime >>> 32));
		result = prime * result + (int) (waitingTime ^ (waitingTime >>> 32));
		result = prime * result + Float.floatToIntBits(walkDistance);
		result = prime * result + (int) (walkTime ^ (walkTime >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Route other = (Route) obj;
		if (Float.floatToIntBits(elevationGained) != Float
				.floatToIntBits(other.elevationGained))
			return false;
		if (Float.floatToIntBits(elevationLost) != Float
				.floatToIntBits(other.elevationLost))
			return false;
		if (legs == null) {
			if (other.legs != null)
				return false;
		} else if (!legs.equals(other.legs))
			return false;
		if (transitTime != other.transitTime)
			return false;
		if (waitingTime != other.waitingTime)
			return false;
		if (Float.floatToIntBits(walkDistance) != Float
				.floatToIntBits(other.walkDistance))
			return false;
		if (walkTime != other.walkTime)
			return false;
		return true;
	}

}
