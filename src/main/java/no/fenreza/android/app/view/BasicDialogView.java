/*
 * Fills a dialog layout's message text and builds its row or column of buttons. onShown must run
 * before setMessage or setChoices, because it looks up the message and button group views those
 * methods use. onHidden empties the button group, so the next setChoices starts with no buttons
 * left over. setChoices picks a horizontal or vertical arrangement from the summed length of the
 * label strings.
 */
package no.fenreza.android.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.fenreza.android.R;
import no.fenreza.android.app.ModuleController;

/**
 * Base Dialog view handler.
 */
public class BasicDialogView extends ViewController {

	LinearLayout buttonGroup;
	TextView message;
	/**
	 * Largest total number of label characters for which buttons are laid out side by side; above
	 * it they are stacked.
	 */
	int buttonHorizLimit = 16;
	
	public BasicDialogView(ModuleController moduleController, String viewId) {
		super(moduleController, viewId);
	}

	@Override
	public void onShown (View viewObj, String paramString) {
		message = (TextView) viewObj.findViewById(R.id.dialog_message);
		buttonGroup = (LinearLayout) viewObj.findViewById(R.id.dialog_buttongroup);
	}

	@Override
	public void onHidden() {
		buttonGroup.removeAllViews();
	}

	public void setMessage(String msg) {
		message.setText(msg);
	}

	public void setMessage(int resid) {
		message.setText(resid);
	}

	/**
	 * Set the dialog choices (buttons) in the button group 
	 * @param labRes Button text resource IDs
	 * @param buttonIds Button IDs
	 * @param listener Button click listener 
	 */
	public void setChoices (int[] labRes, int[] buttonIds, View.OnClickListener listener) {
		Context context = message.getContext();
		LayoutInflater inflater = 
	    		(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Resources resources = context.getResources();
		int spaceBetweenButtons = resources.getDimensionPixelSize(R.dimen.MarginMedium);

		// Compute label strings total length
		String labStr;
		int lenSum = 0;
		// Entries whose resource ID is 0 add nothing to the sum.
		for (int i=0; i < labRes.length; i++) {
			if (labRes[i] != 0) {
				labStr = getApp().getString(labRes[i]);
				lenSum += labStr.length();
			}
		}
		
		// Example: labels "OK" and "Cancel" total 8 characters, which is at most 16, so the row is
		// horizontal; labels totalling 20 characters would stack vertically.
		if (lenSum <= buttonHorizLimit) {
			// Suitable for horizontal button arrangement
			buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
			int spaceBeforeFirst = resources.getDimensionPixelSize(R.dimen.MarginLarge);
			for (int i=0; i < labRes.length; i++) {
				// In the horizontal row a zero label ID becomes a spacer of MarginLarge width and
				// 10 px height instead of a button.
				if (labRes[i] == 0) {
					View gap = new View(context);
					gap.setLayoutParams(
							new LinearLayout.LayoutParams(spaceBeforeFirst, 10));
					buttonGroup.addView(gap);
				} else {
					// Set up button text view
					TextView tv = (TextView) inflater.inflate(R.layout.dialog_button, null);
					// buttonIds is read at the same index, so it needs an entry at every position
					// with a non-zero label.
					tv.setId(buttonIds[i]);
					tv.setText(labRes[i]);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
					// A right margin goes on every button except one at the last index, so the
					// spacing falls between buttons.
					if (i < labRes.length - 1) lp.rightMargin = spaceBetweenButtons;
					tv.setLayoutParams(lp);
					tv.setOnClickListener(listener);
					buttonGroup.addView(tv);
				}
			}
		} else {
			// Suitable for vertical button arrangement
			buttonGroup.setOrientation(LinearLayout.VERTICAL);
			for (int i=0; i < labRes.length; i++) {
				// Set up button text view
				if (labRes[i] != 0) {
					TextView tv = (TextView) inflater.inflate(R.layout.dialog_button, null);
					tv.setId(buttonIds[i]);
					tv.setText(labRes[i]);
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					// Every stacked button, the first included, gets this top margin.
					lp.topMargin = spaceBetweenButtons;
					tv.setLayoutParams(lp);
					tv.setOnClickListener(listener);
					buttonGroup.addView(tv);
				}
			}
		}
	}
	
}
