/*
 * Merges fixes from the GPS and network location sources into one current position, which it
 * pushes to registered listeners and publishes as data-provider values. start folds all child
 * config nodes into one set of settings: the shortest interval, the smallest wanted accuracy, the
 * shortest timeout, the highest time accuracy and whether each source is needed. It then builds a
 * SamplingStrategy for each source through samplingFactory. The strategies call back onPosition,
 * where BestPosResolver decides whether a fix replaces currentPos, and onStatus, which switches
 * the optional source on or off. Each config update runs stop before start, so the strategies and
 * the wakelock are rebuilt.
 */
package no.fenreza.tracker.provider.pos;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataProvider;
import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.ServiceStatus;
import no.fenreza.tracker.PositionProvider;
import no.fenreza.tracker.TrackerPos;

public class GeoPosProvider extends DataProvider implements PositionProvider, SamplingStrategy.SamplingListener {

    private static final String[] PROV_STR = new String[]{ "GPS", "Network" };

    private List<PositionListener> listeners;
    private TrackerPos currentPos = null;
    /**
     * Indexed by source: 0 is GPS and 1 is Network, matching PROV_STR and the id passed to the
     * callbacks.
     */
    private SamplingStrategy[] provs = new SamplingStrategy[2];
    private int[] useProv = new int[2];
    // 0: Don't use, 1: Use if available, 2: Required
    long interval, intMargin;
    float wantedAcc;
    int timeAccuracy;
    Context context;
    private BestPosResolver bestPosResolver = new BestPosResolver();
    private PowerManager.WakeLock wakeLock;
    Logger log;


    public GeoPosProvider(Context context, Logger log) {
        super("geoPos");
        this.context = context;
        this.log = log;
        // CPU wakelock, held while a time accuracy is configured
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GeoPosProvider");
    }

    /**
     * The list is created on first use, and a listener that is already present is not added twice.
     */
    public void addListener(PositionListener listener) {
        if (listeners == null)
            listeners = new ArrayList<PositionListener>();
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(PositionListener listener) {
        if (listeners != null)
            listeners.remove(listener);
    }

    /**
     * Moves every listener to other and then drops the list, so this provider stops notifying
     * them.
     */
    public void transferListeners(PositionProvider other) {
        if (listeners != null) {
            for (PositionListener l : listeners)
                other.addListener(l);
            listeners = null;
        }
    }


    public TrackerPos getCurrentPos() {
        return currentPos;
    }


    public void updatePosition() {
        // This may be implemented by requesting current location of a provider
    }


    protected boolean needsConfig() { return true; }


    protected void onStart(DataGroupNode configs) {
        start(configs);
    }


    protected void onConfigUpdate(DataGroupNode configs) {
        // Stopping first deactivates the old strategies and releases the wakelock before start
        // builds new ones.
        stop();
        start(configs);
    }


    protected void onStop() {
        stop();
    }


    private void start(DataGroupNode configs) {
        log.debug("GeoPosProvider start");

        // First compile data for deciding position provider strategy
        interval = Long.MAX_VALUE;
        wantedAcc = Float.MAX_VALUE;
        timeAccuracy = 0;
        int timeout = Integer.MAX_VALUE;
        useProv[0] = 0; useProv[1] = 0;
        for (int j=0; j<configs.childNodes(); j++) {
            DataNode conf = configs.getChildNode(j);
            long l = conf.getLong("int", Long.MAX_VALUE);
            if (l < interval) interval = l;
            // - Which position providers (GPS, Network) are required or optional
            int i = conf.getInt("prov", 0);
            // Codes 1, 3 and 5 make GPS required, and 0 and 2 make it optional unless another
            // config already requires it. Codes 3 and 4 leave the network and GPS flags untouched,
            // so each of those codes selects a single source.
            if (i == 1 || i == 3 || i == 5)
                useProv[0] = 2;
            else if (i == 0 || i == 2)
                if (useProv[0] < 1)
                    useProv[0] = 1;
            if (i == 2 || i == 4 || i == 5)
                useProv[1] = 2;
            else if (i == 0 || i == 1)
                if (useProv[1] < 1)
                    useProv[1] = 1;
            float f = conf.getFloat("wantAcc", Float.MAX_VALUE);
            if (f < wantedAcc) wantedAcc = f;
            i = conf.getInt("timeout", Integer.MAX_VALUE);
            if (i < timeout) timeout = i;
            i = conf.getInt("timeAcc", 0);
            if (i > timeAccuracy) timeAccuracy = i;
        }

        // Then decide start of providers
        if (timeout == Integer.MAX_VALUE) timeout = 180;
        long l = timeout * 1000l;
        if (l >= interval)
            l = interval;
        intMargin = l;
        bestPosResolver.setWantedAccuracy(wantedAcc);
        if (useProv[0] > 0) {
            APIListener posAPI = new GpsAPIListener(context);
            provs[0] = samplingFactory(0, posAPI);
            // An optional GPS beside a required network gets a strategy but is not activated here.
            // onStatus may activate it later, and its state is published as 0.
            if (useProv[0] == 1 && useProv[1] == 2) {
                startTransaction();
                setValue("stateGps", 0);
                commitTransaction();
            } else
                startProvider(0);
        } else {
            startTransaction();
            setValue("stateGps", 0);
            commitTransaction();
        }
        if (useProv[1] > 0) {
            // The network listener holds a wifi lock only when timeAccuracy is 2 or more.
            APIListener posAPI = new NetAPIListener(context, timeAccuracy>=2);
            provs[1] = samplingFactory(1, posAPI);
            if (useProv[1] == 1 && useProv[0] == 2) {
                startTransaction();
                setValue("stateNet", 0);
                commitTransaction();
            } else
                startProvider(1);
        } else {
            startTransaction();
            setValue("stateNet", 0);
            commitTransaction();
        }
        // The wakelock is taken only for a nonzero time accuracy, and stop releases it.
        if (timeAccuracy > 0) {
            log.info("Set CPU WakeLock");
            wakeLock.acquire();
        }
    }

    protected SamplingStrategy samplingFactory(int id, APIListener posAPI) {
        SamplingStrategy ss;
        // For intervals over 180 s, both sources use duty-cycled sampling. GPS gets a warm-up of
        // 5000 ms × (timeAccuracy+1), for example 10000 at timeAccuracy 1, and the network source
        // gets no warm-up. For shorter intervals, the network source always uses the listener
        // strategy. GPS uses the listener strategy above 55 s and continuous sampling otherwise.
        if (interval > 180000l) {
            long l = id==1 ? 0l : 5000l * (timeAccuracy+1);
            ss = new SamplingInterval(id, posAPI, this, l);
        } else if (id == 1) {
            ss = new SamplingListenerStrat(id, posAPI, this);
        } else if (interval > 55000l) {
            ss = new SamplingListenerStrat(id, posAPI, this);
        } else {
            ss = new SamplingContinuous(id, posAPI, this, timeAccuracy);
        }
        return ss;
    }

    private void startProvider(int provIndex) {
        if (log.isInfo()) {
            log.info("Activate "+PROV_STR[provIndex]+" provider, SamplingStrat. "+provs[provIndex].toString()+
                    " - int="+interval+" intMargin="+intMargin+" wantedAcc="+wantedAcc);
        }
        provs[provIndex].activate(interval, intMargin, wantedAcc);
    }


    private void stop() {
        // Null strategies are skipped, so stop can run before any start. Both slots are cleared,
        // so onStatus sees no other source afterwards.
        log.debug("GeoPosProvider stop");
        if (wakeLock.isHeld()) {
            log.info("Release CPU WakeLock");
            wakeLock.release();
        }
        for (int p=0; p<2; p++) {
            if (provs[p] != null)
                provs[p].deactivate();
            provs[p] = null;
        }
    }


    /**
     * The provider field carries the satellite count from the extras, or 0 when they are absent.
     * onPosition later reads a count above 0 as a GPS fix. Altitude, speed and heading are set
     * only when the Location has them.
     */
    private TrackerPos posFromLoc(Location loc) {
        TrackerPos result = new TrackerPos(loc.getTime(), loc.getLatitude(),
                loc.getLongitude(), loc.getAccuracy());
        Bundle b = loc.getExtras();
        if (b == null) {
            // Location without extras
            result.setProvider(0);
        } else {
            result.setProvider(b.getInt("satellites", 0));
        }
        if (loc.hasAltitude()) result.setAltitude((float)loc.getAltitude());
        if (loc.hasSpeed()) result.setSpeed(loc.getSpeed());
        if (loc.hasBearing()) result.setHeading(loc.getBearing());
        return result;
    }


    @Override
    public void onPosition(int id, Location location, boolean goodFit) {
        // First: Find most accurate position
        if (goodFit)
            log.debug("High fitness position from $ provider", PROV_STR[id], 0);
        else
            log.debug("Low fitness position from $ provider", PROV_STR[id], 0);
        TrackerPos newPos = null;
        long timeDelta = 0;
        // The first fix is always taken. After that, timeDelta is new minus current fix time in
        // ms, and accDelta is positive when the new fix is less accurate.
        if (currentPos == null) {
            newPos = posFromLoc(location);
        } else {
            timeDelta = location.getTime() - currentPos.getTimestamp();
            float accDelta = location.getAccuracy() - currentPos.getMargin();
            boolean isSameProvider = false;
            // The source of the current fix is inferred from its satellite count: a positive count
            // counts as GPS and 0 counts as network.
            if (id == 0 && currentPos.getProvider() > 0)
                isSameProvider = true;
            else if (id == 1 && currentPos.getProvider() == 0)
                isSameProvider = true;
            boolean isPrimaryProvider = (useProv[id] == 2);
            if (bestPosResolver.isBetter(timeDelta, accDelta, isSameProvider, isPrimaryProvider))
                newPos = posFromLoc(location);
        }

        // Second: Set new position
        if (newPos != null) {
            currentPos = newPos;
            // Age is measured on the wall clock against the fix time, so it includes any delivery
            // delay.
            long posAge = System.currentTimeMillis() - currentPos.getTimestamp();
            if (listeners != null)
                for (PositionListener pl : listeners)
                    pl.onPosition(currentPos);

            startTransaction();
            setValue("lat", currentPos.getLatitude());
            setValue("lon", currentPos.getLongitude());
            setValue("time", currentPos.getTimestamp());
            setValue("age", posAge);
            setValue("acc", currentPos.getMargin());
            // Speed, altitude and heading are published as null when they read
            // Float.NEGATIVE_INFINITY.
            if (currentPos.getSpeed() == Float.NEGATIVE_INFINITY)
                setValue("speed", null);
            else
                setValue("speed", currentPos.getSpeed());
            if (currentPos.getAltitude() == Float.NEGATIVE_INFINITY)
                setValue("alt", null);
            else
                setValue("alt", currentPos.getAltitude());
            if (currentPos.getHeading() == Float.NEGATIVE_INFINITY)
                setValue("head", null);
            else
                setValue("head", currentPos.getHeading());
            setValue("sats", currentPos.getProvider());
            setValue("fit", goodFit ? 3 : 2);
            // This is the time since the previous accepted fix, and it is 0 for the first one.
            setValue("interval", timeDelta);
            commitTransaction();
        }
    }


    /**
     * The first step manages the other source. When the reporting source has bit 2 set and bit 4
     * clear, the other source is activated unless its own bit 2 is set. When bits 2, 4 and 1 are
     * all set, the other source is deactivated if it is active and not required. The second step
     * publishes the per-source state, the state OR-ed with the other source's status when that
     * source is active, and its category.
     */
    @Override
    public void onStatus(int id, byte status) {
        log.debug("Provider $ status #", PROV_STR[id], statusCatFromFlags(status));
        int other;
        if (id == 0)
            other = 1;
        else
            other = 0;

        // Manage activating of secondary pos provider
        if ((status & 2) != 0 && provs[other] != null) {
            if ((status & 4) == 0) {
                if ((provs[other].getStatus() & 2) == 0)
                    provs[other].activate(interval, intMargin, wantedAcc);
            } else {
                if ((status & 1) != 0) {
                    if (provs[other].isActive() && useProv[other] < 2)
                        provs[other].deactivate();
                }
            }
        }

        // Set status properties
        startTransaction();
        if (id == 0)
            setValue("stateGps", (int)status);
        else
            setValue("stateNet", (int)status);
        byte compState = status;
        if (provs[other] != null && provs[other].isActive())
            compState |= provs[other].getStatus();
        setValue("status", (int)compState);
        setValue("statusCat", statusCatFromFlags(compState));
        commitTransaction();
    }


    /**
     * The flags are tested in order. If bit 2 is clear the category is OFF. Otherwise, if bit 1 is
     * clear it is PARTIALLY_FUNCTIONAL. Otherwise, if bit 4 is set it is FULLY_FUNCTIONAL.
     * Otherwise, if bit 8 is clear it is PARTIALLY_FUNCTIONAL, and if bit 8 is set it is ERROR.
     * For example, 7 gives FULLY_FUNCTIONAL and 11 gives ERROR.
     */
    private int statusCatFromFlags(byte stateFlags) {
        return (stateFlags & 2) == 0 ? ServiceStatus.STATUS_CAT_OFF :
                (stateFlags & 1) == 0 ? ServiceStatus.STATUS_CAT_PARTIALLY_FUNCTIONAL :
                        (stateFlags & 4)!=0 ? ServiceStatus.STATUS_CAT_FULLY_FUNCTIONAL :
                                (stateFlags & 8)==0 ? ServiceStatus.STATUS_CAT_PARTIALLY_FUNCTIONAL :
                                        ServiceStatus.STATUS_CAT_ERROR;
    }




    class BestPosResolver {

        float accuracyMargin;


        BestPosResolver() {
            accuracyMargin = 10f;
        }


        void setWantedAccuracy(final float wantedAccuracy) {
            // The margin is a tenth of the wanted accuracy, capped at 50. For example, a wanted
            // accuracy of 200 gives 20, and Float.MAX_VALUE (nothing configured) gives 50.
            accuracyMargin = wantedAccuracy / 10f;
            if (accuracyMargin > 50f) accuracyMargin = 50f;
        }

        /**
         * A fix more than 90 s newer always wins and one more than 90 s older always loses. Within
         * that window, a fix that is better by more than the margin wins even if it is older. A
         * newer fix that is not worse by more than the margin also wins. A newer fix that is worse
         * by up to five margins wins only if it comes from the same source or a required one.
         * Example: with a margin of 20, a fix 30 s newer with an accDelta of 60 wins only in that
         * last case.
         */
        boolean isBetter(long timeDelta, float accuracyDelta, boolean isSameProvider, boolean isPrimaryProvider) {
            if (timeDelta > 90000)
                return true;
            if (timeDelta < -90000)
                return false;
            boolean isNewer = timeDelta > 0;

            if (accuracyDelta < -accuracyMargin)
                return true;
            boolean isLessAccurate = accuracyDelta > accuracyMargin;
            boolean isMuchLessAccurate = accuracyDelta > (5 * accuracyMargin);

            if (isNewer && !isLessAccurate)
                return true;
            if (isNewer && !isMuchLessAccurate && (isSameProvider || isPrimaryProvider))
                return true;

            return false;
        }
    }
}
