/*
 * Keeps the source running continuously but forwards at most one position per interval. The first
 * fix after waiting goes out at once, and later fixes only replace the held one until the timer
 * forwards it. If no fix arrives within intMargin while waiting, the timer reports a timeout. The
 * platform listener is restarted every 30 minutes.
 */
package no.fenreza.tracker.provider.pos;

import android.location.Location;

public class SamplingContinuous extends SamplingStrategy {

    int timeAcc;
    Location loc;
    boolean waiting;


    public SamplingContinuous(int id, APIListener posAPI, SamplingStrategy.SamplingListener listener, int timeAccuracy) {
        super(id, posAPI, listener);
        this.timeAcc = timeAccuracy;
    }


    public String toString() {
        return "continuous";
    }


    protected void doStart() {
        waiting = true;
        loc = null;
        // The minimum update time is the interval divided by timeAcc+1, so an interval of 30000
        // with timeAcc 2 asks for updates every 10000 ms.
        posAPI.activate(this, interval / (timeAcc+1));
        handler.postDelayed(timer, intMargin);
        handler.postDelayed(restartListener, 1800000l);
    }

    public void doStop() {
        handler.removeCallbacks(timer);
        handler.removeCallbacks(restartListener);
        posAPI.deactivate();
        loc = null;
    }



    public void doLocation(boolean goodFit) {
    }


    protected void onLocation(Location location) {
        // The wait timer is swapped for an interval timer before forwarding, so the next fix is
        // forwarded only when that timer fires.
        if (waiting) {
            waiting = false;
            handler.removeCallbacks(timer);
            handler.postDelayed(timer, interval);
            super.onLocation(location);
        } else
            loc = location;
    }


    /**
     * Each tick does one of three things. While waiting with no fix, it reports a timeout. With a
     * held fix, it forwards the fix and rearms for one interval. With no new fix, it returns to
     * waiting for up to intMargin.
     */
    Runnable timer = new Runnable() {
        @Override
        public void run() {
            if (waiting)
                onTimeout();
            else if (loc != null) {
                handler.postDelayed(timer, interval);
                SamplingContinuous.super.onLocation(loc);
                // Clearing the held fix makes a tick with no newer fix fall back to waiting.
                loc = null;
            } else {
                waiting = true;
                handler.postDelayed(timer, intMargin);
            }
        }
    };


    // Restarts the position listener every 30 minutes
    Runnable restartListener = new Runnable() {
        @Override
        public void run() {
            posAPI.deactivate();
            posAPI.activate(SamplingContinuous.this, interval / (timeAcc+1));
            handler.postDelayed(restartListener, 1800000l);
        }
    };

}
