/*
 * Shows a group node's raw contents in a DataModelWidget beneath an optional label. The widget is
 * created only if the group has at least one child when the view is built; otherwise viewImpl
 * stays null and updates do nothing. Model subscription happens only for dynamic definitions, but
 * subscribe always calls onDataValueUpdate once, so static content is filled from that first call.
 */
package no.fenreza.android.formgen.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.fenreza.android.R;
import no.fenreza.android.formgen.FormGUIItem;
import no.fenreza.android.formgen.FormRawData;
import no.fenreza.android.formgen.widgets.DataModelWidget;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;

public class FormGUIRawData extends FormGUIItem {

	FormRawData def;
	DataGroupNode data;
	
    public FormGUIRawData(String cpath, FormRawData formItem, DataGroupNode data) {
    	super(cpath);
    	this.def = formItem;
    	this.data = data;
    }

    @Override
    public void createView(LinearLayout parent, Context c, LayoutInflater inf) {
    	if (def.hasLabel()) {
    		TextView tw = (TextView) inf.inflate(R.layout.fglib_label, parent, false);
    		if (def.getLabelStr() != null) tw.setText(def.getLabelStr());
    		else tw.setText(def.getLabelRes());
    		parent.addView(tw);
    	}

    	if (data.childNodes() > 0) {
    		DataModelWidget mdw = (DataModelWidget) inf.inflate(R.layout.fglib_rawdata, parent, false);
    		viewImpl = mdw;
    		parent.addView(mdw);
    	}
    }

	@Override
	public void viewRemoved() {
		viewImpl = null;
	}
	
	@Override
	public void subscribe(DataHandle model) {
		// Subscribe for updates on this datanode
		if (def.isDynamic) {
			// A null dataPath subscribes to the context path itself, and a relative path is joined
			// to the context path. An absolute path, or a relative one with no context path, is
			// used as given.
			if (def.dataPath == null) {
				model.addDataSubscriber(contextPath, this);
			} else if (contextPath != null && !def.dataPath.startsWith(":")) {
				String p = contextPath + "/" + def.dataPath;
				model.addDataSubscriber(p, this);
			} else {
				model.addDataSubscriber(def.dataPath, this);
			}
		}
		super.subscribe(model);
		this.onDataValueUpdate(model, null);
	}
	
	@Override
	public void unsubscribe(DataHandle model) {
		super.unsubscribe(model);
		// Mirrors subscribe, where only dynamic items were registered.
		if (def.isDynamic)
			model.removeDataSubscriber(this);
	}
	
	@Override
	public void onDataValueUpdate(DataHandle d, DataNode node) {
		if (viewImpl != null) {
			DataModelWidget mdw = (DataModelWidget) viewImpl;
			// The whole group and definition are passed on every update; which node changed is not
			// used.
			mdw.setData(data, def);
		}
	}

}
