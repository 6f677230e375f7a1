/*
 * Base for map views that receive data updates and navigation callbacks. It gives empty bodies for
 * the deviation, step and route-completed callbacks, so a subclass still has to supply
 * onPathUpdate, the data update handler, setFocusMode and setRoute.
 */
package no.fenreza.tracker.map;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.tracker.nav.NavigationListener;
import no.fenreza.tracker.route.Route;

public abstract class MapViewController extends ViewController 
	implements DataHandle.DataUpdateSubscriber, NavigationListener {
	
	public MapViewController(ModuleController mc, String id) {
		super(mc, id);
	}

	@Override
	public void onDeviationChange(int time, int space, String msg) {}

	@Override
	public void onStepUpdate(int legIndex, int stepIndex, String instruct, int pathStart, int pathEnd) {}

	@Override
	public void onRouteCompleted() {}

	public abstract void setFocusMode(int focusMode);

	public abstract void setRoute(Route route);
}
