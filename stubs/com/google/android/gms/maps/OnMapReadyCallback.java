// Stand-in for the Google Maps SDK callback that hands over the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
