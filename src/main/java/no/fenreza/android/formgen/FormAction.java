/*
 * A labelled item with no data path that holds a DataMessage for an action button.
 */
package no.fenreza.android.formgen;

import no.fenreza.lib.dm.DataMessage;

public class FormAction extends FormItem {
	public final DataMessage message;

	public FormAction(int label, DataMessage message) {
		super(label, null);
		this.message = message;
	}

}
