/*
 * Shows a FormChoice as a labelled Spinner whose options come from the choice's labels or values.
 * Selecting an option writes the matching value through the controller, and data updates move the
 * selection to the node's value.
 */
package no.fenreza.android.formgen.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import no.fenreza.android.formgen.FormChoice;
import no.fenreza.android.formgen.FormController;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataValueNode;
import no.fenreza.lib.dm.MetaItemNode;

public class FormGUIChoice extends FormGUIInput implements AdapterView.OnItemSelectedListener {

	Spinner spinner;

	FormChoice def;

	public FormGUIChoice(String cpath, FormController ctrl, FormChoice formItem,
			DataValueNode data,	MetaItemNode meta) {
		super(cpath, ctrl, formItem, data, meta);

		this.def = formItem;
	}

	@Override
	public void createView(LinearLayout parent, Context c, LayoutInflater inf) {
		createLabel(parent, inf);

		int[] altLabelsRes = def.getAltLabelsRes();
		String[] altLabelsStr = def.getAltLabelsStr();

		String[] options;

		// The label sources are tried in a fixed order: a string array resource, then per-option
		// resource ids (0 falls back to the formatted value), then per-option strings (null falls
		// back the same way), then the values alone. With none of these there is a single empty
		// option.
		if (def.getAltLabelArray()!=0) {
			options = c.getResources().getStringArray(def.getAltLabelArray());
		} else if (altLabelsRes != null) {
			options = new String[altLabelsRes.length];
			for (int j=0; j<options.length; j++) {
				if (altLabelsRes[j] == 0) options[j] = labelFromValue(j);
				else options[j] = c.getString(altLabelsRes[j]);
			}
		} else if (altLabelsStr != null) {
			options = new String[altLabelsStr.length];
			for (int j=0; j<options.length; j++) {
				if (altLabelsStr[j] == null) options[j] = labelFromValue(j);
				else options[j] = altLabelsStr[j];
			}
		} else if (def.numberOfValues()>0) {
			options = new String[def.numberOfValues()];
			for (int j=0; j<options.length; j++)
				options[j] = labelFromValue(j);
		} else {
			options = new String[] {""};
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(c, android.R.layout.simple_spinner_item, options);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner = new Spinner(c);
		spinner.setAdapter(adapter);
		// Read-only, as for a checkbox: disabled, and no listener writes a selection.
		if (def.isReadOnly() || (meta != null && meta.isReadOnly())) spinner.setEnabled(false);
		else spinner.setOnItemSelectedListener(this);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		this.viewImpl = spinner;
		parent.addView(spinner, lp);
	}

	@Override
	public void viewRemoved() {
		this.viewImpl = null;
		// Clearing the spinner makes onDataValueUpdate skip until createView builds a new one.
		spinner = null;
	}
	
	/**
	 * When guiUnit is set, values must be Numbers. The value goes from metaUnit through the base
	 * unit into guiUnit, then is formatted with guiUnit.
	 */
	private String labelFromValue(int index) {
		String s;
		if (guiUnit != null) {
			Number val = (Number)def.getValue(index);
			if (metaUnit != null) {
				Double b = metaUnit.convertToBase(val);
				val = guiUnit.convertFromBase(b);
			}
			s = guiUnit.format(val);
		} else s = def.getValue(index).toString();
		return s;
	}

	@Override
	public void onDataValueUpdate(DataHandle dataModel, DataNode n) {
		if (spinner != null) {
			listenerEnabled = false;
			// A value not in the choice list gives a negative index, so the first option is shown.
			// The spinner reports the selection later; onItemSelected skips the index matching
			// the model, so nothing is written back.
			int ind = def.valueToIndex(data.getValue(), (meta==null?null:meta.getDataType()));
			if (ind < 0) spinner.setSelection(0); // set first
			else spinner.setSelection(ind);
			listenerEnabled = true;
		}
	}
	
	
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int index,
			long id) {
		if (listenerEnabled) {
			// An unknown model value counts as the first option, matching the selection
			// onDataValueUpdate shows for it.
			int cur = def.valueToIndex(data.getValue(), (meta==null?null:meta.getDataType()));
			if (index == (cur < 0 ? 0 : cur)) return;
			Object value = def.indexToValue(index, (meta==null?null:meta.getDataType()));
			controller.updateValue(this, data, value);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}
}
