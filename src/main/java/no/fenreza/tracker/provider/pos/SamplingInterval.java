/*
 * Duty-cycles the source. In phase 1 it samples with updates on, and in phase 0 it idles with
 * updates off until the next interval, less a warm-up. After a failed sample it alternates between
 * phase 2 (on) and phase 3 (off) every intMargin until a fix arrives. Bit 0x10 of status is set
 * while updates are on, and timer transitions report status to the listener.
 */
package no.fenreza.tracker.provider.pos;

import android.os.SystemClock;

public class SamplingInterval extends SamplingStrategy {

    int phase;
    long startupTime, intervalStart;
    boolean gotPos;

    public SamplingInterval(int id, APIListener posAPI, SamplingStrategy.SamplingListener listener, long startupTime) {
        super(id, posAPI, listener);
        this.startupTime = startupTime;
    }


    public String toString() {
        return "interval";
    }


    protected void doStart() {
        phase = 1;
        gotPos = false;
        intervalStart = SystemClock.elapsedRealtime();
        posAPI.activate(this, 0);
        handler.postDelayed(timer, intMargin);
    }

    public void doStop() {
        handler.removeCallbacks(timer);
        // Updates are on only in phases 1 and 2, so only those need a deactivate.
        if (phase == 1 || phase == 2)
            posAPI.deactivate();
    }


    /**
     * The next wake-up is the interval minus the time spent sampling, minus the warm-up. Example:
     * with an interval of 300000, a warm-up of 10000 and 40000 ms elapsed, the wait is 250000. A
     * wait of 1000 ms or less is replaced by a full interval minus the warm-up.
     */
    private void startInterval() {
        long timeSinceStart = SystemClock.elapsedRealtime() - intervalStart;
        long timeTilNext = interval - timeSinceStart - startupTime;
        posAPI.deactivate();
        phase = 0;
        if (timeTilNext > 1000)
            handler.postDelayed(timer, timeTilNext);
        else
            handler.postDelayed(timer, interval - startupTime);
        status &= ~0x10;
    }


    public void doLocation(boolean goodFit) {
        // In phase 1, a good fit ends sampling at once. A low-fit fix only marks gotPos, and
        // sampling continues until the timer ends it. In any other phase, a fix ends recovery and
        // starts the idle wait.
        if (phase == 1) {
            gotPos = true;
            if (goodFit) {
                handler.removeCallbacks(timer);
                startInterval();
            }
        } else {
            // Position received outside the sampling phase
            handler.removeCallbacks(timer);
            startInterval();
        }
    }


    Runnable timer = new Runnable() {
        @Override
        public void run() {
            if (phase == 0) {
                phase = 1;
                gotPos = false;
                // The start time is set one warm-up ahead, so the elapsed time counts from the end
                // of the warm-up. The first deadline is extended by the same amount.
                intervalStart = SystemClock.elapsedRealtime() + startupTime;
                posAPI.activate(SamplingInterval.this, 0);
                handler.postDelayed(timer, intMargin + startupTime);
                status |= 0x10;
                listener.onStatus(id, status);
            } else if (phase == 1) {
                if (gotPos) {
                    startInterval();
                    listener.onStatus(id, status);
                } else {
                    // Updates stay on for another intMargin after the timeout. Phase 2 then
                    // switches them off for phase 3, and the two phases alternate until a fix
                    // arrives.
                    phase = 2;
                    handler.postDelayed(timer, intMargin);
                    onTimeout();
                }
            } else if (phase == 2) {
                phase = 3;
                posAPI.deactivate();
                handler.postDelayed(timer, intMargin);
                status &= ~0x10;
                listener.onStatus(id, status);
            } else if (phase == 3) {
                phase = 2;
                posAPI.activate(SamplingInterval.this, 0);
                handler.postDelayed(timer, intMargin);
                status |= 0x10;
                listener.onStatus(id, status);
            }
        }
    };

}
