// Stand-in for the Google Maps SDK map options; keeps the start camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class GoogleMapOptions {
    CameraPosition camera;

    public GoogleMapOptions camera(CameraPosition camera) { this.camera = camera; return this; }
}
