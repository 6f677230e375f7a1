/*
 * Builds a two-column table of labelled values, with an optional heading that carries a title and
 * an icon chosen by a data value. createContents must run first: it resolves the title node, the
 * icon row and one Row per configured path, with display and metadata units picked from the
 * registry. createView builds the heading and one table row per path. onDataValueUpdate then fills
 * the icon and value cells, converting between units where both are set. Subscriptions cover the
 * item's own path plus any absolute icon or row paths.
 */
package no.fenreza.android.formgen.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.fenreza.android.R;
import no.fenreza.android.formgen.DataUnit;
import no.fenreza.android.formgen.DataUnitRegistry;
import no.fenreza.android.formgen.FormGUIItem;
import no.fenreza.android.formgen.FormTable;
import no.fenreza.android.formgen.units.DataUnitManager;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataValueNode;
import no.fenreza.lib.dm.MetaGroupNode;
import no.fenreza.lib.dm.MetaItemNode;
import no.fenreza.lib.dm.MetaNode;

public class FormGUITable extends FormGUIItem {

	FormTable def;
	/**
	 * Has one slot per configured path, at the same index as def.paths, def.labels and def.units.
	 * A slot stays null when its path is null or does not resolve to a value node.
	 */
	Row[] rows;

	ViewGroup heading;
	TableLayout table;
	
	Row iconRow = null;
	/** Path reference for title textfield, if any */
	DataValueNode titleData = null;
	
    public FormGUITable(String cpath, FormTable formItem) {
    	super(cpath);
    	this.def = formItem;
    	rows = new Row[def.paths.length];
    }

    /**
     * A ':' path is resolved against the model and metaRoot, and any other against the data group
     * and its meta. The result is null when a relative path has no data group or the first match
     * is not a value node; only the first match is used. Unit choice follows
     * FormGUIInput.setDataUnits: form unit 4 with metadata unit 7 gives guiUnit 4 and metaUnit 7.
     * Without metadata, only the form unit applies.
     */
    protected Row createRow(DataGroupNode data, 
    		MetaGroupNode meta, DataHandle model, 
    		MetaGroupNode metaRoot, DataUnitRegistry dur, 
    		String path, int unit) {
		Row result = null;
		MetaNode m = null;
		List<DataNode> nodes;
		if (path.charAt(0) == ':') {
			nodes = model.getNodes(path);
			m = metaRoot.findNode(path);
		} else {
			if (data == null) return result;
			nodes = data.getNodes(path);
			if (meta != null) m = meta.findNode(path);
		}
		
		if (nodes.size() > 0 && (nodes.get(0) instanceof DataValueNode)) {
			result = new Row((DataValueNode) nodes.get(0));
			if (m == null) {
				if (unit > 0) result.guiUnit = dur.getDataUnit(unit);
			} else if (m instanceof MetaItemNode) {
				MetaItemNode min = (MetaItemNode) m;
				if (min.getDataType() != null && min.getDataType().isNumber()) {
					if (min.getUnit() > 0) {
						if (unit > 0 && unit != min.getUnit()) {
							// Both are specified - different units
							result.guiUnit = dur.getDataUnit(unit);
							result.metaUnit = dur.getDataUnit(min.getUnit());
						} else {
							// Only MetaItem is specified, or same unit as in MetaItem
							result.guiUnit = dur.getDataUnit(min.getUnit());
						}
					} else if (unit > 0) {
						// Only FormItem is specified
						result.guiUnit = dur.getDataUnit(unit);
					}
				}
			}
		}
		return result;
    }
    
    public void createContents(DataGroupNode data, 
    		MetaGroupNode meta, DataHandle model, 
    		MetaGroupNode metaRoot, DataUnitRegistry dur) {
    	
    	// Bind table title (if set)
    	String path = def.getTitlePath();
    	// An empty title path is treated like none.
    	if (path != null && path.length() > 0) {
	    	List<DataNode> nodes;
			if (path.charAt(0) == ':') {
				nodes = model.getNodes(path);
			} else if (data != null) {
				nodes = data.getNodes(path);
			} else {
				// An empty list lets the check below handle a missing data group the same way as
				// no match.
				nodes = new ArrayList<DataNode>(1);
			}
			if (nodes.size() > 0 && (nodes.get(0) instanceof DataValueNode)) {
				titleData = (DataValueNode) nodes.get(0);
			}
    	}
    	
    	if (def.getIconPath() != null) {
			iconRow = createRow(data, meta, model, metaRoot, dur, def.getIconPath(), def.getIconUnit());
			// Icon driven by unit 37 without a separate meta unit: convert through unit 36
			if (iconRow != null && iconRow.guiUnit != null 
					&& iconRow.guiUnit.id == 37
					&& iconRow.metaUnit == null) {
				// The swap routes the icon value through the conversion branch in
				// onDataValueUpdate before it is used as an icon index.
				iconRow.metaUnit = iconRow.guiUnit;
				iconRow.guiUnit = DataUnitManager.getUnit(36);
			}
		}
    	
        // A null path leaves its slot null. That row still gets a labelled table row, with an
        // empty value cell.
        for (int i=0; i < def.paths.length; i++) if (def.paths[i] != null) {
			rows[i] = createRow(data, meta, model, metaRoot, dur, def.paths[i], def.units[i]);
        }
    }

    @Override
    public void createView(LinearLayout parent, Context c, LayoutInflater inf) {
    	if (def.hasLabel()) {
    		heading = (ViewGroup) inf.inflate(R.layout.fglib_tablehead, parent, false);
    		TextView tv = (TextView) heading.findViewById(R.id.form_heading);
    		// The title comes first from the bound title value, then the label string, then a
    		// positive label resource.
    		if (titleData != null && titleData.getValue() != null) {
    			tv.setText(titleData.getValue().toString());
    		} else if (def.getLabelStr() != null) {
    			tv.setText(def.getLabelStr());
    		} else if (def.getLabelRes() > 0) {
    			tv.setText(def.getLabelRes());
    		}

    		// If index 0 maps to resource 0, the icon is hidden entirely. A static icon is set
    		// only when no data drives it; otherwise onDataValueUpdate sets it.
    		if (def.getIconRes(0) == 0) {
    			heading.findViewById(R.id.form_icon).setVisibility(View.GONE);
    		} else if (iconRow == null) {
	    		ImageView iv = (ImageView) heading.findViewById(R.id.form_icon);
	    		iv.setImageResource(def.getIconRes(0));
    		}
    		parent.addView(heading);
    	}
    	table = new TableLayout(c);
    	// Column 1 holds the values and both shrinks and stretches to take the remaining width.
    	table.setColumnShrinkable(1, true);
    	table.setColumnStretchable(1, true);
    	// Rows are added in the same order as the rows array, so table child i matches rows[i] in
    	// onDataValueUpdate.
    	for (int i=0; i < rows.length; i++) {
    		TableRow row = (TableRow) inf.inflate(R.layout.fglib_tablerow, table, false);
    		TextView tv = (TextView) row.findViewById(R.id.form_label);
    		tv.setText(def.labels[i]);
    		table.addView(row);
    	}
    	viewImpl = table;
    	parent.addView(table);
    }

	@Override
	public void viewRemoved() {
		viewImpl = null;
		// Clearing heading and table makes later updates skip the UI.
		heading = null;
		table = null;
	}
	
	@Override
	public void subscribe(DataHandle model) {
		// Subscribe for updates on this datanode
		if (def.dataPath == null) {
			model.addDataSubscriber(contextPath, this);
		} else if (contextPath != null && !def.dataPath.startsWith(":")) {
			String p = contextPath + "/" + def.dataPath;
			model.addDataSubscriber(p, this);
		} else {
			model.addDataSubscriber(def.dataPath, this);
		}
		String path = def.getIconPath();
		// Relative icon and row paths get no subscription of their own; only ':' paths are added.
		if (path != null && path.startsWith(":")) {
			model.addDataSubscriber(path, this);
		}
		for (int i=0; i < rows.length; i++) {
			path = def.paths[i];
			if (path != null && path.startsWith(":")) {
				model.addDataSubscriber(path, this);
			}
		}
		super.subscribe(model);
		this.onDataValueUpdate(model, null);
	}
	
	@Override
	public void unsubscribe(DataHandle model) {
		super.unsubscribe(model);
		model.removeDataSubscriber(this);
	}
	
	@Override
	public void onDataValueUpdate(DataHandle d, DataNode node) {
		// The icon index is the value truncated to int, so 2.7 becomes 2 and selects
		// def.getIconRes(2).
		if (iconRow != null && iconRow.data.getValue() != null && heading != null) {
	    	ImageView iv = (ImageView) heading.findViewById(R.id.form_icon);
			if (iconRow.metaUnit != null) {
				Double b = iconRow.metaUnit.convertToBase((Number) iconRow.data.getValue());
				Double v = iconRow.guiUnit.convertFromBase(b);
				iv.setImageResource(def.getIconRes(v.intValue()));
			} else {
				Number n = (Number) iconRow.data.getValue();
				if (n != null) iv.setImageResource(def.getIconRes(n.intValue()));
			}
		}
		
		if (table != null) for (int i=0; i < rows.length; i++) {
			ViewGroup vg = (ViewGroup) table.getChildAt(i);
			TextView tv = (TextView) vg.findViewById(R.id.form_value);

			// Values are formatted by guiUnit when one is set and shown with toString otherwise. A
			// missing row or a null value blanks the cell.
			if (rows[i] != null && rows[i].data.getValue() != null) {
				if (rows[i].metaUnit != null) {
					Double b = rows[i].metaUnit.convertToBase((Number) rows[i].data.getValue());
					Double v = rows[i].guiUnit.convertFromBase(b);
					tv.setText(rows[i].guiUnit.format(v));
				} else if (rows[i].guiUnit != null) {
					Number v = (Number) rows[i].data.getValue();
					tv.setText(rows[i].guiUnit.format(v));
				} else {
					tv.setText(rows[i].data.getValue().toString());
				}
			} else {
				tv.setText("");
			}
		}
	}	

    // ============================================================
    // === Row
    // ============================================================

	/** Internal reference to a row in a table */
	private class Row {
		/** Data node backing this table row */
		DataValueNode data;
		/** Meta data unit, set only when it differs from the GUI unit */
		DataUnit metaUnit = null;
		/** GUI unit (if any) */
		DataUnit guiUnit = null;
		Row(DataValueNode data) { this.data = data; }
	}
	
}
