/*
 * Shows a clickable row with an optional icon and a label that leads to another page; a click asks
 * the controller to switch to the page given through setPageRef. The target page is held apart
 * from the definition, so setPageRef must run before a click or the controller receives null.
 */
package no.fenreza.android.formgen.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.fenreza.android.R;
import no.fenreza.android.formgen.FormController;
import no.fenreza.android.formgen.FormGUIItem;
import no.fenreza.android.formgen.FormPage;

public class FormGUIPageRef extends FormGUIItem implements View.OnClickListener {

	FormPage def;
	FormController controller;
	FormGUIPage page;
	
    public FormGUIPageRef(String cpath, FormController ctrl, FormPage formItem) {
    	super(cpath);
    	this.controller = ctrl;
    	this.def = formItem;
    }

    public void setPageRef(FormGUIPage page) {
    	this.page = page;
    }
    
    @Override
    public void createView(LinearLayout parent, Context c, LayoutInflater inf) {
		viewImpl = inf.inflate(R.layout.fglib_pagesel, parent, false);
	    
		ImageView iv = (ImageView) viewImpl.findViewById(R.id.form_icon);
		if (iv != null) {
			// Icon resource 0 means no icon, so the image is collapsed rather than left as empty
			// space.
			if (def.getIconRes() == 0) iv.setVisibility(View.GONE);
			else iv.setImageResource(def.getIconRes());
		}
    	// Both lookups are null-checked, so a layout lacking the icon or label view still inflates
    	// and shows the rest.
    	TextView tv = (TextView) viewImpl.findViewById(R.id.form_label);
    	if (tv != null) {
    		if (def.getLabelStr() != null) tv.setText(def.getLabelStr());
    		else tv.setText(def.getLabelRes());
    	}
    	// The whole inflated row is the click target, not just the label.
    	viewImpl.setOnClickListener(this);
    	
    	parent.addView(viewImpl);
    }

	@Override
	public void viewRemoved() {
		viewImpl = null;
	}

	@Override
	public void onClick(View view) {
		controller.onPageSelect(page);
	}

}
