/*
 * Keeps a reference to the map view only while it is shown and turns focus request messages into
 * focus changes on that view. When a focus request arrives and no map view is shown, it asks the
 * UI for the map view instead of changing focus.
 */
package no.fenreza.tracker.map;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.lib.dm.DataMessage;

public class MapController extends ModuleController {

	protected MapViewController mapView;
	/**
	 * Holds the id of the last focus request message, in the range 100 to 104, or 0 if none has
	 * arrived.
	 */
	protected int focusMode = 0;

	public MapController(FenrezaApp app, ModuleDef def) {
		super(app, def);
	}

	@Override
	public void onViewShown(String viewId, ViewController view, String paramStr) {
		if (viewId.equals("mapView"))
			mapView = (MapViewController) view;
	}
	
	@Override
	public void onViewRemoved(String viewId, boolean finished) {
		// Clearing the reference makes the next focus request ask for the view again instead of
		// calling a removed one.
		if (viewId.equals("mapView"))
			mapView = null;
	}
	
	@Override
	public void onMessage(DataMessage mes) {
		// message ids 100..104 are map focus requests
		if (mes.getId() >= 100 && mes.getId() <= 104) {
			focusMode = mes.getId();
			if (mapView == null)
				getUI().requestView("mapView");
			else 
				mapView.setFocusMode(focusMode);
		}
	}
}
