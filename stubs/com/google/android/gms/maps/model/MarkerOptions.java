// Stand-in for the Google Maps SDK marker options.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    BitmapDescriptor icon;
    float anchorU, anchorV, rotation;
    LatLng position;

    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }

    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    public MarkerOptions rotation(float rotation) { this.rotation = rotation; return this; }
}
