package no.fenreza.android.formgen.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import no.fenreza.android.R;
import no.fenreza.android.formgen.FormController;
import no.fenreza.android.formgen.FormTimespan;
import no.fenreza.android.formgen.widgets.TimespanWidget;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataValueNode;
import no.fenreza.lib.dm.MetaItemNode;

/**
 * Edits a numeric timespan with a TimespanWidget. When metaUnit is set, values are converted
 * between the stored unit and guiUnit.
 */
public class FormGUITimespan extends FormGUIInput implements TimespanWidget.OnTimeChangedListener {

	public FormGUITimespan(String cpath, FormController ctrl, FormTimespan formItem, 
			DataValueNode data, MetaItemNode meta) {
		super(cpath, ctrl, formItem, data, meta);
	}

	@Override 
	public void createView(LinearLayout parent, Context context, LayoutInflater inflater) {
		createLabel(parent, inflater);
		TimespanWidget tiw = (TimespanWidget)inflater.inflate(R.layout.fglib_timespan, parent, false);
		tiw.setOnTimeChangedListener(this);
		
		viewImpl = tiw;
		parent.addView(tiw);
	}

	@Override 
	public void viewRemoved() {
		viewImpl = null;
	}
	
	/** Update view with new value from data handle */
	@Override 
	public void onDataValueUpdate(DataHandle handle, DataNode node)
	{
		// Updates can still arrive after viewRemoved has cleared the view, so there is nothing to
		// refresh.
		if(viewImpl==null) return;
		if(data.getValue()!=null)
		{
			// Interpret incoming data from base unit to gui unit
			if(metaUnit!=null) {
				Double val = metaUnit.convertToBase((Number)data.getValue());
				val = guiUnit.convertFromBase(val);
				((TimespanWidget)viewImpl).setTime(Math.round(val));
			}
			else {
				((TimespanWidget)viewImpl).setTime(((Number)data.getValue()).longValue());
			}
		}
		else {
			((TimespanWidget)viewImpl).setTime(0);
		}
	}

	/** Detect change from view and apply to data handle */
	@Override 
	public void onTimeChanged(long newValue) {
		// Convert from one unit to another
		if(metaUnit!=null)
		{
			// The widget value goes through the shared base unit: guiUnit to base, then base to
			// the stored unit. The result is rounded to the nearest whole value.
			double valueInGUIUnit = guiUnit.convertToBase((double)newValue);
			newValue = Math.round(metaUnit.convertFromBase(valueInGUIUnit));
		}
		
		Number value = null;
		// LONG is the default when meta or its data type is missing. Any other data type leaves
		// value null, so no update is sent.
		if(meta==null || meta.getDataType()==null || meta.getDataType()==MetaItemNode.DataType.LONG)
		{
			value = newValue;
		}
		else if(meta.getDataType()==MetaItemNode.DataType.INTEGER)
		{
			// This is a narrowing cast, so values outside the int range wrap.
			value = (int)newValue;
		}
		
    	if(value!=null)
    		controller.updateValue(this, data, value);
	}

}
