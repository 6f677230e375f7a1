/*
 * Renders a page as an optional heading, an optional info text, and then each child item's view
 * added straight into the same parent rather than into a nested container. The label and info text
 * each prefer a string and fall back to a resource id.
 */
package no.fenreza.android.formgen.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.fenreza.android.R;
import no.fenreza.android.formgen.FormGUIItem;
import no.fenreza.android.formgen.FormGroup;

public class FormGUIPage extends FormGUIGroup {

    public FormGUIPage(String cpath, FormGroup formItem) {
    	super(cpath, formItem);
    }

    @Override
    public void createView(LinearLayout parent, Context c, LayoutInflater inf) {
    	if (def.hasLabel()) {
    		TextView tw = (TextView) inf.inflate(R.layout.fglib_pagehead, parent, false);
    		if (def.getLabelStr() != null) tw.setText(def.getLabelStr());
    		else tw.setText(def.getLabelRes());
    		
    		// Only the heading is kept as viewImpl; without a label, viewImpl is left as it was.
    		viewImpl = tw;
    		parent.addView(tw);
    	}

    	if (def.hasInfo()) {
    		TextView tw = (TextView) inf.inflate(R.layout.fglib_infolabel, parent, false);
    		if (def.getInfoStr() != null) tw.setText(def.getInfoStr());
    		else tw.setText(def.getInfoRes());
    		parent.addView(tw);
    	}
    	for (FormGUIItem fi : content) {
    		fi.createView(parent, c, inf);
    	}    	
    }

}
