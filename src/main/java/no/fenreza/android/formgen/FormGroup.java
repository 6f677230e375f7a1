/*
 * Ordered container of form items; iteration returns them in insertion order, which the factory
 * keeps when building the GUI.
 */
package no.fenreza.android.formgen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FormGroup extends FormItem implements Iterable<FormItem> {
	private List<FormItem> formItems = new ArrayList<FormItem>();

	public FormGroup(int label, String dataPath) {
		super(label, dataPath);
	}

	public void addItem(FormItem item) {
		formItems.add(item);
	}

	public Iterator<FormItem> iterator() {
		return formItems.iterator();
	}
}
