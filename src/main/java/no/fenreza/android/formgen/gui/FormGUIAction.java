/*
 * Shows a FormAction as a clickable TextView inflated from the action layout. A click forwards the
 * action's message to the controller, which passes it to the form listener.
 */
package no.fenreza.android.formgen.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.fenreza.android.R;
import no.fenreza.android.formgen.FormAction;
import no.fenreza.android.formgen.FormController;
import no.fenreza.android.formgen.FormGUIItem;

public class FormGUIAction extends FormGUIItem implements View.OnClickListener {

	FormController controller;
	FormAction def;

	public FormGUIAction(String cpath, FormController ctrl, FormAction formItem) {
		super(cpath);
		this.controller = ctrl;
		this.def = formItem;
	}

	
	@Override
	public void createView(LinearLayout parent, Context c, LayoutInflater inf) {
		// The label string, when set, wins over the label resource id.
		TextView tw = (TextView) inf.inflate(R.layout.fglib_action, parent, false);
		if (def.getLabelStr()!=null)
			tw.setText(def.getLabelStr());
		else
			tw.setText(def.getLabelRes());
		tw.setOnClickListener(this);
		this.viewImpl = tw;
		parent.addView(tw);
	}

	@Override
	public void viewRemoved() {
		// Only the view reference is dropped; the controller and definition stay for the next
		// createView.
		viewImpl = null;
	}


	@Override
	public void onClick(View v) {
		controller.onActionClick(def.message);
	}

}
