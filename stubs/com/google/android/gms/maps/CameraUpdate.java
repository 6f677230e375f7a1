// Stand-in for the Google Maps SDK camera move: a new position, or a new target keeping the rest.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    final CameraPosition pos;
    final LatLng target;

    CameraUpdate(CameraPosition pos, LatLng target) { this.pos = pos; this.target = target; }

    CameraPosition apply(CameraPosition cur) {
        return pos != null ? pos : new CameraPosition(target, cur.zoom, cur.tilt, cur.bearing);
    }
}
