/*
 * Defines the "feedback" module with two views that share one layout. The module turns a
 * name/value answer from either view into a tracker event. The event is queued on the gateway of
 * the module registered as "poseidonCtrl". The view callbacks are empty, so the handler keeps no
 * state between answers.
 */
package no.fenreza.poseidon.feedback;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.app.view.ViewDef;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.control.PoseidonController;
import no.fenreza.tracker.TrackerEvent;

public class FeedbackHandler extends ModuleController {

	public static ModuleDef defineModule() {
		ModuleDef def = new ModuleDef("feedback", FeedbackHandler.class);
		def.addView(new ViewDef("feedbackView", FeedbackView.class, R.layout.pofb_rate_view));
		// Uses the same layout as "feedbackView"; the two views differ only in the key and values
		// they report.
		def.addView(new ViewDef("againView", AgainView.class, R.layout.pofb_rate_view));
		return def;
	}

	public FeedbackHandler(FenrezaApp app, ModuleDef def) {
		super(app, def);
	}

	@Override
	public void onViewShown(String viewId, ViewController view, String params) {

	}

	@Override
	public void onViewRemoved(String viewId, boolean finished) {

	}

	public void giveFeedback(String name, String value) {
		// Requires the module registered under "poseidonCtrl" to be a PoseidonController, because
		// it is cast directly.
		PoseidonController moduleController = (PoseidonController) getApp().getModuleController("poseidonCtrl");
		TrackerEvent te = new TrackerEvent(-1, 7);
		// The property group carries exactly one entry, for example "Feedback" = "good".
		DataGroupNode props = new DataGroupNode("");
		props.setValue(name, value);
		te.setProperties(props);
		moduleController.getGateway().addEvent(te);
	}
}
