// Stand-in for the Google Maps SDK marker; keeps its state and redraws the map view on change.
package com.google.android.gms.maps.model;

import android.view.View;

public class Marker {
    final View view;
    public final BitmapDescriptor icon;
    public final float anchorU, anchorV;
    public LatLng position;
    public float rotation;
    public boolean visible = true;

    public Marker(MarkerOptions o, View view) {
        this.view = view; icon = o.icon; anchorU = o.anchorU; anchorV = o.anchorV; position = o.position; rotation = o.rotation;
    }

    public void setPosition(LatLng p) { position = p; view.postInvalidate(); }

    public void setRotation(float r) { rotation = r; view.postInvalidate(); }

    public void setVisible(boolean v) { visible = v; view.postInvalidate(); }
}
