/*
 * Shows a three-button question and reports the tapped answer under the key "Again" as "no",
 * "maybe" or "yes" through the owning FeedbackHandler. The view then removes itself. Click
 * listeners are attached each time the view is shown.
 */
package no.fenreza.poseidon.feedback;

import android.view.View;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.poseidon.R;

/**
 * Used by the feedback module to let user rate if they want to do again.
 */
public class AgainView extends ViewController implements View.OnClickListener {

	public AgainView(ModuleController mc, String id) {
		super(mc, id);
	}

	@Override
	public void onShown(View view, String params) {
		findViewById(R.id.no).setOnClickListener(this);
		findViewById(R.id.maybe).setOnClickListener(this);
		findViewById(R.id.yes).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		FeedbackHandler fh = (FeedbackHandler) getController();
		if (v.getId() == R.id.no) {
			fh.giveFeedback("Again", "no");
		}
		else if (v.getId() == R.id.maybe) {
			fh.giveFeedback("Again", "maybe");
		}
		else if (v.getId() == R.id.yes) {
			fh.giveFeedback("Again", "yes");
		}
		// Removal follows the report, so a tap on a button sends one event and closes the view.
		remove();
	}
}
