/*
 * Offers a row of numbered, clickable cells covering an inclusive integer range, inflated into the
 * range layout. Clicking a cell selects only that cell, stores its number and notifies the
 * optional OnValueChangedListener. setCurrentValue highlights a value without notifying anyone.
 * Each cell's view id is its number plus 1000, which is how onClick maps a view back to its value.
 */
package no.fenreza.android.formgen.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.fenreza.android.R;

public class RangeWidget extends FrameLayout implements
		android.view.View.OnClickListener {

	private View[] fields;
	private int minValue = 0;
	/**
	 * -1 means nothing has been chosen yet; getCurrentValue returns it until a click or
	 * setCurrentValue.
	 */
	private int currentValue = -1;

	private OnValueChangedListener listener = null;

	public RangeWidget(Context context, int minValue, int maxValue) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fglib_range, null);

		LinearLayout ll = (LinearLayout) vg.findViewById(R.id.form_input);
		// Cells are created only when the inflated layout contains a form_input container.
		if (ll != null) {
			createInputFields(context, ll, minValue, maxValue);
		}
		this.addView(vg);
	}

	public void setMinLabel(String label) {
		TextView tv = (TextView) this.findViewById(R.id.form_minlabel);
		tv.setText(label);
	}

	public void setMaxLabel(String label) {
		TextView tv = (TextView) this.findViewById(R.id.form_maxlabel);
		tv.setText(label);
	}

	public void setMedLabel(String label) {
		TextView tv = (TextView) this.findViewById(R.id.form_medlabel);
		tv.setText(label);
	}

	private void createInputFields(Context context, LinearLayout layout,
			int min, int max) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		minValue = min;
		// One cell per integer in the inclusive range: min 1 and max 5 give 5 cells at indexes 0
		// to 4.
		fields = new View[max - min + 1];
		for (int i = min; i <= max; i++) {
			TextView v = (TextView) inflater.inflate(R.layout.fglib_range_field, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
			v.setLayoutParams(lp);
			v.setText(Integer.toString(i));
			// The id offset lets onClick recover the value, so id 1003 means value 3.
			v.setId(i+1000);
			v.setOnClickListener(this);
			fields[i-minValue]=v;
			layout.addView(v);
		}
	}

	/** Set listener for when value changes **/
	public void setOnValueChangedListener(OnValueChangedListener l) {
		listener = l;
	}

	public interface OnValueChangedListener {
		public void onValueChanged(int value);
	}

	@Override
	public void onClick(View v) {
		currentValue = v.getId()-1000;
		for (int i=0;i<fields.length;i++) {
			// Index i stands for value i + minValue, so only the cell matching the stored value is
			// selected.
			fields[i].setSelected(currentValue==i+minValue);
		}
		if (listener!=null) {
			listener.onValueChanged(currentValue);
		}
	}

	/** Set the current value (and highlight it) **/
	public void setCurrentValue(int value) {
		// A value outside the range is still stored but leaves every cell unselected, and no
		// listener is called.
		currentValue = value;
		for (int i=0;i<fields.length;i++) {
			fields[i].setSelected(currentValue==i+minValue);
		}
	}

	public int getCurrentValue() {
		return currentValue;
	}

}
