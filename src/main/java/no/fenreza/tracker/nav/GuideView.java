/*
 * Shows navigation guidance in the R.id.instruction text view, built from the latest step
 * instruction and the latest deviation message. Each step or deviation callback stores its value
 * and then redraws the text.
 */
package no.fenreza.tracker.nav;

import android.widget.TextView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.tracker.R;

public class GuideView extends ViewController implements NavigationListener {

	/**
	 * Both fields start as null; deviation stays set until a later deviation callback passes a
	 * null message.
	 */
	String instruction, deviation = null;
	boolean critical = false;
	
	public GuideView(ModuleController mc, String id) {
		super(mc, id);
	}
	
	@Override
	public void onPathUpdate(int legIndex, int pathIndex, double progressToNext, float distToLegEnd) {}

	@Override
	public void onStepUpdate(int legIndex, int stepIndex, String instruct, int pathStart, int pathEnd) {
		instruction = instruct;
		updateGuideText();
	}

	@Override
	public void onRouteCompleted() {}

	/**
	 * Either deviation being at level 2 makes the message replace the instruction instead of
	 * preceding it.
	 */
	@Override
	public void onDeviationChange(int time, int space, String msg) {
		// deviation level 2 is critical
		critical = (time == 2 || space == 2);
		deviation = msg;
		updateGuideText();
	}

	/**
	 * With deviation "Off route" and instruction "Turn left", a critical state shows only "Off
	 * route", a non-critical one shows "Off route", a line break, then "Turn left", and a null
	 * deviation shows "Turn left".
	 */
	private void updateGuideText() {
		TextView tv = (TextView) findViewById(R.id.instruction);
		if (critical && deviation != null)
			tv.setText(deviation);
		else if (deviation != null)
			tv.setText(deviation + "\n" + instruction);
		else
			tv.setText(instruction);
	}
}
