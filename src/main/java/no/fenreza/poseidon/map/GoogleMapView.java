/*
 * Shows a Google map that follows the device position from "/geoPos" data and, once a route is
 * set, draws its legs, blinks the current step and points toward the next target. onShown builds
 * the MapView and asks for the map; onMapReady stores it and applies any route that setRoute
 * stored earlier. onDataValueUpdate moves the position marker and the camera, and onStepUpdate
 * picks the leg and step that markStep highlights and setRouteTarget aims at. Mode 100 (user)
 * leaves the map to gestures; 103 (route) and 104 (AR) follow the position, and with the
 * "/map/3dmap" property on, rotation-vector readings set the camera bearing, choose route or AR by
 * pitch, and pick the turn arrow. One Handler runs the blink, bearing and mode-switch runnables,
 * and clearRouteMode cancels them and drops every map object.
 */
package no.fenreza.poseidon.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

import no.fenreza.android.app.ModuleController;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.GeoLocation;
import no.fenreza.poseidon.R;
import no.fenreza.tracker.map.MapViewController;
import no.fenreza.tracker.route.Leg;
import no.fenreza.tracker.route.Route;
import no.fenreza.tracker.route.Step;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GlobalCoordinates;

public class GoogleMapView extends MapViewController implements SensorEventListener, OnMapReadyCallback {

    ImageView mArrow = null;
    MapView gMapView = null;
    GoogleMap map = null;
    GeodeticCalculator geoCalc = new GeodeticCalculator();
    /**
     * Focus mode: 100 is logged as USER, 103 as ROUTE and 104 as AR in setFocusMode.
     */
    int mode = 100;
    Location currentLoc = new Location("");
    LatLng currentLatLng = null;
    /**
     * Slot 0 holds the current position and slot 1 the route target; the constructor adds two
     * nulls so both set() calls work, and renderMapArrow draws a line between the two slots.
     */
    List<LatLng> posAndDest = new ArrayList<LatLng>(2);
    List<Leg> legs = null;
    /**
     * One polyline per leg, removed and rebuilt each time setRouteImpl runs.
     */
    List<Polyline> legLines = new ArrayList<Polyline>();
    Marker posMarker;
    Circle accCircle;
    Polyline destLine;
    Marker stepDest;
    /**
     * Leg and step indexes from onStepUpdate; -1 means no step has been reported yet.
     */
    int lindex = -1;
    int sindex = -1;
    List<Coordinate> currentPath;
    Polyline currentStep;
    int blinkCount;
    boolean blinkOn;
    /**
     * Stays null until setRouteTarget first runs; while it is null, position updates skip the
     * bearing and arrow work.
     */
    Location routeTarget = null;
    /**
     * Bearing in degrees, 0 to 360, from currentLoc to routeTarget.
     */
    float targetBearing;
    SensorManager mSensorManager = null;
    Sensor mSensor;
    float[] sensorValues;
    boolean use3D;
    /**
     * Sums of sine and cosine of the azimuth samples since the last getMapBearing call, which
     * reads and resets them.
     */
    float mapBearingAccumulateSin = 0;
    float mapBearingAccumulateCos = 0;
    int mapBearingCount;
    /**
     * Kept so getMapBearing can return the previous bearing when no sensor sample arrived in
     * between.
     */
    float lastMapBearing = 0;
    /**
     * Mode chosen by device pitch and waiting for showRouteMode to apply it.
     */
    int newMode;
    Logger log;

    /**
     * Hides the step line for 300 ms, then shows it for 500 ms, counting each shown phase;
     * markStep starts it with blinkCount 0, so after 7 hides the count passes 6 and it stops with
     * the line visible.
     */
    Runnable blinkTimer = new Runnable() {
        public void run() {
            if (blinkOn) {
                blinkOn = false;
                currentStep.setVisible(false);
                handler.postDelayed(this,300);
            }
            else {
                blinkOn = true;
                currentStep.setVisible(true);
                blinkCount++;
                if (blinkCount <= 6) {
                    handler.postDelayed(this,500);
                }
            }
        }
    };


    /**
     * Every 500 ms, jumps the camera without animation to the averaged sensor bearing and updates
     * the arrow image; it reposts itself until a removeCallbacks call stops it, and it is only
     * posted when use3D is set.
     */
    Runnable renderBearing = new Runnable() {
        public void run() {
            if (map != null && currentLatLng != null) {
                float mapBearing = getMapBearing();
                if (mode == 104) {
                    map.moveCamera(arCamera(mapBearing));
                }
                else {
                    map.moveCamera(routeCamera(mapBearing));
                }
                renderDirIndicator(mapBearing);
            }
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Applies the pitch-chosen mode after the 800 ms delay posted by onSensorChanged.
     */
    Runnable showRouteMode = new Runnable() {
        public void run() {
            setFocusMode(newMode);
        }
    };


    /**
     * The no-argument Handler uses the looper of the thread that builds this object, so every
     * runnable here runs on that thread.
     */
    Handler handler = new Handler();

    public GoogleMapView(ModuleController mc, String id) {
        super(mc, id);
        log = mc.getLogger();
        posAndDest.add(null);
        posAndDest.add(null);
    }

    @Override
    public void onShown(View viewObj, String paramString) {
        // The 3D setting is read again on every show, so a changed preference applies the next
        // time the map is shown.
        use3D = getApp().getPersistentProperties().getBoolean("/map/3dmap",false);
        FrameLayout fl = (FrameLayout) findViewById(R.id.map_frame);
        mArrow = (ImageView) findViewById(R.id.arrow);
        currentLatLng = null;
        MapsInitializer.initialize(viewObj.getContext());
        GoogleMapOptions options = new GoogleMapOptions();
        // The camera starts at latitude 0, longitude 0, zoom 16 until the first position arrives.
        CameraPosition cp = CameraPosition.fromLatLngZoom(new LatLng(0,0),16);
        options.camera(cp);
        gMapView = new MapView(fl.getContext(),options);
        // The MapView is created anew on each show and restores the state that onHidden saved on
        // the controller.
        gMapView.onCreate(((PosMapController)getController()).mapViewBundle);
        fl.addView(gMapView);
        // The MapView lifecycle is forwarded by hand, so it must be resumed here and paused and
        // destroyed in onHidden.
        gMapView.onResume();
        gMapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map arrives after onShown returns, so setRouteImpl runs here to draw any route that
        // setRoute stored while map was null.
        map = googleMap;
        if (map == null) {
            log.error("Couldn't get GoogleMap object");
        } else {
            log.info("GoogleMap object established");
            setRouteImpl();
        }

    }

    @Override
    public void onHidden() {
        // Runs before map is nulled so that map.clear() can remove the markers and lines.
        clearRouteMode();

        if (gMapView!=null) {
            Bundle b = new Bundle();
            // The state goes to the controller's bundle because this MapView is destroyed below
            // and onShown builds a new one.
            gMapView.onSaveInstanceState(b);
            gMapView.onPause();
            ((PosMapController)getController()).mapViewBundle = b;
            FrameLayout fl = (FrameLayout) findViewById(R.id.map_frame);
            fl.removeAllViews();
            // With map null, setRoute and onDataValueUpdate skip all map work until the next
            // onMapReady.
            map = null;
            gMapView.onDestroy();
            gMapView = null;
        }

    }

    /**
     * Returns to user mode: stops every runnable and the sensor, hides the arrow, and nulls each
     * marker, circle and line after map.clear() so the next updates create them again; slot 0 of
     * posAndDest keeps the last position.
     */
    private void clearRouteMode() {
        handler.removeCallbacks(blinkTimer);
        handler.removeCallbacks(renderBearing);
        handler.removeCallbacks(showRouteMode);
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            mSensor = null;
        }
        mArrow.setVisibility(View.GONE);
        mode = 100;
        legs = null;
        sindex = -1;
        lindex = -1;
        posMarker = null;
        accCircle = null;
        posAndDest.set(1,null);
        destLine = null;
        stepDest = null;
        currentStep = null;
        if (map != null) map.clear();
        legLines.clear();
        currentPath = null;
        routeTarget = null;
    }

    public void onLowMemory() {
        if (gMapView!=null) gMapView.onLowMemory();
    }

    /**
     * Calculate bearing to routeTarget
     */
    private void calculateTargetBearing() {
        // bearingTo gives -180 to 180 degrees; the loop maps it to 0 to 360, so -90 becomes 270.
        targetBearing = currentLoc.bearingTo(routeTarget);
        while (targetBearing < 0) targetBearing += 360;
        if (log.isDebug()) log.debug("Bearing to next target: "+targetBearing);
    }

    @Override
    public void onDataValueUpdate(DataHandle data, DataNode node) {
        // A missing "lat" or "lon" value becomes 0.
        currentLoc.setLatitude(node.getDouble("lat", 0));
        currentLoc.setLongitude(node.getDouble("lon", 0));
        // True only before the first position since the last user-mode reset, which user mode uses
        // to center the map once.
        boolean firstPos = (currentLatLng == null);
        currentLatLng = new LatLng(currentLoc.getLatitude(),currentLoc.getLongitude());
        posAndDest.set(0,currentLatLng);
        if (routeTarget != null) {
            calculateTargetBearing();
            if (!use3D) renderMapArrow();
        }
        if (posMarker != null) {
            posMarker.setPosition(currentLatLng);
            accCircle.setCenter(currentLatLng);
            // The circle radius takes the "acc" value as meters, 0 when missing.
            accCircle.setRadius(node.getFloat("acc",0));
        } else if (map != null) {
            MarkerOptions mo = new MarkerOptions();
            mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.mappos));
            mo.anchor(.5f,.5f);
            mo.position(currentLatLng);
            posMarker = map.addMarker(mo);
            // Markers made while in AR mode start hidden, matching what setFocusMode does on
            // entering AR.
            if (mode == 104) posMarker.setVisible(false);
            CircleOptions options3 = new CircleOptions();
            options3.center(currentLatLng);
            options3.radius(node.getFloat("acc",0));
            options3.strokeColor(0xff4285f4);
            options3.strokeWidth(1.5f);
            accCircle = map.addCircle(options3);
            if (mode == 104) accCircle.setVisible(false);
        }
        if (map != null) {
            // User mode pans only on the first position, leaving later camera moves to the user's
            // gestures.
            if (mode == 100) {
                if (firstPos) map.animateCamera(CameraUpdateFactory.newLatLng(currentLatLng), 500,null);
            }
            else {
                // Force new camera render
                handler.removeCallbacks(renderBearing);

                // This call also resets the sensor sums, so the animation uses the average of
                // samples since the last render.
                float mapBearing = getMapBearing();
                if (mode == 104) {
                    map.animateCamera(arCamera(mapBearing), 500, null);
                }
                else {
                    map.animateCamera(routeCamera(mapBearing), 500, null);
                }
                if (use3D) {
                    renderDirIndicator(mapBearing);

                    // Resume periodic bearing rendering after a delay
                    handler.postDelayed(renderBearing, 1000);
                }
            }

        }

    }

    @Override
    public void setRoute(Route route) {
        // The route is only stored when the map is not ready yet; onMapReady applies it later.
        if (route == null) {
            legs = null;
        }
        else {
            legs = route.getLegs();
        }
        if (map != null) setRouteImpl();

    }

    private void setRouteImpl() {
        // A null route sends the view to user mode, which also clears every route object.
        if (legs == null) {
            setFocusMode(100);
        }
        else {
            for (Polyline line : legLines) line.remove();
            legLines.clear();
            for (Leg leg : legs) {
                PolylineOptions options = new PolylineOptions();
                if (leg.isActiveMode()) {
                    options.color(0xff4285f4);
                }
                else {
                    options.color(0xff000000);
                }
                options.width(5);
                List<Coordinate> coords = leg.getPathGeometry();
                // Legs with no path geometry are drawn through their step geometry instead.
                if (coords == null) coords = leg.getStepGeometry();
                for (Coordinate c : coords) {
                    // Coordinate x is taken as latitude and y as longitude.
                    options.add(new LatLng(c.x,c.y));
                }
                legLines.add(map.addPolyline(options));
            }
            // Restores the step highlight and target when step updates arrived before the route
            // was drawn.
            if (lindex > -1 && lindex < legs.size()) {
                markStep();
                setRouteTarget();
            }


            setFocusMode(103);
        }

        // Replays the last stored "/geoPos" node so the marker and camera appear without waiting
        // for the next update.
        DataNode pos = getController().getStateReg().getGroupNode("/geoPos");
        if (pos!=null) {
            onDataValueUpdate(null,pos);
        }
    }

    @Override
    public void setFocusMode(int mode) {

        // User mode always runs clearRouteMode, even when already in it; the camera is reset to
        // north-up and flat only on a real mode change.
        if (mode == 100) {
            log.info("Focus mode set to USER");
            boolean modeChange = (this.mode != mode);
            clearRouteMode();
            map.getUiSettings().setScrollGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);

            if (modeChange) {
                if (currentLatLng == null) currentLatLng = new LatLng(0,0);
                CameraPosition cap = new CameraPosition(currentLatLng,16,0,0);
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cap));
                // Nulling the position makes the next update count as the first one, so the map
                // centers on it.
                currentLatLng = null;
            }
            return;
        }
        // Asking again for the current route or AR mode does nothing.
        if (this.mode == mode) return;

        // Only leaving user mode disables scroll and tilt and starts the sensor; switching between
        // 103 and 104 keeps both.
        if (this.mode == 100) {
            map.getUiSettings().setScrollGesturesEnabled(false);
            map.getUiSettings().setTiltGesturesEnabled(false);
            if (use3D) {
                mArrow.setVisibility(View.VISIBLE);
                mapBearingAccumulateSin = 0;
                mapBearingAccumulateCos = 0;
                mapBearingCount = 0;

                // Seeding newMode with the requested mode makes the pitch thresholds start from
                // that choice.
                newMode = mode;
                mSensorManager = (SensorManager) getApp().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
                mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        this.mode = mode;
        // Stops a running bearing loop; it is posted again below after 1 s when use3D is set.
        handler.removeCallbacks(renderBearing);

        if (mode == 103) {
            log.info("Focus mode set to ROUTE");
            map.getUiSettings().setZoomGesturesEnabled(true);

            // The camera moves only once a position is known; otherwise the next onDataValueUpdate
            // places it.
            if (map != null && currentLatLng != null) {
                map.animateCamera(routeCamera(getMapBearing()), 500, null);
            }
            if (posMarker != null) {
                posMarker.setVisible(true);
                accCircle.setVisible(true);
            }
        }
        else {
            log.info("Focus mode set to AR");
            map.getUiSettings().setZoomGesturesEnabled(false);

            if (map != null && currentLatLng != null) {
                map.animateCamera(arCamera(getMapBearing()), 500, null);
            }
            if (posMarker != null) {
                posMarker.setVisible(false);
                accCircle.setVisible(false);
            }
        }

        if (use3D) {
            // Resume periodic bearing rendering after a delay
            handler.postDelayed(renderBearing, 1000);
        }
    }


    /**
     * Flat view at zoom 16, centered on the position and turned to the bearing, which is 0 unless
     * use3D is set.
     */
    private CameraUpdate routeCamera(float mapBearing) {
        CameraPosition cap = new CameraPosition(currentLatLng,16,0,mapBearing);
        return CameraUpdateFactory.newCameraPosition(cap);
    }

    /**
     * Centers the camera 100 m ahead along the bearing on the WGS84 ellipsoid, with zoom 18 and
     * tilt 90; a bearing of 90 puts the center 100 m east of the position.
     */
    private CameraUpdate arCamera(float mapBearing) {
        GlobalCoordinates start = new GlobalCoordinates(currentLatLng.latitude,currentLatLng.longitude);
        GlobalCoordinates target = geoCalc.calculateEndingGlobalCoordinates(Ellipsoid.WGS84,start,mapBearing,100);
        LatLng mapTarget = new LatLng(target.getLatitude(),target.getLongitude());
        CameraPosition cap = new CameraPosition(mapTarget,18,90.f,mapBearing);
        return CameraUpdateFactory.newCameraPosition(cap);
    }


    @Override
    public void onStepUpdate(int legIndex, int stepIndex, String instruct, int pathStart, int pathEnd) {
        // currentPath is reloaded only when the leg index changes; a new step on the same leg only
        // updates sindex.
        if (legIndex != lindex) {
            // New leg
            lindex = legIndex;
            if (legs != null && lindex < legs.size()) {
                currentPath = legs.get(lindex).getPathGeometry();
                if (currentPath == null) currentPath = legs.get(lindex).getStepGeometry();
            }
        }
        sindex = stepIndex;
        // markStep needs the map, but setRouteTarget does not, since it only sets posAndDest and
        // the bearing.
        if (map != null && legs != null && lindex < legs.size()) {
            markStep();
        }
        if (legs != null && lindex < legs.size()) setRouteTarget();
    }

    @Override
    public void onPathUpdate(int legIndex, int pathIndex, double progressToNext, float distToLegEnd) {
    }

    /**
     * Highlights either the whole leg (no steps or sindex out of range), taking its path or a
     * start-to-end segment, or the current step, taking its path or a segment to the next step, or
     * to the leg end when it is the last step: with 3 steps and sindex 2, the segment runs from
     * step 2 to the leg end.
     */
    private void markStep() {
        handler.removeCallbacks(blinkTimer);
        List<LatLng> points = new ArrayList<>();
        Leg leg = legs.get(lindex);
        if (sindex < 0 || leg.getSteps()==null || sindex >= leg.getSteps().size()) {
            List<Coordinate> coords = leg.getPathGeometry();
            if (coords == null) {
                points.add(new LatLng(leg.getStartPoint().getLatitude(),leg.getStartPoint().getLongitude()));
                points.add(new LatLng(leg.getEndPoint().getLatitude(),leg.getEndPoint().getLongitude()));
            }
            else {
                for (Coordinate c : coords) {
                    points.add(new LatLng(c.x, c.y));
                }
            }
        }
        else {
            Step step = leg.getSteps().get(sindex);
            List<Coordinate> coords = step.getPathGeometry();
            if (coords == null) {
                points.add(new LatLng(step.getLatitude(),step.getLongitude()));
                if (sindex == leg.getSteps().size()-1) {
                    points.add(new LatLng(leg.getEndPoint().getLatitude(),leg.getEndPoint().getLongitude()));
                }
                else {
                    Step step1 = leg.getSteps().get(sindex+1);
                    points.add(new LatLng(step1.getLatitude(),step1.getLongitude()));
                }
            }
            else {
                for (Coordinate c : coords) {
                    points.add(new LatLng(c.x, c.y));
                }
            }
        }
        // One wide highlight line is made once and then reused by replacing its points.
        if (currentStep == null) {
            PolylineOptions options = new PolylineOptions();
            options.color(0x604285f4);
            options.width(18);
            options.addAll(points);
            currentStep = map.addPolyline(options);
        }
        else {
            currentStep.setPoints(points);
            currentStep.setVisible(true);
        }
        // Restarts the blink from its first phase for the new step.
        blinkOn = true;
        blinkCount = 0;
        handler.postDelayed(blinkTimer,500);
    }

    /**
     * Draws a line from the position to the target and a marker at the target turned by
     * targetBearing.
     */
    private void renderMapArrow() {
        // Needs the map, a position and a target.
        if (map == null || posAndDest.get(0) == null || posAndDest.get(1) == null) return;
        if (destLine == null) {
            PolylineOptions options = new PolylineOptions();
            options.color(0xff00ff21);
            options.width(16);
            options.addAll(posAndDest);
            destLine = map.addPolyline(options);
        }
        else {
            destLine.setPoints(posAndDest);
        }
        if (stepDest != null) {
            stepDest.setPosition(posAndDest.get(1));
            stepDest.setRotation(targetBearing);
        } else if (map != null) {
            MarkerOptions mo = new MarkerOptions();
            mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.mapdir));
            mo.anchor(.5f,.5f);
            mo.position(posAndDest.get(1));
            mo.rotation(targetBearing);
            stepDest = map.addMarker(mo);
        }
    }


    /**
     * Aims at the next step (with 4 steps and sindex 1, step 2); when there is none it tries the
     * leg end, then the next leg's start, then its first step, then this leg's last step.
     */
    private void setRouteTarget() {
        if (routeTarget == null) routeTarget = new Location("");
        Leg leg = legs.get(lindex);
        if (sindex < 0 || leg.getSteps()==null || sindex+1 >= leg.getSteps().size()) {
            GeoLocation loc = leg.getEndPoint();
            if (loc == null && lindex + 1 < legs.size()) {
                Leg nextLeg = legs.get(lindex+1);
                loc = nextLeg.getStartPoint();
                if (loc == null && nextLeg.getSteps() != null) loc = nextLeg.getSteps().get(0);
            }
            if (loc == null && leg.getSteps()!=null) loc = leg.getSteps().get(leg.getSteps().size()-1);
            routeTarget.setLatitude(loc.getLatitude());
            routeTarget.setLongitude(loc.getLongitude());
        }
        else {
            Step s = leg.getSteps().get(sindex+1);
            routeTarget.setLatitude(s.getLatitude());
            routeTarget.setLongitude(s.getLongitude());
        }

        LatLng dest = new LatLng(routeTarget.getLatitude(),routeTarget.getLongitude());
        posAndDest.set(1,dest);
        log.debug("Updated route target point");

        // The arrow image is used in 3D and the line and marker in 2D, matching what
        // onDataValueUpdate redraws.
        calculateTargetBearing();
        if (use3D) {
            renderDirIndicator(getMapBearing());
        }
        else {
            renderMapArrow();
        }
    }





    /**
     * Sums azimuth samples as unit vectors for getMapBearing. Pitch below -0.65 rad (about -37°) schedules AR;
     * above -0.25 rad (about -14°) schedules ROUTE. Between the two, the pending choice stands.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        sensorValues = event.values;

        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorValues);
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotationMatrix,orientation);
        // getOrientation gives azimuth in radians from -π to π; it is turned into 0 to 360
        // degrees.
        float mapBearing = (float) Math.toDegrees(orientation[0]);
        while (mapBearing < 0) mapBearing += 360;
        // Summing unit vectors lets samples of 350 and 10 degrees average to 0 instead of 180.
        mapBearingAccumulateSin += (float) Math.sin(Math.toRadians(mapBearing));
        mapBearingAccumulateCos += (float) Math.cos(Math.toRadians(mapBearing));
        mapBearingCount++;


        // Switch between AR and route mode depending on device pitch
        if (newMode != 104 && orientation[1] < -.65) {
            newMode = 104;
            handler.removeCallbacks(showRouteMode);
            // The switch waits 800 ms and is replaced if pitch crosses the other threshold first;
            // the newMode checks stop repeated samples on one side from posting again.
            if (newMode != mode) handler.postDelayed(showRouteMode,800);
        }
        else if (newMode!= 103 && orientation[1] > -.25) {
            newMode = 103;
            handler.removeCallbacks(showRouteMode);
            if (newMode != mode) handler.postDelayed(showRouteMode,800);
        }

    }

    /**
     * Averages the summed samples with atan2 and resets the sums; for 350 and 10 degrees the sine
     * sum is about 0 and the cosine sum about 1.97, giving 0. It returns 0 when use3D is off.
     */
    private float getMapBearing() {
        float mapBearing = 0;
        if (use3D) {
            if (mapBearingCount > 0) {
                lastMapBearing = (float) Math.toDegrees(Math.atan2(mapBearingAccumulateSin, mapBearingAccumulateCos));
                if (lastMapBearing < 0) lastMapBearing += 360;
            }
            if (log.isDebug()) log.debug("mapBearing "+lastMapBearing+" averaged from "+mapBearingCount);
            mapBearingAccumulateSin = 0;
            mapBearingAccumulateCos = 0;
            mapBearingCount = 0;
            mapBearing = lastMapBearing;
        }
        return mapBearing;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private void renderDirIndicator(float mapBearing) {
        if (log.isDebug()) log.debug("mapBearing "+mapBearing);
        // The difference is folded into -180 to 180: target 30 and map bearing 300 give -270,
        // folded to 90, which picks a right turn.
        float bearingDiff = targetBearing-mapBearing;
        if (bearingDiff < -180) bearingDiff += 360;
        else if (bearingDiff > 180) bearingDiff -= 360;

        int res = R.drawable.nav_continue_straight;
        // Beyond 150 degrees either way shows turn back, beyond 45 a left or right turn, and
        // otherwise straight on.
        if (bearingDiff < -150 || bearingDiff > 150) res = R.drawable.nav_turn_back;
        else if (bearingDiff < -45) res = R.drawable.nav_turn_left;
        else if (bearingDiff > 45) res = R.drawable.nav_turn_right;
        mArrow.setImageResource(res);
    }
}
