package no.fenreza.tracker;

import no.fenreza.lib.util.GeoLocation;

/**
 * Class for storing a spatiotemporal position,
 * including latitude, longitude and time.
 */
public class Position implements GeoLocation {
	/** Latitude in degrees. */
	protected double latitude = 0;
	/** Longitude in degrees. */
	protected double longitude = 0;
	/** Time of the position. */
	protected long timestamp = 0;

	/**
	 * Simple constructor.
	 */
	public Position() {}

	/**
	 * Initialize position with latitude, longitude and timestamp.
	 *
	 * @param lat Latitude in degrees
	 * @param lon Longitude in degrees
	 * @param time Time of position creation
	 */
	public Position(double lat, double lon, long time) {
		latitude = lat;
		longitude = lon;
		timestamp = time;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Returns the margin of error; currently not implemented (returns 0 always).
	 */
	@Override
	public float getMargin() {
		return 0;
	}

	/**
	 * Set the margin of error; not implemented in Position class.
	 */
	public void setMargin(float margin) {
	}

	/**
	 * Compares coordinates only, ignoring timestamp, with exact double equality.
	 */
	@Override
	public boolean isSameLocation(GeoLocation other) {
		if (latitude == other.getLatitude()
				&& longitude == other.getLongitude())
			return true;
		else
			return false;
	}

	/**
	 * Check if this position is outside the specified bounds, and extend them if so. Does not change
	 * this position's coordinates.
	 *
	 * @param min Minimum bounding coordinates, to be updated in-place
	 * @param max Maximum bounding coordinates, to be updated in-place
	 */
	public void updateBounds(GeoLocation min, GeoLocation max) {
		// The bounds must be seeded beforehand, for example from the first position. Starting from
		// 0/0 would keep the origin inside the bounds.
		if(latitude < min.getLatitude())
			min.setLatitude(latitude);
		if(latitude > max.getLatitude())
			max.setLatitude(latitude);
		if(longitude < min.getLongitude())
			min.setLongitude(longitude);
		if(longitude > max.getLongitude())
			max.setLongitude(longitude);
	}

	/**
	 * Uses the same three fields as equals, so equal positions hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(latitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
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
		Position other = (Position) obj;
		// Bit comparison makes NaN equal to NaN, while 0.0 and -0.0 differ. This differs from
		// isSameLocation.
		if (Double.doubleToLongBits(latitude) != Double
				.doubleToLongBits(other.latitude))
			return false;
		if (Double.doubleToLongBits(longitude) != Double
				.doubleToLongBits(other.longitude))
			return false;
		if (timestamp != other.timestamp)
			return false;
		return true;
	}
}
