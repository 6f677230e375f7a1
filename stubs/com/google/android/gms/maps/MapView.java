// Stand-in for the Google Maps SDK map view: no tiles; draws the kept shapes plainly around the camera target.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public class MapView extends View {
    GoogleMap map;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float cx, cy, scale, cosLat;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = new GoogleMap(this, options.camera != null ? options.camera : CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2));
    }

    public void onCreate(Bundle state) {
        double[] c = state == null ? null : state.getDoubleArray("camera");
        if (c != null) map.camera = new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], (float) c[3], (float) c[4]);
    }

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() { map = null; }

    public void onLowMemory() {}

    public void onSaveInstanceState(Bundle out) {
        CameraPosition p = map.camera;
        out.putDoubleArray("camera", new double[] {p.target.latitude, p.target.longitude, p.zoom, p.tilt, p.bearing});
    }

    /** Answers on the main thread after this call returns, unless the view was destroyed. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> { if (map != null) callback.onMapReady(map); });
    }

    float x(LatLng p) { return cx + (float) (p.longitude - map.camera.target.longitude) * scale * cosLat; }

    float y(LatLng p) { return cy - (float) (p.latitude - map.camera.target.latitude) * scale; }

    @Override
    protected void onDraw(Canvas c) {
        c.drawColor(0xfff2efe9);
        if (map == null) return;
        CameraPosition cam = map.camera;
        cx = getWidth() / 2f;
        cy = getHeight() / 2f;
        // Pixels per degree: a 256 dp world at zoom 0, doubled per zoom step.
        scale = (float) (256 * getResources().getDisplayMetrics().density * Math.pow(2, cam.zoom) / 360);
        cosLat = (float) Math.cos(Math.toRadians(cam.target.latitude));
        c.save();
        c.rotate(-cam.bearing, cx, cy);
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline l : map.polylines) {
            if (!l.visible || l.points.isEmpty()) continue;
            Path path = new Path();
            for (LatLng p : l.points) {
                if (path.isEmpty()) path.moveTo(x(p), y(p)); else path.lineTo(x(p), y(p));
            }
            paint.setColor(l.color);
            paint.setStrokeWidth(l.width);
            c.drawPath(path, paint);
        }
        for (Circle ci : map.circles) {
            if (!ci.visible || ci.center == null) continue;
            paint.setColor(ci.strokeColor);
            paint.setStrokeWidth(ci.strokeWidth);
            c.drawCircle(x(ci.center), y(ci.center), (float) (ci.radius / 111320 * scale), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        float r = 6 * getResources().getDisplayMetrics().density;
        for (Marker m : map.markers) {
            if (!m.visible || m.position == null) continue;
            paint.setColor(0xffd93025);
            c.drawCircle(x(m.position), y(m.position), r, paint);
        }
        c.restore();
    }
}
