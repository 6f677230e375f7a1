/*
 * Overrides the menu's back button so that in demo mode it asks the controller for an exit prompt
 * instead of going back.
 */
package no.fenreza.poseidon.menu;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.modules.menu.MenuView;
import no.fenreza.poseidon.control.PoseidonController;

/**
 * Menu view
 *
 */
public class PosMenuView extends MenuView {

	
	public PosMenuView(ModuleController mc, String id) {
		super(mc, id);
	}


	@Override
	public boolean onBackButton() {
		// Assumes the module registered as poseidonCtrl is a PoseidonController; otherwise the
		// cast throws.
		PoseidonController pc = (PoseidonController)getApp().getModuleController("poseidonCtrl");
		boolean result = true;
		if (pc.isDemoMode()) {
			((PosMenuController)getController()).demoExit();
			result = false;
		}
		return result;
	}

	
	
}
