/*
 * Shows the login progress screen; its cancel button calls cancelLogin on the owning
 * SessionController, and setStatusMessage sets the status text from a string resource id.
 */
package no.fenreza.android.modules.session;

import android.view.View;
import android.widget.TextView;

import no.fenreza.android.R;
import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;

public class WaitView extends ViewController implements View.OnClickListener {

	TextView status;

	public WaitView(ModuleController mc, String id) {
		super(mc, id);
	}
	
	public void onShown(View viewObj, String paramStr) {
		findViewById(R.id.cancel).setOnClickListener(this);
		// status is bound only here, so calling setStatusMessage before onShown throws
		// NullPointerException.
		status = (TextView) viewObj.findViewById(R.id.status);
	}
	
	public void setStatusMessage(int resid) {
		status.setText(resid);
	}

	@Override
	public void onClick(View v) {
		((SessionController) getController()).cancelLogin();
	}

}
