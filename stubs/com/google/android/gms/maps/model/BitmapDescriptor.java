// Stand-in for the Google Maps SDK marker icon; keeps the resource id.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final int resId;

    BitmapDescriptor(int resId) { this.resId = resId; }
}
