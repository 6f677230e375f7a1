/*
 * Callbacks from rendered form items to their owner: action clicks, value edits with the item that
 * made them, back navigation and page selection.
 */
package no.fenreza.android.formgen;

import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.dm.DataValueNode;

public interface FormController {
	public void onActionClick(DataMessage msg);

	public void updateValue(DataHandle.DataUpdateSubscriber src, DataValueNode node,
			Object value);

	public void onBack();

	public void onPageSelect(FormGUIItem page);
}
