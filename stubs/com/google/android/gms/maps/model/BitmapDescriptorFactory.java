// Stand-in for the Google Maps SDK icon factory.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resId) { return new BitmapDescriptor(resId); }
}
