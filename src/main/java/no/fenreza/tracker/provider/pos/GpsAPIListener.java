/*
 * Listens to the GPS location provider and, while active, also registers for GPS status events. On
 * each satellite-status event it recounts the satellites used in the current fix.
 */
package no.fenreza.tracker.provider.pos;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

public class GpsAPIListener extends APIListener implements GpsStatus.Listener {

    private int lastSatellites = 0;


    public GpsAPIListener(Context context) {
        super(context, LocationManager.GPS_PROVIDER);
    }


    @Override
    void activate(SamplingStrategy controller, long minTime) {
        super.activate(controller, minTime);
        // The status listener is added after the base activation and removed after the base
        // deactivation, so it lives exactly as long as location updates.
        locationManager.addGpsStatusListener(this);
    }

    @Override
    void deactivate() {
        super.deactivate();
        locationManager.removeGpsStatusListener(this);
    }


    @Override
    public void onGpsStatusChanged(int event) {
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            // The count is reset on every event, so it reflects only the latest satellite
            // snapshot.
            lastSatellites = 0;
            GpsStatus s = locationManager.getGpsStatus(null);
            Iterable<GpsSatellite> it = s.getSatellites();
            for (GpsSatellite st : it)
                if (st.usedInFix())
                    lastSatellites++;
        }
    }

}
