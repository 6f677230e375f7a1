/*
 * Listens to the network location provider, optionally holding a full-mode wifi lock for as long
 * as updates are active.
 */
package no.fenreza.tracker.provider.pos;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

public class NetAPIListener extends APIListener {

    private WifiManager.WifiLock wifiLock = null;


    public NetAPIListener(Context context, boolean wifiLock) {
        super(context, LocationManager.NETWORK_PROVIDER);
        if (wifiLock) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "NetAPIListener");
            // The lock is not reference-counted, so a single release frees it however often
            // activate ran.
            this.wifiLock.setReferenceCounted(false);
        }
    }


    @Override
    void activate(SamplingStrategy controller, long minTime) {
        super.activate(controller, minTime);
        if (wifiLock != null)
            wifiLock.acquire();
    }

    @Override
    void deactivate() {
        super.deactivate();
        if (wifiLock != null)
            wifiLock.release();
    }

}
