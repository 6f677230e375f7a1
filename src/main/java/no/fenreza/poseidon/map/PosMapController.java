/*
 * Defines the "map" module with a map view, a test view and a "3dmap" boolean setting, and runs
 * the "geoPos" provider for the map view only while that view is shown. It also keeps the map's
 * saved state between shows and passes low-memory calls to the map view.
 */
package no.fenreza.poseidon.map;

import android.os.Bundle;

import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.app.view.ViewDef;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.MetaItemNode;
import no.fenreza.poseidon.R;
import no.fenreza.tracker.map.MapController;

public class PosMapController extends MapController {

    /**
     * Written by GoogleMapView.onHidden and read back by its onShown.
     */
    Bundle mapViewBundle = null;
    DataNode posConfig = new DataGroupNode("");

    public PosMapController(FenrezaApp app, ModuleDef def) {
        super(app,def);
        // The same config node, with its "int" value 1000, is passed on every provider activation.
        posConfig.setValue("int",(long)1000);
    }

    public static ModuleDef defineModule() {
        ModuleDef def = new ModuleDef("map",PosMapController.class);
        def.addView(new ViewDef("mapView",GoogleMapView.class, R.layout.trmap_gmap_view));
        def.addView(new ViewDef("test",TestView.class, R.layout.test_view));
        def.setConfCategory("map");
        def.addConfItem(new MetaItemNode("3dmap",Boolean.valueOf(false)));
        return def;
    }

    @Override
    public void onViewShown(String id, ViewController view, String modeName) {
        super.onViewShown(id,view,modeName);
        if (id.equals("mapView")) {
            getApp().getStateManager().activateProvider(mapView, "geoPos", posConfig);
        }
    }

    @Override
    public void onViewRemoved(String id, boolean backRemove) {
        if (id.equals("mapView")) {
            // The provider is stopped before super.onViewRemoved runs.
            getApp().getStateManager().deactivateProvider(mapView, "geoPos");
        }
        super.onViewRemoved(id,backRemove);
    }

    /**
     * Pass on onLowMemory to the map view.
     */
    @Override
    public void onLowMemory() {
        // The cast means mapView must be a GoogleMapView whenever it is set.
        if (mapView != null) ((GoogleMapView)mapView).onLowMemory();
    }

}
