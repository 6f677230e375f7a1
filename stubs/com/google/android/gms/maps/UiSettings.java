// Stand-in for the Google Maps SDK gesture settings; only keeps the switches.
package com.google.android.gms.maps;

public class UiSettings {
    boolean scroll = true, tilt = true, zoom = true;

    public void setScrollGesturesEnabled(boolean on) { scroll = on; }

    public void setTiltGesturesEnabled(boolean on) { tilt = on; }

    public void setZoomGesturesEnabled(boolean on) { zoom = on; }
}
