/*
 * Base for rendered form items, each tied to a context path and subscribed to model updates.
 * subscribe activates the optional Enabler and shows or hides the view by its result; unsubscribe
 * deactivates it. Value updates are ignored by default.
 */
package no.fenreza.android.formgen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;

public abstract class FormGUIItem implements DataHandle.DataUpdateSubscriber {
	protected Enabler enabler = null;
	protected View viewImpl = null;
	public final String contextPath;

	public FormGUIItem(String contextPath) {
		this.contextPath = contextPath;
	}

	public abstract void createView(LinearLayout parent, Context ctx,
			LayoutInflater inflater);

	public abstract void viewRemoved();

	/**
	 * Default implementation activates the enabler and sets the enabled state
	 * from its result.
	 */
	public void subscribe(DataHandle model) {
		if (enabler != null) {
			boolean b = enabler.activate(model);
			setEnabled(b);
		}
	}

	public void unsubscribe(DataHandle model) {
		if (enabler != null) {
			enabler.deactivate(model);
		}
	}

	public void onDataValueUpdate(DataHandle model, DataNode n) {
	}

	/**
	 * Disabled items are removed from the layout with GONE, not just greyed out; while viewImpl is
	 * null the call does nothing.
	 */
	public void setEnabled(boolean isEnabled) {
		if (viewImpl != null) {
			if (isEnabled)
				viewImpl.setVisibility(View.VISIBLE);
			else
				viewImpl.setVisibility(View.GONE);
		}
	}

	public static abstract class Enabler {
		public abstract boolean activate(DataHandle model);
		public abstract void deactivate(DataHandle model);
	}
}
