/*
 * Describes a geographic point with settable latitude and longitude, a margin, a timestamp and a
 * same-location test.
 */
package no.fenreza.lib.util;

public interface GeoLocation {
    public double getLatitude();

    public void setLatitude(double latitude);

    public double getLongitude();

    public void setLongitude(double longitude);

    public float getMargin();

    public long getTimestamp();

    public boolean isSameLocation(GeoLocation geoLocation);

}
