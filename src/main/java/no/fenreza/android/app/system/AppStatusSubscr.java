/*
 * Data subscriber that reads an integer status value, maps it to a status category through
 * ServiceStatus and hands the message and icon for that category to the app as background status.
 */
package no.fenreza.android.app.system;

import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataValueNode;
import no.fenreza.lib.util.ServiceStatus;

public class AppStatusSubscr implements DataHandle.DataUpdateSubscriber {
	private final FenrezaApp app;
	private final int[] icons;
	private final String[] messages;

	public AppStatusSubscr(FenrezaApp app, int[] icons, String[] messages) {
		super();
		this.app=app;
		this.icons=icons;
		this.messages=messages;
	}

	@Override
	public void onDataValueUpdate(DataHandle data, DataNode node) {
		Integer i=(Integer)((DataValueNode)node).getValue();
		// Only the low byte is passed on; the category indexes both arrays, so each must have an
		// entry for every category returned.
		int cat=ServiceStatus.statusCatFromFlags(i.byteValue());
		app.setBackgroundStatus(messages[cat], icons[cat]);
	}
}
