/*
 * Shows the current date and clock time, refreshing every 5 seconds while shown. update writes
 * both texts from System.currentTimeMillis and posts the runnable again on the Handler. This chain
 * of posts runs until onHidden removes the pending callback.
 */
package no.fenreza.caneo.calendar.views;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.util.DateTimeText;
import no.fenreza.caneo.R;

/**
 * View for date and time
 */
public class DateTimeView extends ViewController {

    private long UPDATE_INTERVAL = 5000;

    Runnable backgroundTimer = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    /**
     * Created on the thread that builds the view, whose Looper then runs every timed update.
     */
    private Handler handler = new Handler();

    private DateTimeText timeUtil = new DateTimeText(getApp());

    public DateTimeView(ModuleController mc, String id) {
        super(mc, id);
    }

    @Override
    public void onShown(View view, String param) {
        update();
    }

    private void update() {
        TextView dayView = (TextView)findViewById(R.id.time_day);
        dayView.setText(timeUtil.dateString(System.currentTimeMillis(), "W d.m"));

        TextView clockView = (TextView)findViewById(R.id.time_clock);
        clockView.setText(timeUtil.timeString(
                System.currentTimeMillis(), "H:m"));

        // Each update schedules the next, so removing the pending callback ends the chain.
        handler.postDelayed(backgroundTimer, UPDATE_INTERVAL);
    }

    @Override
    public void onHidden() {
        handler.removeCallbacks(backgroundTimer);
    }
}
