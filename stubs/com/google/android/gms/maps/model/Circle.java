// Stand-in for the Google Maps SDK circle (radius in metres); redraws the map view on change.
package com.google.android.gms.maps.model;

import android.view.View;

public class Circle {
    final View view;
    public LatLng center;
    public double radius;
    public final int strokeColor;
    public final float strokeWidth;
    public boolean visible = true;

    public Circle(CircleOptions o, View view) {
        this.view = view; center = o.center; radius = o.radius; strokeColor = o.strokeColor; strokeWidth = o.strokeWidth;
    }

    public void setCenter(LatLng c) { center = c; view.postInvalidate(); }

    public void setRadius(double r) { radius = r; view.postInvalidate(); }

    public void setVisible(boolean v) { visible = v; view.postInvalidate(); }
}
