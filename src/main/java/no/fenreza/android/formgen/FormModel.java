/*
 * Runs one form on top of the data model. It keeps the form definition, the listener and an
 * optional GUI, and builds the page items lazily in a queued FormTransaction through the GUI
 * factory. The page stack tracks navigation. Only its top page is constructed in the GUI and
 * subscribed to the root handle, and each switch first unsubscribes the old top and clears its
 * view.
 */
package no.fenreza.android.formgen;

import java.util.List;

import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.dm.DataModel;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataValueNode;
import no.fenreza.lib.dm.MetaNode;
import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.ResizeableStack;

public class FormModel extends DataModel implements FormController {

	private FormRoot form = null;
	private FormListener formListener = null;
	private FormGUI formGui;
	private FormGUIFactory guiFactory;
	private List<FormGUIItem> formPages = null;
	private ResizeableStack<FormGUIItem> pageStack = new ResizeableStack<FormGUIItem>();
	private boolean needGuiRefresh = false;

	public FormModel(Logger l, DataUnitRegistry dur) {
		super(l);
		guiFactory = new FormGUIFactory(this, this, metaData, dur);
	}

	public FormModel(Logger l, DataUnitRegistry dur, int queueSize) {
		super(l, queueSize);
		guiFactory = new FormGUIFactory(this, this, metaData, dur);
	}

	/**
	 * Looks the path up under context, or under the model root when context is null. When nothing
	 * matches, and meta is absent or its cardinality is not 2, the path nodes are created and
	 * looked up again. With cardinality 2 an empty list is returned as is.
	 */
	List<DataNode> getOrCreateNodes(DataGroupNode context, String path,
			MetaNode meta) {

		List<DataNode> result;
		if (context == null)
			result = data.getNodes(path);
		else
			result = context.getNodes(path);

		if (result.size() == 0 && (meta == null || meta.getCardinality() != 2)) {
			addPathNodes(context, path, null);
			if (context == null)
				result = data.getNodes(path);
			else
				result = context.getNodes(path);
		}

		return result;
	}

	public void setForm(FormRoot f, FormListener fl) {
		form = f;
		formListener = fl;
		formPages = null;
		if (formGui != null && !pageStack.isEmpty()) {
			FormGUIItem old = pageStack.peek();
			old.unsubscribe(rootHandle);
			old.viewRemoved();
		}
		pageStack.clear();
		// The pages are rebuilt later: requestGuiUpdate queues a FormTransaction only while a GUI
		// is attached, and otherwise setFormGUI does it.
		requestGuiUpdate();
	}

	public void setFormGUI(FormGUI gui) {
		formGui = gui;
		if (form != null) {
			if (formPages == null) {
				addTransaction(new FormTransaction());
			} else {
				if (pageStack.isEmpty())
					pageStack.push(formPages.get(0));
				FormGUIItem page = pageStack.peek();
				formGui.constructPage(page);
				page.subscribe(rootHandle);
			}
		}
	}

	public void removeFormGUI(boolean keepState) {
		if (!pageStack.isEmpty()) {
			FormGUIItem page = pageStack.peek();
			page.unsubscribe(rootHandle);
			page.viewRemoved();
		}
		formGui = null;
		// With keepState the built pages and the stack survive, so a later setFormGUI reconstructs
		// the same top page without rebuilding.
		if (!keepState) {
			formPages = null;
			pageStack.clear();
		}
	}

	/**
	 * Does nothing without a GUI. Queues a FormTransaction while the pages are unbuilt; otherwise
	 * pushes the first page onto an empty stack and shows the top page.
	 */
	private void requestGuiUpdate() {
		if (formGui != null) {
			if (formPages == null) {
				addTransaction(new FormTransaction());
			} else {
				if (pageStack.isEmpty())
					pageStack.push(formPages.get(0));
				FormGUIItem page = pageStack.peek();
				formGui.constructPage(page);
				page.subscribe(rootHandle);
			}
		}
	}
	
	@Override
	public void updateValue(DataHandle.DataUpdateSubscriber guiItem, DataValueNode node,
			Object value) {
		// Each value change becomes one committed transaction started for the GUI item, holding a
		// single DataUpdate named after the node.
		startTransaction(guiItem, null, false);
		addDataUpdate(new DataUpdate(node, node.name, false, value));
		commitTransaction();
	}

	@Override
	public void onActionClick(DataMessage message) {
		formListener.onFormAction(form.formId, message);
	}

	@Override
	public void onPageSelect(FormGUIItem page) {
		if (!pageStack.isEmpty()) {
			FormGUIItem old = pageStack.peek();
			old.unsubscribe(rootHandle);
			old.viewRemoved();
		}
		pageStack.push(page);
		formListener.onPageChanged(form.formId, false);
		requestGuiUpdate();
	}

	@Override
	public void onBack() {
		if (pageStack.isEmpty())
			return;
		// With one page left, back closes the form through the listener and leaves the stack
		// untouched.
		if (pageStack.size() <= 1) {
			formListener.onFormClosed(form.formId);
		} else {
			FormGUIItem old = pageStack.pop();
			old.unsubscribe(rootHandle);
			old.viewRemoved();
			formListener.onPageChanged(form.formId, true);
			requestGuiUpdate();
		}
	}
	
	public interface FormListener {
		public void onFormAction(String formId, DataMessage message);
		public void onPageChanged(String formId, boolean isGoingBack);
		public void onFormClosed(String formId);
	}	
	
	protected class FormTransaction extends Transaction {

		public FormTransaction() {
			super(null, null);
		}
		
		@Override
		protected boolean execute() {
			// Runs when the model executes the queued transaction. If a GUI is attached by then,
			// the first page is also constructed and subscribed. An empty page list leaves the
			// stack unchanged.
			formPages = guiFactory.createFormGUI(form);
			if (formPages.size() > 0) {
				FormGUIItem page = formPages.get(0);
				pageStack.push(page);
				if (formGui != null) {
					formGui.constructPage(page);
					page.subscribe(rootHandle);
				}
			}
			return true;
		}
		
		@Override
		public String toString() {
			return "FormTransaction "+form.formId;
		}
	}

}
