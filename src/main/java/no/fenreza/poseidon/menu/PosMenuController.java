/*
 * Asks for confirmation before leaving demo mode: demoExit shows a yes/no prompt, and onMessage
 * acts on the answer, with 1 exiting the app and 2 closing the GUI.
 */
package no.fenreza.poseidon.menu;

import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.data.mesbox.MessageDef;
import no.fenreza.android.modules.menu.MenuController;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.poseidon.R;

/**
 * Menu controller
 *
 */
public class PosMenuController extends MenuController {


	public PosMenuController(FenrezaApp app, ModuleDef def) {
		super(app, def);
	}


	public void demoExit() {
		MessageDef ask = new MessageDef("mainmenuModule", 
				5, 0, null, R.string.pomenu_demoexit);
		// Yes maps to id 1 and No to id 2, the ids onMessage checks.
		ask.setResponses(new int[] { R.string.tlib_yes, R.string.tlib_no }, new int[] { 1,2 });
		getApp().showPrompt(ask);		
	}
	
	
	@Override
	public void onMessage(DataMessage mes) {
		if (mes.id == 1) {
			getApp().exitApp();
		} else if (mes.id == 2) {
			getApp().closeGui();
		}		
	}	
	

}
