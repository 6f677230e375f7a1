/*
 * Shows a FormToggle as a labelled CompoundButton. A check change writes the toggle's on or off
 * value through the controller, and data updates set the box from the node's value.
 */
package no.fenreza.android.formgen.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.fenreza.android.R;
import no.fenreza.android.formgen.FormController;
import no.fenreza.android.formgen.FormToggle;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataValueNode;
import no.fenreza.lib.dm.MetaItemNode;

public class FormGUICheckbox extends FormGUIInput implements CompoundButton.OnCheckedChangeListener {

	FormToggle def;

	
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// listenerEnabled is false while onDataValueUpdate sets the box, so the model's own value
		// is not written back.
		if (listenerEnabled) {
			if (isChecked) controller.updateValue(this, data, def.getOnVal());
			else controller.updateValue(this, data, def.getOffVal());
		}
	}

	public FormGUICheckbox(String cpath, FormController ctrl, FormToggle formItem,
			DataValueNode data,	MetaItemNode meta) {
		super(cpath, ctrl, formItem, data, meta);
		this.def = formItem;
	}

	@Override
	public void createView(LinearLayout parent, Context c, LayoutInflater inf) {
		ViewGroup vg;
		// R.layout.fglib_checkbox has the "form_label" TextView, to avoid creating
		// label view first:
		vg = (ViewGroup) inf.inflate(R.layout.fglib_checkbox, parent, false);
		TextView tw = (TextView)vg.findViewById(R.id.form_label);
		if (def.getLabelStr()!=null)
			tw.setText(def.getLabelStr());
		else
			tw.setText(def.getLabelRes());
		CompoundButton cb = (CompoundButton)vg.findViewById(R.id.form_check);
		// A read-only form item or meta disables the box and attaches no listener, so it never
		// writes a value.
		if (def.isReadOnly() || (meta != null && meta.isReadOnly())) cb.setEnabled(false);
		else cb.setOnCheckedChangeListener(this);
		this.viewImpl = vg;
		parent.addView(vg);
	}

	@Override
	public void viewRemoved() {
		this.viewImpl = null;
	}


	@Override
	public void onDataValueUpdate(DataHandle dataModel, DataNode n) {
		// Updates arriving while no view exists are ignored; the box is set by the next update
		// after createView.
		if (this.viewImpl != null) {
			listenerEnabled = false;
			// The box is checked only when the value equals the on value, so a null value, or one
			// matching neither on nor off, shows unchecked.
			boolean b = (data.getValue() != null && data.getValue().equals(def.getOnVal()));
			CompoundButton cb = (CompoundButton)this.viewImpl.findViewById(R.id.form_check);
			cb.setChecked(b);
			listenerEnabled = true;
		}
	}

}
