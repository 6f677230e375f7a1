/*
 * Edits a duration, held as a count of seconds, through three text fields for hours, minutes and
 * seconds. onFinishInflate looks the fields up and attaches watchers, so it must run before
 * setTime. Any edit triggers valueChange, which recomputes the total and notifies the optional
 * OnTimeChangedListener. setTime fills the fields from a total and uses listenerEnabled to keep
 * its own writes from re-entering that path.
 */
package no.fenreza.android.formgen.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import no.fenreza.android.R;

public class TimespanWidget extends LinearLayout {

	private EditText[] fields;

	/**
	 * Total seconds; setTime and every user edit keep it up to date.
	 */
	private long value;

	private OnTimeChangedListener listener;

	/**
	 * Set to false while setTime writes the fields, so its setText calls do not fire valueChange
	 * or the listener.
	 */
	private boolean listenerEnabled = true;

	public TimespanWidget(Context context) {
		super(context);
	}

	public TimespanWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		fields = new EditText[3];
		fields[0] = (EditText) findViewById(R.id.form_timespan_hrs);
		fields[0].addTextChangedListener(new TimespanWatcher());
		fields[1] = (EditText) findViewById(R.id.form_timespan_min);
		fields[1].addTextChangedListener(new TimespanWatcher());
		fields[2] = (EditText) findViewById(R.id.form_timespan_sec);
		fields[2].addTextChangedListener(new TimespanWatcher());
	}

	public void setOnTimeChangedListener(OnTimeChangedListener listener) {
		this.listener = listener;
	}

	public interface OnTimeChangedListener {
		public void onTimeChanged(long time);
	}

	/** Set the value for this widget **/
	public void setTime(long timeValue) {
		listenerEnabled = false;
		value = timeValue;
		// The total is split into hours, minutes and seconds, and zero parts show as empty fields:
		// 3725 gives hours 1, minutes 2 (remainder 125) and seconds 5.
		long hours = value / (3600);
		if (hours > 0) {
			fields[0].setText(Long.toString(hours));
			value -= hours * 3600;
		} else {
			fields[0].setText("");
		}
		long min = value / 60;
		if (min > 0) {
			fields[1].setText(Long.toString(min));
			value -= min * 60;
		} else {
			fields[1].setText("");
		}
		if (value > 0) {
			fields[2].setText(Long.toString(value));
		} else {
			fields[2].setText("");
		}
		// The code above used value as a running remainder, so the full total is restored here.
		value = timeValue;
		listenerEnabled = true;
	}

	/** Get the value for this widget **/
	public long getTime() {
		return value;
	}

	void valueChange() {
		int hours = 0;
		// Empty or non-numeric text counts as 0: fields "", "90" and "x" give 90*60 = 5400
		// seconds.
		try {
			hours = Integer.parseInt(fields[0].getText().toString());
		} catch (Exception e) {
		}
		int min = 0;
		try {
			min = Integer.parseInt(fields[1].getText().toString());
		} catch (Exception e) {
		}
		int sec = 0;
		try {
			sec = Integer.parseInt(fields[2].getText().toString());
		} catch (Exception e) {
		}
		value = hours*3600+min*60+sec;
		if (listener != null) {
			listener.onTimeChanged(value);
		}
	}

	private class TimespanWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (listenerEnabled) {
				valueChange();
			}
		}
	}

}
