/*
 * Status view controller that FinditSystem passes the user name, customer name, selector choice
 * and network status to; it also acts as its own click listener.
 */
package no.fenreza.findit.android.system;

import android.view.View;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;

public class StatusView extends ViewController implements View.OnClickListener {
	
	public StatusView(ModuleController mc, String code) {
		super(mc, code);
	}

	public void setAccount(String user, String customer, boolean selector) {
		
	}
	
	public void setNetworkStatus(int status, int transaction) {
		
	}
	
	@Override
	public void onClick(View v) {
		
	}

}
