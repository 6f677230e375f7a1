package no.fenreza.tracker.route;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.util.GeoLocation;

/**
 * Represents one leg of a route.
 * 
 *
 */
public class Leg implements DataItem<Leg> {
	
	/**
	 * Defaults to 0; a positive value should only come from the data source.
	 */
	private long id;
	public long getId() {
		return id;
	}
	
	/**
	 * Set the ID for this leg. Should not be set to a non-zero positive 
	 * number unless this id has been read from the data source.
	 * 
	 * @param id
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	private String mode =  null;
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	
	/**
	 * Should we show this leg in a walk step style?
	 * @return
	 */
	public boolean isActiveMode() {
		// Requires a non-null mode. Matching ignores case, so "walk" and "Walk" count as active
		// too. Any other mode is treated as a transit leg by Route.hasTransitLegs.
		return mode.equalsIgnoreCase("WALK") ||
				mode.equalsIgnoreCase("DRIVING");
	}

	private String legId = null;	
	public String getLegId() {
		return legId;
	}
	public void setLegId(String legId) {
		this.legId = legId;
	}

	private String legName = null;
	/**
	 * An explicit name wins. The fallback is built only when both points exist and the start point
	 * has a name.
	 */
	public String getLegName() {
		// if we don't have a name, try to create a name from the start and end points
		return (legName!=null? legName : 
			(startPoint==null || endPoint==null || startPoint.name==null? 
				null : startPoint.name + " - " + endPoint.name));
	}
	public void setLegName(String legName) {
		this.legName = legName;
	}

	private String headsign = null;
	public String getHeadsign() {
		return headsign;
	}
	public void setHeadsign(String headsign) {
		this.headsign = headsign;
	}

	private String agencyName = null;
	public String getAgencyName() {
		return agencyName;
	}
	public void setAgencyName(String agencyName) {
		this.agencyName = agencyName;
	}
	
	private String legColor = null;
	public String getLegColor() {
		return legColor;
	}
	public void setLegColor(String routeColor) {
		this.legColor = routeColor;
	}
	
	private boolean interline = false;	
	public boolean isInterline() {
		return interline;
	}
	public void setInterline(boolean interline) {
		this.interline = interline;
	}

	protected String customString1 = null;
	public String getCustomString1() {
		return customString1;
	}
	public void setCustomString1(String customString1) {
		this.customString1 = customString1;
	}
	
	protected String customString2 = null;
	public String getCustomString2() {
		return customString2;
	}
	public void setCustomString2(String customString2) {
		this.customString2 = customString2;
	}

	private long startTime = 0;
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	private long endTime = 0;	
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	private long duration = -1;
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	private float distance = 0.0f;
	public float getDistance() {
		return distance;
	}
	public void setDistance(float distance) {
		this.distance = distance;
	}

	/**
	 * Encoded polyline string. When it is set, getPathGeometry decodes it and ignores the steps.
	 */
	private String legGeometry = null;
	public String getEncodedPLB() {
		return legGeometry;
	}
	public void setEncodedPLB(String legGeometry) {
		this.legGeometry = legGeometry;		
	}
	/**
	 * Returns null rather than an empty list when there is neither an encoded path nor any step
	 * geometry.
	 */
	public List<Coordinate> getPathGeometry() {
		List<Coordinate> result;
		if (legGeometry==null) {
			if (steps != null && steps.size() > 0) {
				result = new ArrayList<Coordinate>();
				Coordinate last = null;
				for (Step s : steps) {
					List<Coordinate> sub = s.getPathGeometry();
					if (sub != null) {
						int i = 0;
						// Consecutive step paths usually share a vertex, so a first point equal in
						// 2D to the previous last point is skipped. Step paths [A,B] and [B,C]
						// give [A,B,C], not [A,B,B,C].
						if (last != null && sub.get(0).equals2D(last)) {
							i++;
						}
						for (; i < sub.size(); i++) {
							last = sub.get(i);
							result.add(last);
						}
					}
				}
				// An empty result is turned into null, so callers only need a null check.
				if (result.size() <= 0) result = null;
			} else 
				result = null;
		} else {
			// Only the encoded point string is passed; the other bean fields are left empty.
			result = Step.decode(legGeometry);
		}
		return result;
	}

	/**
	 * Returns the geometric coordinates along this leg's path. Unlike 
	 * {@link #getPathGeometry()}, this method always uses the steps in 
	 * this leg, and does not care about the coded path.
	 * 
	 * @return
	 */
	public List<Coordinate> getStepGeometry() {
		List<Coordinate> result;
		if (steps != null && steps.size() > 0) {
			// Sized for one coordinate per step plus a possible extra end point.
			result = new ArrayList<Coordinate>(steps.size() + 1);
			for (Step st : steps) {
				// The Coordinate's x holds the latitude and y the longitude.
				result.add(new Coordinate(st.getLatitude(), st.getLongitude()));
			}
			// if we have an endpoint that does not correspond with the steps,
			// add that to the result list too
			Step last = steps.get(steps.size() - 1);
			// The end point is appended only when it differs from the last step, so it is never
			// listed twice.
			if (endPoint != null && !endPoint.isSameLocation(last)) {
				result.add(new Coordinate(endPoint.getLatitude(), endPoint.getLongitude()));
			} 
		} else if (startPoint != null && endPoint != null) {
			// Without steps the path is a straight two-point segment. If either end is missing the
			// result is null.
			result = new ArrayList<Coordinate>(2);
			result.add(new Coordinate(startPoint.getLatitude(), startPoint.getLongitude()));
			result.add(new Coordinate(endPoint.getLatitude(), endPoint.getLongitude()));			
		} else
			result = null;
		return result;
	}
	
	private String imageURI = null;
	
	public String getImageURI() {
		return imageURI;
	}
	
	public void setImageURI(String imageURI) {
		this.imageURI = imageURI;
	}
	
	private Place startPoint;
	public Place getStartPoint() {
		return startPoint;
	}
	public void setStartPoint(Place startPoint) {
		this.startPoint = startPoint;
	}

	private Place endPoint;
	public Place getEndPoint() {
		return endPoint;
	}
	public void setEndPoint(Place endPoint) {
		this.endPoint = endPoint;
	}
	
	private List<Step> steps;
	public List<Step> getSteps() {
		return steps;
	}
	public void setSteps(List<Step> steps) {
		this.steps = steps;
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
		if (steps != null) {
			// Coordinates must be exactly equal, with no tolerance. The first matching step wins.
			for (int i = 0; result==null && i<steps.size(); i++) {
				Step s = steps.get(i);
				if (s.getLatitude()==lat && s.getLongitude()==lng) result = s;
			}
		}
		return result;
	}
	
	/**
	 * Adds a new step to this leg at the given index. This will also 
	 * set the start and end points if the new step has been added at the 
	 * beginning or end of the leg.
	 * 
	 * @param newStep
	 * @param index
	 */
	public void addStep(Step newStep, int index) {
		if (steps == null) steps = new ArrayList<Step>();
		// An index that is negative or past the end appends the step. The index is reset to the
		// append position so the end-point checks below see where it went.
		if (index < 0 || index >= steps.size()) {
			index = steps.size();
			steps.add(newStep);
		} else {
			steps.add(index, newStep);
		}
		// On an empty leg the new step is both first and last, so start and end are both set to
		// it.
		if (index == 0) {
			if (startPoint == null) startPoint = new Place();
			startPoint.setLatitude(newStep.getLatitude());
			startPoint.setLongitude(newStep.getLongitude());
		}
		if (index == steps.size()-1) {
			if (endPoint == null) endPoint = new Place();
			endPoint.setLatitude(newStep.getLatitude());
			endPoint.setLongitude(newStep.getLongitude());
		}
	}
	
	/**
	 * Replaces the step at the given index with the provided new 
	 * step.
	 * 
	 * @param newStep
	 * @param index
	 */
	public void replaceStep(Step newStep, int index) {
		// An index at or past the end is ignored. End points are not touched here;
		// Route.replaceStep updates them.
		if (steps != null && steps.size() > index) {
			steps.set(index, newStep);
		}
	}
	
	/**
	 * Deletes the given step from this leg.
	 * 
	 * @param step
	 */
	public boolean deleteStep(Step step) {
		// Removes the first step equal to the argument. Start and end points are left as they
		// were.
		return (steps != null? steps.remove(step) : false);
	}
	
	/**
	 * Replaces all image URIs that exactly match the given old URI
	 * with the given new URI.
	 * 
	 * @param oldURI
	 * @param newURI
	 */
	public void replaceURI(String oldURI, String newURI) {
		// oldURI must be non-null. A null imageURI never matches.
		if (oldURI.equals(imageURI)) 
			imageURI = newURI;
		if (steps != null) {
			for (Step s : steps) 
				s.replaceURI(oldURI, newURI);
		}
	}
	
	/**
	 * Updates the leg's endpoint with the given location.
	 * 
	 * @param lat
	 * @param lng
	 */
	public void updateEndPoint(double lat, double lng) {
		if (endPoint==null) endPoint = new Place();
		endPoint.setLatitude(lat);
		endPoint.setLongitude(lng);
	}
	
	/**
	 * Updates the leg's start and end points based on its internal steps. 
	 * The start point is always updated from the steps, but the end points
	 * are only updated if 'endFromSteps' is set to <code>true</code>.
	 * This method should be called after the steps have been changed.
	 * This method does not change the step coordinates in any way.
	 * 
	 * @param endFromSteps
	 * @return 
	 */
	public boolean updateEndPointsFromSteps(boolean endFromSteps) {
		boolean result = false;
		// With null or empty steps, both points stay unchanged and false is returned.
		if (steps != null && steps.size() != 0) {
			if (endFromSteps) {
				if (endPoint == null) endPoint = new Place();
				Step s = steps.get(steps.size() - 1);
				endPoint.setLatitude(s.getLatitude());
				endPoint.setLongitude(s.getLongitude());
			}
			if (startPoint == null) startPoint = new Place();
			Step s = steps.get(0);
			// The result reports only a change of the start point. Route uses it to move the
			// previous leg's end.
			if (!startPoint.isSameLocation(s)) {
				startPoint.setLatitude(s.getLatitude());
				startPoint.setLongitude(s.getLongitude());
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Reverses this leg's steps and switches its start / endpoints.
	 * 
	 * @param startStep
	 * @param returnLast
	 * @return
	 */
	public Step reverse(Step startStep, boolean returnLast) {
		// swap start and end points
		Place temp = startPoint;
		// The Place objects themselves are swapped; they are not recomputed from the steps.
		startPoint = endPoint;
		endPoint = temp;
		
		// reverse path steps
		Step result = null;
		if (steps != null && steps.size() > 0) {
			List<Step> newSteps = new ArrayList<Step>();
			if (startStep != null) newSteps.add(startStep);
			// Stops before index 0 because the original first step is handled separately. It is
			// returned to the caller or appended last. For steps [a,b,c] with startStep x and
			// returnLast false, the result is [x,c,b,a].
			for (int i = steps.size()-1; i>0; i--) {
				newSteps.add(steps.get(i));
			}
			result = steps.get(0);
			steps = newSteps;
			if (!returnLast) {
				steps.add(result);
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Updates the given bounds with this leg's bounds.
	 * 
	 * @param min
	 * @param max
	 */
	public void findBounds(GeoLocation min, GeoLocation max) {
		if (startPoint != null) startPoint.updateBounds(min, max);
		if (endPoint != null) endPoint.updateBounds(min, max);
		if (steps != null) {
			for (Step s : steps) {
				s.updateBounds(min, max);
			}
		}
	}
	
	@Override
	public int hashCode() {
		// Covers exactly the fields compared in equals. id, imageURI and the custom strings are
		// left out of both. Keep the two methods in step when fields change.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((agencyName == null) ? 0 : agencyName.hashCode());
		result = prime * result + Float.floatToIntBits(distance);
		result = prime * result + (int) (duration ^ (duration >>> 32));
		result = prime * result
				+ ((endPoint == null) ? 0 : endPoint.hashCode());
		result = prime * result + (int) (endTime ^ (endTime >>> 32));
		result = prime * result
				+ ((headsign == null) ? 0 : headsign.hashCode());
		// The same constants Boolean.hashCode uses.
		result = prime * result + (interline ? 1231 : 1237);
		result = prime * result
				+ ((legColor == null) ? 0 : legColor.hashCode());
		result = prime * result
				+ ((legGeometry == null) ? 0 : legGeometry.hashCode());
		result = prime * result + ((legId == null) ? 0 : legId.hashCode());
		result = prime * result
				+ ((legName == null) ? 0 : legName.hashCode());
		result = prime * result + ((mode == null) ? 0 : mode.hashCode());
		result = prime * result
				+ ((startPoint == null) ? 0 : startPoint.hashCode());
		result = prime * result + (int) (startTime ^ (startTime >>> 32));
		result = prime * result + ((steps != null) ? steps.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a Leg.
		if (getClass() != obj.getClass())
			return false;
		Leg other = (Leg) obj;
		if (agencyName == null) {
			if (other.agencyName != null)
				return false;
		} else if (!agencyName.equals(other.agencyName))
			return false;
		if (Float.floatToIntBits(distance) != Float
				.floatToIntBits(other.distance))
			return false;
		if (duration != other.duration)
			return false;
		if (endPoint == null) {
			if (other.endPoint != null)
				return false;
		} else if (!endPoint.equals(other.endPoint))
			return false;
		if (endTime != other.endTime)
			return false;
		if (headsign == null) {
			if (other.headsign != null)
				return false;
		} else if (!headsign.equals(other.headsign))
			return false;
		if (interline != other.interline)
			return false;
		if (legColor == null) {
			if (other.legColor != null)
				return false;
		} else if (!legColor.equals(other.legColor))
			return false;
		if (legGeometry == null) {
			if (other.legGeometry != null)
				return false;
		} else if (!legGeometry.equals(other.legGeometry))
			return false;
		if (legId == null) {
			if (other.legId != null)
				return false;
		} else if (!legId.equals(other.legId))
			return false;
		if (legName == null) {
			if (other.legName != null)
				return false;
		} else if (!legName.equals(other.legName))
			return false;
		if (mode == null) {
			if (other.mode != null)
				return false;
		} else if (!mode.equals(other.mode))
			return false;
		if (startPoint == null) {
			if (other.startPoint != null)
				return false;
		} else if (!startPoint.equals(other.startPoint))
			return false;
		if (startTime != other.startTime)
			return false;
		if (steps == null) {
			if (other.steps != null)
				return false;
		} else if (!steps.equals(other.steps))
			return false;
		return true;
	}
	
	@Override
	public int compareTo(Leg another) {
		// Orders by start time alone. Legs with the same start time compare as 0 even when equals
		// is false.
		return (startTime == another.startTime ? 0 :
			startTime > another.startTime ? 1 : -1);
	}
}
