package no.fenreza.tracker.route;

import no.fenreza.tracker.Position;

/**
 * A named position on a route. The timestamp is the arrival time and departure the time of
 * leaving; 0 means not set.
 */
public class Place extends Position {
	String name;
	private long departure = 0;

	public Place() {}

	public Place(String name, double lat, double lon) {
		super(lat, lon, 0);
		this.name = name;
	}

	public Place(double lat, double lon, long time) {
		super(lat, lon, time);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getDeparture() {
		return departure;
	}

	public void setDeparture(long departure) {
		this.departure = departure;
	}
}
