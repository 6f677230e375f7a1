/*
 * Keeps the source registered with a minimum update time of one interval. A gap longer than
 * interval plus intMargin since the last fix counts as a timeout, and the first fix must arrive
 * within intMargin. The listener is re-registered every 30 minutes.
 */
package no.fenreza.tracker.provider.pos;

public class SamplingListenerStrat extends SamplingStrategy {

    public SamplingListenerStrat(int id, APIListener posAPI, SamplingStrategy.SamplingListener listener) {
        super(id, posAPI, listener);
    }


    public String toString() {
        return "listener";
    }


    protected void doStart() {
        posAPI.activate(this, interval);
        handler.postDelayed(timer, intMargin);
        handler.postDelayed(restartListener, 1800000l);
    }

    protected void doStop() {
        handler.removeCallbacks(timer);
        handler.removeCallbacks(restartListener);
        posAPI.deactivate();
    }

    protected void doLocation(boolean goodFit) {
        // Every fix pushes the timeout deadline back to one interval plus the margin from now.
        handler.removeCallbacks(timer);
        handler.postDelayed(timer, interval + intMargin);
    }


    Runnable timer = new Runnable() {
        @Override
        public void run() {
            // The timer is rearmed only in doLocation, so after a timeout the next one can come
            // only after a fix has arrived.
            onTimeout();
        }
    };


    // Restarts the position listener every 30 minutes
    Runnable restartListener = new Runnable() {
        @Override
        public void run() {
            posAPI.deactivate();
            posAPI.activate(SamplingListenerStrat.this, interval);
            handler.postDelayed(restartListener, 1800000l);
        }
    };

}
