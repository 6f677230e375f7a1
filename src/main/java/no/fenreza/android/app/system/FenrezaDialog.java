package no.fenreza.android.app.system;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import no.fenreza.android.R;

/** 
 * Custom dialog class.
 */
public class FenrezaDialog extends Dialog implements View.OnTouchListener {

	private View content;
	protected boolean cancelOnTouch = false;
	
	/**
	 * Construct a FenrezaDialog; called by DialogManagerImpl when creating a dialog.
	 * @param context Owner Context.
	 * @param resId Resource ID of main layout.
	 */
	public FenrezaDialog(Context context, int resId) {
		super(context);
		Window dialogWindow = getWindow();
		// The no-title feature must be requested before setContentView below, or Android throws.
		dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
		// The flag is passed as both value and mask, so only this bit of the window flags changes.
		dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, 
							  WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// Set the dialog background based on theme
		Resources.Theme theme = context.getTheme();
		TypedArray array = theme.obtainStyledAttributes(R.styleable.FenrezaTheme);
		Drawable d = array.getDrawable(R.styleable.FenrezaTheme_DialogBackground);
		getWindow().setBackgroundDrawable(d);
		// The drawable has already been read; the array must not be used after recycling.
		array.recycle();
		// Set the main content view
		LayoutInflater inflater = LayoutInflater.from(context);
		// With no parent, the layout_ attributes on the root of the inflated layout are not
		// applied.
		content = inflater.inflate(resId, null, false);
		dialogWindow.setContentView(content);

		// Set an onTouch handler
		content.setOnTouchListener(this);
	}
	
	/** Get the dialog content view. */
	public View getContentView() { return content; }
	
	/**
	 * Set the cancel behavior when a user touches inside the dialog.
	 * If false, the dialog cannot be canceled by the user; an action must be taken by the user to dismiss it.
	 * @param cancelable Can/cannot be cancelled.
	 */
	public void setCanceledOnTouchInside (boolean cancelable) { 
		cancelOnTouch = cancelable;
	}

	@Override
	public boolean onTouch (View v, MotionEvent event) {
		boolean ret = false;
		if (cancelOnTouch) {
			// Cancel via a runnable posted to a handler
			Handler h = new Handler();
			// Cancel is posted rather than called directly, so the dialog is not cancelled while
			// this touch is still being dispatched.
			h.post(new Runnable() {
				@Override
				public void run () {
					cancel();
				}
			});
			// The touch is consumed only when it cancels; otherwise it passes on to the content
			// view.
			ret = true;
		}
		return ret;
	}
	
}
