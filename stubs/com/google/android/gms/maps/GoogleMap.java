// Stand-in for the Google Maps SDK map: keeps the camera and the shapes, which MapView draws.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface CancelableCallback {}

    final View view;
    CameraPosition camera;
    final UiSettings ui = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();

    GoogleMap(View view, CameraPosition camera) { this.view = view; this.camera = camera; }

    public void moveCamera(CameraUpdate u) { camera = u.apply(camera); view.postInvalidate(); }

    /** Moves at once; there is no animation. */
    public void animateCamera(CameraUpdate u) { moveCamera(u); }

    public void animateCamera(CameraUpdate u, int durationMs, CancelableCallback cb) { moveCamera(u); }

    public Marker addMarker(MarkerOptions o) { Marker m = new Marker(o, view); markers.add(m); view.postInvalidate(); return m; }

    public Circle addCircle(CircleOptions o) { Circle c = new Circle(o, view); circles.add(c); view.postInvalidate(); return c; }

    public Polyline addPolyline(PolylineOptions o) { Polyline p = new Polyline(o, view, polylines); polylines.add(p); view.postInvalidate(); return p; }

    public void clear() { markers.clear(); circles.clear(); polylines.clear(); view.postInvalidate(); }

    public UiSettings getUiSettings() { return ui; }
}
