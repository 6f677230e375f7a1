/*
 * Renders a DataGroupNode tree as nested tables, one table per group. setData reads the text size
 * and padding, stores the color source and clears old rows, then createGroup walks the children
 * recursively. A group child becomes a title label, followed by a nested table when it has
 * children, and the nested table uses the next color index. A value child becomes a two-column row
 * of name and value.
 */
package no.fenreza.android.formgen.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import no.fenreza.android.R;
import no.fenreza.android.formgen.FormRawData;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataValueNode;

/**
 * Crude widget for displaying content of a value tree in the gui.
 */
public class DataModelWidget extends TableLayout {

	/**
	 * Color source that createGroup reads; setData assigns it before any rows are built.
	 */
	FormRawData def;
	int sidePadding;
	float textSize;

	public DataModelWidget(Context context) {
		super(context);
	}

	public DataModelWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(DataGroupNode data, FormRawData def) {
		Resources res = getResources();
		// Text size and padding are read here, before createGroup applies them to every label and
		// nested table.
		textSize = res.getDimension(R.dimen.SmallText);
		sidePadding = res.getDimensionPixelOffset(R.dimen.MarginLarge);
		this.def = def;
		removeAllViews();
		createGroup(this, data, getContext(), 0);
	}

	private void createGroup(TableLayout table, DataGroupNode group,
			Context c, int ci) {

		// Column 1 holds the values, so only it shrinks and stretches, and long values wrap
		// instead of squeezing the name column.
		table.setColumnShrinkable(1, true);
		table.setColumnStretchable(1, true);

		// Only the outer table gets a fixed 20 px padding; each nested table is indented by
		// sidePadding, so depth shows as growing indentation.
		if (table == this) {
			table.setPadding(20, 20, 20, 20);
		} else {
			table.setPadding(sidePadding, 5, sidePadding, 5);
		}
		table.setBackgroundColor(def.getBackgroundColor(ci));
		// Color indexes cycle through the palette: with 3 colors, a group at index 2 gives its
		// nested groups index 0.
		int nextCi = ci + 1;
		if (nextCi >= def.numberOfColors())
			nextCi = 0;
		for (int i = 0; i < group.childNodes(); i++) {
			DataNode n = group.getChildNode(i);
			if (n instanceof DataGroupNode) {
				DataGroupNode gn = (DataGroupNode) n;
				TextView tv = new TextView(c);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				tv.setText(gn.name);
				tv.setTextColor(def.getForegroundColor(ci));
				table.addView(tv);
				if (gn.childNodes() > 0) {
					TableLayout t = new TableLayout(c);
					createGroup(t, gn, c, nextCi);
					table.addView(t);
				}
			} else {
				DataValueNode vn = (DataValueNode) n;
				TableRow row = new TableRow(c);
				TextView tv = new TextView(c);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				tv.setText(vn.name);
				tv.setTextColor(def.getForegroundColor(ci));
				TableRow.LayoutParams lp = new TableRow.LayoutParams(0);
				lp.setMargins(0, 0, 4, 0);
				tv.setLayoutParams(lp);
				row.addView(tv);
				TextView tv1 = new TextView(c);
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				// A null value shows as an empty cell rather than being passed to toString.
				if (vn.getValue() == null) {
					tv1.setText("");
				} else {
					tv1.setText(vn.getValue().toString());
				}
				tv1.setTextColor(def.getForegroundColor(ci));
				tv1.setLayoutParams(new TableRow.LayoutParams(1));
				row.addView(tv1);
				table.addView(row);
			}
		}
	}
}
