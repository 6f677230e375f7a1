/*
 * A trip record with an id, title, image URI, start and end Place and a Route, read and changed
 * through setters; toString gives a one-line summary.
 */
package no.fenreza.tracker.route;

/**
 * A trip between two places with an optional route and image.
 */
public class Trip {
	private long id;
	private String title;
	private String imageURI;
	private Place startPoint;
	private Place endPoint;
	private Route route;

	public Trip() {}

	/**
	 * Sets the id, title and both places; imageURI and route stay null until their setters are
	 * called.
	 */
	public Trip(long id, String title, Place start, Place end) {
		this.id = id;
		this.title = title;
		startPoint = start;
		endPoint = end;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageURI() {
		return imageURI;
	}

	public void setImageURI(String imageURI) {
		this.imageURI = imageURI;
	}

	public Place getStartPoint() {
		return startPoint;
	}

	public void setStartPoint(Place startPoint) {
		this.startPoint = startPoint;
	}

	public Place getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(Place endPoint) {
		this.endPoint = endPoint;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	@Override
	public String toString() {
		// Null places print as "null": id 7, title Work, start Home and no end give "7 Work (Home
		// - null)". Place.name is read directly because both classes share a package.
		return id + " " + title + " (" + (startPoint == null ? null : startPoint.name) + " - "
				+ (endPoint == null ? null : endPoint.name) + ")";
	}
}
