/*
 * Full-screen countdown to an appointment start time, given in milliseconds as the view's
 * parameter string. updateTime sets the bar and a minutes label and posts itself again every 10
 * seconds, so the loop runs from onShown until onHidden removes it.
 */
package no.fenreza.poseidon.calendar;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.caneo.widgets.PercentIndicator;
import no.fenreza.poseidon.R;

/**
 * A view mostly containing a percent indicator for showing how much 
 * time is left until the current appointments starts. Updated every 10
 * seconds.
 */
public class TimeLeftView extends ViewController {

	Handler handler = new Handler();
	PercentIndicator bar;
	TextView minutes;
	long time;
	
	Runnable updateTimer = new Runnable() {
		public void run() {
			updateTime();
		}
	};
	
	public TimeLeftView(ModuleController mc, String id) {
		super(mc, id);
	}
	
	@Override
	public void onShown(View viewObj, String paramString) {
		// The parameter must be a decimal millisecond time; getParamString returns it in the same
		// form.
		time = Long.parseLong(paramString);
		bar = (PercentIndicator) findViewById(R.id.event_bar);
		minutes = (TextView) findViewById(R.id.minutes);
		updateTime();
	}
	
	@Override
	public String getParamString() {
		return Long.toString(time);
	}
	
	@Override
	public void onHidden() {
		handler.removeCallbacks(updateTimer);
	}
	
	void updateTime() {
		long timeToGo = time - System.currentTimeMillis();
		// Example: 30 minutes left gives percent 50, so the bar is 50 full and the label shows 30
		// minutes.
		int percent = (int)(100 * timeToGo / 3600000);
		bar.setPercentFull(100 - percent);

		long min = timeToGo / 60000;
		// Integer division rounds down, so anything under two minutes, 119999 ms included, and any
		// time already past shows the "now" text.
		if (min < 2) {
			minutes.setText(R.string.ccal_timetogo_now);
		} else {
			String str = getApp().getString(R.string.pocal_timeleft_minutes, Long.toString(min));
			minutes.setText(str);
		}
		
		// Each call schedules the next one, including the first call from onShown.
		handler.postDelayed(updateTimer, 10000);
	 
	}
}
