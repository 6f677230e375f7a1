/*
 * Shows a three-button rating view and maps the no, maybe and yes buttons to "bad", "neutral" and
 * "good" under the key "Feedback". The answer is sent through the owning FeedbackHandler. The view
 * removes itself after any handled click.
 */
package no.fenreza.poseidon.feedback;

import android.view.View;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.poseidon.R;

/**
 * Used by the feedback module as where rates the road in terms of feedback
 */
public class FeedbackView extends ViewController implements View.OnClickListener {


	public FeedbackView(ModuleController mc, String id) {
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
			fh.giveFeedback("Feedback", "bad");
		}
		else if (v.getId() == R.id.maybe) {
			fh.giveFeedback("Feedback", "neutral");
		}
		else if (v.getId() == R.id.yes) {
			fh.giveFeedback("Feedback", "good");
		}
		// Removal follows the report, so one tap yields one feedback event before the view closes.
		remove();
	}
}
