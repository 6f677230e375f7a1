/*
 * Replaces the parent input's text field with a RangeWidget whose bounds come from numeric
 * metadata. The constructor rejects metadata that is not a MetaNumberNode, which makes the later
 * casts succeed. Model updates set the widget's current value, and widget changes are boxed by
 * metadata type and sent to the controller; the parent's unit conversion is not applied here.
 */
package no.fenreza.android.formgen.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import no.fenreza.android.formgen.FormController;
import no.fenreza.android.formgen.FormRange;
import no.fenreza.android.formgen.widgets.RangeWidget;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataValueNode;
import no.fenreza.lib.dm.MetaItemNode;
import no.fenreza.lib.dm.MetaItemNode.DataType;
import no.fenreza.lib.dm.MetaNumberNode;

public class FormGUIRange extends FormGUIInput implements RangeWidget.OnValueChangedListener {

	/**
	 * Hides the parent's def with the narrower FormRange type; both fields hold the same object.
	 */
	FormRange def;
	
    public FormGUIRange(String cpath, FormController ctrl, FormRange formItem, DataValueNode data, MetaItemNode meta) {
    	super(cpath, ctrl, formItem, data, meta);
    	// The check runs after super has stored the fields, but the exception means no instance is
    	// ever returned.
    	if (meta == null || !(meta instanceof MetaNumberNode)) {
    		throw new IllegalArgumentException("FormRange requires MetaNumberNode meta data");
    	}
    	this.def = formItem;
    }

	@Override
	public void createView(LinearLayout parent, Context c, LayoutInflater inf) {
		createLabel(parent, inf);
		
    	MetaNumberNode number = (MetaNumberNode) meta;
    	// Bounds are cast to int, so fractional limits are truncated: 0.5 to 10.9 becomes 0 to 10.
    	RangeWidget rw = new RangeWidget(c, 
    			(int) number.getMinValue(), (int) number.getMaxValue());
    	rw.setMinLabel(def.getMinLabel());
    	rw.setMaxLabel(def.getMaxLabel());
    	if (def.getMedLabel() != null)
    		rw.setMedLabel(def.getMedLabel());
    	rw.setOnValueChangedListener(this);
    	
		LinearLayout.LayoutParams layout =
				new LinearLayout.LayoutParams(
		                LinearLayout.LayoutParams.MATCH_PARENT,
		                LinearLayout.LayoutParams.WRAP_CONTENT);
		// A bottom margin of 20 pixels separates the widget from the next item.
		layout.setMargins(0, 0, 0, 20);
		rw.setLayoutParams(layout);
		
		viewImpl = rw;
		parent.addView(rw);
    }
	
	@Override
	public void viewRemoved() {
		viewImpl = null;
	}
	
	@Override
	public void onDataValueUpdate(DataHandle d, DataNode node) {
		if (viewImpl != null) {
			// A null value is passed to the widget as -1.
			int value = -1;
			if (data.getValue() != null) {
				value = ((Number) data.getValue()).intValue();
			}
			((RangeWidget) viewImpl).setCurrentValue(value);
		}
	}	
	
	@Override
	public void onValueChanged(int newValue) {
		// FIXME: Test use of current DataType as cast (or base it off FormNode)
		Number value = null;
		// A null data type is treated as integer. For any type other than integer or long, no
		// value is built and the change is dropped.
		if (meta.getDataType() == null || meta.getDataType() == DataType.INTEGER) {
			value = Integer.valueOf(newValue);
		} else if (meta.getDataType() == DataType.LONG) {
			value = Long.valueOf(newValue);
		}
		
		if (value != null) {
			controller.updateValue(this, data, value);
		}
	}

}
