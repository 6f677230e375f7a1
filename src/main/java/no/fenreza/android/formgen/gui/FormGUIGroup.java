/*
 * Renders a FormGroup as an optional heading and info label followed by its child items. The
 * children are added to the same parent layout, not nested. Removal, subscription and enabling
 * pass down to every child after the group itself.
 */
package no.fenreza.android.formgen.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.fenreza.android.R;
import no.fenreza.android.formgen.FormGUIItem;
import no.fenreza.android.formgen.FormGroup;
import no.fenreza.lib.dm.DataHandle;

public class FormGUIGroup extends FormGUIItem {

	FormGroup def;
	List<FormGUIItem> content;

	public void addGUIItems(List<FormGUIItem> items) {
		// The children render in the order they are added here.
		content.addAll(items);
	}
	
	public FormGUIGroup(String cpath, FormGroup formItem) {
		super(cpath);
		this.def = formItem;
		this.content = new ArrayList<FormGUIItem>();
	}

	@Override
	public void createView(LinearLayout parent, Context c, LayoutInflater inf) {
		TextView tw = null;
		if (def.hasLabel()) {
			tw = (TextView)inf.inflate(R.layout.fglib_heading, parent, false);
			if (def.getLabelStr()!=null)
				tw.setText(def.getLabelStr());
			else
				tw.setText(def.getLabelRes());
			parent.addView(tw);
		}
		if (def.hasInfo()) {
			tw = (TextView)inf.inflate(R.layout.fglib_infolabel, parent, false);
			if (def.getInfoStr()!=null)
				tw.setText(def.getInfoStr());
			else
				tw.setText(def.getInfoRes());
			parent.addView(tw);
		}
		// The view is the last label created: the info label when both exist, and null when the
		// group has neither.
		this.viewImpl = tw;
		for (FormGUIItem fi : content) {
			fi.createView(parent, c, inf);
		}
	}

	@Override
	public void viewRemoved() {
		this.viewImpl = null;
		for (FormGUIItem fi : content) fi.viewRemoved();
	}

	@Override
	public void subscribe(DataHandle dataModel) {
		super.subscribe(dataModel);
		for (FormGUIItem fi : content) fi.subscribe(dataModel);
	}

	@Override
	public void unsubscribe(DataHandle dataModel) {
		super.unsubscribe(dataModel);
		for (FormGUIItem fi : content) fi.unsubscribe(dataModel);
	}

	
	@Override
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		for (FormGUIItem fi : content) fi.setEnabled(isEnabled);
	}
}
