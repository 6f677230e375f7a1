// Stand-in for the Google Maps SDK polyline; keeps a copy of its points, redraws the map view on change and leaves the map on remove.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    final View view;
    public List<LatLng> points;
    public final int color;
    public final float width;
    public boolean visible = true;

    final List<Polyline> owner;

    public Polyline(PolylineOptions o, View view, List<Polyline> owner) {
        this.view = view; this.owner = owner; points = new ArrayList<>(o.points); color = o.color; width = o.width;
    }

    public void setPoints(List<LatLng> ps) { points = new ArrayList<>(ps); view.postInvalidate(); }

    public void setVisible(boolean v) { visible = v; view.postInvalidate(); }

    public void remove() { owner.remove(this); view.postInvalidate(); }
}
