/*
 * Binds one data value node to a text field, optionally preceded by a label, and keeps the two in
 * sync in both directions. setDataUnits picks the display unit and, if needed, the storage unit
 * from the registry. createView builds the field and attaches the text watcher only when metadata
 * exists and the field is editable. subscribe registers with the model and pulls the current value
 * at once. Model updates go through onDataValueUpdate, which rewrites the field while
 * listenerEnabled is false; user edits go through EditWatcher, which parses, converts units, marks
 * errors and hands the value to the controller.
 */
package no.fenreza.android.formgen.gui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.fenreza.android.R;
import no.fenreza.android.formgen.DataUnit;
import no.fenreza.android.formgen.DataUnitRegistry;
import no.fenreza.android.formgen.FormController;
import no.fenreza.android.formgen.FormGUIItem;
import no.fenreza.android.formgen.FormInput;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataValueNode;
import no.fenreza.lib.dm.MetaItemNode;
import no.fenreza.lib.dm.MetaItemNode.DataType;

public class FormGUIInput extends FormGUIItem {

	FormInput def;
	FormController controller;
	DataValueNode data;
	MetaItemNode meta;
	
	DataUnit guiUnit = null;
	DataUnit metaUnit = null;
	
	EditText editText = null;

	protected boolean listenerEnabled = true;
	
    public FormGUIInput(String cpath, FormController ctrl, FormInput formItem, DataValueNode data, MetaItemNode meta) {
    	super(cpath);
    	this.controller = ctrl;
    	this.def = formItem;
    	this.data = data;
    	this.meta = meta;
    }

    /**
     * Units apply only to numeric metadata. metaUnit is set only when the form and the metadata
     * name different positive unit ids: form unit 3 with metadata unit 5 gives guiUnit for 3 and
     * metaUnit for 5. Equal ids, or only one side set, leave metaUnit null, so values pass through
     * unconverted.
     */
    public void setDataUnits(DataUnitRegistry dur) {
    	if (meta == null || meta.getDataType() == null || !meta.getDataType().isNumber()) return;
    	
    	if (meta.getUnit() > 0) {
    		if (def.getUnit() > 0 && def.getUnit() != meta.getUnit()) {
    			// Both are specified - different units
    			guiUnit = dur.getDataUnit(def.getUnit());
    			metaUnit = dur.getDataUnit(meta.getUnit());
    		} else {
    			// Only MetaItem is specified, or same unit as in MetaItem
    			guiUnit = dur.getDataUnit(meta.getUnit());
    		}
    	} else if (def.getUnit() > 0) {
    		// Only FormItem is specified
    		guiUnit = dur.getDataUnit(def.getUnit());
    	}
    }
    
    protected void createLabel(LinearLayout parent, LayoutInflater inf) {
    	if (def.hasLabel()) {
    		TextView tw = (TextView) inf.inflate(R.layout.fglib_label, parent, false);
    		if (def.getLabelStr() != null) tw.setText(def.getLabelStr());
    		else tw.setText(def.getLabelRes());
    		parent.addView(tw);
    	}    	
    }

	@Override
	public void createView(LinearLayout parent, Context c, LayoutInflater inf) {
		createLabel(parent, inf);

		editText = (EditText) inf.inflate(R.layout.fglib_input, parent, false);
		// A read-only flag on either the form item or the metadata disables the field and
		// suppresses the keyboard, and then no watcher is attached.
		if (def.isReadOnly() || (meta != null && meta.isReadOnly())) {
    		editText.setEnabled(false);
    		editText.setInputType(InputType.TYPE_NULL);
    	}
    	else if (meta != null) {
    		// Integer and long types get digit-only input, and float and double add the decimal
    		// flag. Any other type keeps the layout's input type.
    		if (meta.getDataType() == DataType.INTEGER || meta.getDataType() == DataType.LONG)
    			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    		else if (meta.getDataType() == DataType.FLOAT || meta.getDataType() == DataType.DOUBLE)
    			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

    		editText.addTextChangedListener(new EditWatcher(editText));
        }
    	// viewImpl hands the field to the base class; editText is kept separately for typed
    	// access.
    	viewImpl = editText;
    	parent.addView(editText);
	}
	
	@Override
	public void viewRemoved() {
		// Clearing editText makes later data updates skip the UI.
		viewImpl = null;
		editText = null;
	}
	
	@Override
	public void subscribe(DataHandle model) {
		// Subscribe for updates on this datanode
		if (def.dataPath.charAt(0) == ':') {
			model.addDataSubscriber(def.dataPath, this);
		} else if (contextPath != null) {
			String p = contextPath + "/" + def.dataPath;
			model.addDataSubscriber(p, this);
		}
		super.subscribe(model);
		// The immediate update fills the field with the current value without waiting for a change
		// event.
		this.onDataValueUpdate(model, null);
	}
	
	@Override
	public void unsubscribe(DataHandle model) {
		super.unsubscribe(model);
		model.removeDataSubscriber(this);
	}
	
	@Override
	public void onDataValueUpdate(DataHandle d, DataNode node) {
		if (editText != null) {
			// Muting the watcher while setText runs keeps this programmatic change from being
			// parsed and sent back to the controller as if the user had typed it.
			listenerEnabled = false;
			if (data.getValue() != null) {
				// FIXME: Why am i converting from/to, instead of using GUI value?
				// BUG: guiUnit should be undefined if no unit on formNode is set.
				if (metaUnit != null) {
					// The stored value goes from the metadata unit to base, then into the display
					// unit. setDataUnits sets guiUnit whenever it sets metaUnit, so both are
					// present on this branch.
					Double b = metaUnit.convertToBase((Number) data.getValue());
					Double v = guiUnit.convertFromBase(b);
					editText.setText(v.toString());
				} else {
					editText.setText(data.getValue().toString());
				}
			} else {
				editText.setText("");
			}
			// The error marker follows the data node's own validity, not the text just written.
			if (data.isValid()) {
				editText.setError(null);
			} else {
				editText.setError(def.getInvalidStr());
			}
			listenerEnabled = true;
		}
	}
	
	// ============================================================
	// === EditWatcher
	// ============================================================

	/** TextWatcher which responds to data changes in active edit control */
	private class EditWatcher implements TextWatcher {
		EditText inputField;
		EditWatcher(EditText input) {
			super();
			inputField = input;
		}

		@Override
		public void afterTextChanged(Editable s) {
		
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Skipped while onDataValueUpdate is writing the field, so only user edits reach the
			// controller.
			if (listenerEnabled) {
				// FIXME: Validate input - move into FormItem?
				Object o;
				if (meta != null && meta.getDataType() != null) {
					// When the metadata has a type, the text is parsed by that type, and the
					// parsed object is what gets converted, validated and stored.
					o = meta.getDataType().parseString(s != null? s.toString() : null);
				} else if (s != null) {
					o = s.toString();
				} else {
					o = null;
				}
				
				// FIXME: move to utility method, validate input
				if (metaUnit != null && o != null) {
					Double b = guiUnit.convertToBase((Number) o);
					o = metaUnit.convertFromBase(b);
				}
				
				// Without metadata, any input counts as valid. The value is sent to the controller
				// even when invalid; only the field's error marker shows the problem.
				if (meta == null || meta.isValid(o)) {
					inputField.setError(null);
				} else {
					inputField.setError(def.getInvalidStr());
				}
				controller.updateValue(FormGUIInput.this, data, o);
			}
		}
	}

}
