/*
 * Holds one recorded location fix: coordinates, accuracy, speed, timestamp and an optional
 * address, plus an id that starts at -1 and a validity flag. Positions sort by timestamp alone,
 * while equals and hashCode use every field. Two fixes with the same time therefore compare as 0
 * but are equal only when all their values match.
 */
package no.fenreza.findit.android.model;

import java.util.Calendar;
import java.util.GregorianCalendar;

import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.util.TimeUtil;

public class Position implements DataItem<Position> {
	
	long id = -1;
	boolean valid = true;
	
	double latitude = 0f;
	double longitude = 0f;
	
	float accuracy = 0f;
	float speed = 0f;
	long timestamp;
	
	String address = null;
	
	/**
	 * One calendar shared by all instances, reset from timestamp before each toString call formats
	 * it.
	 */
	private static Calendar cal = new GregorianCalendar();
	
	@Override
	public long getId() {
		return id;
	}

	@Override
	public int compareTo (Position another) {
		return Long.compare(this.timestamp, another.timestamp);
	}
	
	@Override
	public String toString() {
		cal.setTimeInMillis(timestamp);
		return "[" + TimeUtil.getStringDMYHM(cal) + ", " + latitude + ", " + longitude + "]";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Bit patterns are hashed so that the hash agrees with equals, which also compares bits.
		result = prime * result + Float.floatToIntBits(accuracy);
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result + (int) (id ^ (id >>> 32));
		long temp;
		temp = Double.doubleToLongBits(latitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + Float.floatToIntBits(speed);
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (valid ? 1231 : 1237);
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
		// Comparing bit patterns makes NaN equal to NaN and tells 0.0 apart from -0.0, unlike ==.
		if (Float.floatToIntBits(accuracy) != Float.floatToIntBits(other.accuracy))
			return false;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (id != other.id)
			return false;
		if (Double.doubleToLongBits(latitude) != Double
				.doubleToLongBits(other.latitude))
			return false;
		if (Double.doubleToLongBits(longitude) != Double
				.doubleToLongBits(other.longitude))
			return false;
		if (Float.floatToIntBits(speed) != Float.floatToIntBits(other.speed))
			return false;
		if (timestamp != other.timestamp)
			return false;
		if (valid != other.valid)
			return false;
		return true;
	}

}
