// Stand-in for the Google Maps SDK camera update factory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng target) { return new CameraUpdate(null, target); }

    public static CameraUpdate newCameraPosition(CameraPosition pos) { return new CameraUpdate(pos, null); }
}
