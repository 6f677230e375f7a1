/*
 * Extends Position with an id, an accuracy margin, a satellite count and optional speed, altitude
 * and heading. compareTo orders positions by Position's timestamp.
 */
package no.fenreza.tracker;

import no.fenreza.lib.dl.DataItem;

/**
 * A position reported by a position provider. Speed, altitude and heading read
 * Float.NEGATIVE_INFINITY until set; provider holds the satellite count (0 for network).
 */
public class TrackerPos extends Position implements DataItem<TrackerPos> {
	private long id;
	private float margin = 0;
	private int provider = 0;
	/**
	 * An unset value is marked by infinity, not by 0, so test with == Float.NEGATIVE_INFINITY; 0
	 * is a real speed, altitude or heading.
	 */
	private float speed = Float.NEGATIVE_INFINITY;
	private float altitude = Float.NEGATIVE_INFINITY;
	private float heading = Float.NEGATIVE_INFINITY;

	public TrackerPos() {}

	public TrackerPos(long time, double lat, double lon, float acc) {
		// Position takes lat, lon and time in that order, unlike this constructor's time-first
		// parameters; acc becomes the margin.
		super(lat, lon, time);
		margin = acc;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public float getMargin() {
		return margin;
	}

	@Override
	public void setMargin(float margin) {
		this.margin = margin;
	}

	public int getProvider() {
		return provider;
	}

	public void setProvider(int provider) {
		this.provider = provider;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getAltitude() {
		return altitude;
	}

	public void setAltitude(float altitude) {
		this.altitude = altitude;
	}

	public float getHeading() {
		return heading;
	}

	public void setHeading(float heading) {
		this.heading = heading;
	}

	/**
	 * Orders by timestamp.
	 */
	@Override
	public int compareTo(TrackerPos another) {
		// Long.compare gives -1, 0 or 1; for timestamps 1000 and 2000 it gives -1, so earlier
		// positions sort first.
		return Long.compare(timestamp, another.timestamp);
	}
}
