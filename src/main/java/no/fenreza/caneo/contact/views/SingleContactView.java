/*
 * Shows one contact's picture and call button, and places a call when the user touches either one.
 * onShown binds the button and picture and onHidden drops them, so setContact belongs between the
 * two. With a zero press timeout a touch calls at once. Otherwise the press must be held until
 * timePress, reposting itself through the handler, sees the timeout pass, and releasing earlier
 * shows a canceled prompt.
 */
package no.fenreza.caneo.contact.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.caneo.R;
import no.fenreza.caneo.contact.ContactController;
import no.fenreza.caneo.contact.data.Contact;

public class SingleContactView extends ViewController implements View.OnTouchListener {
	private long pressTime = 0;
	private long pressTimeout = 0;
	private Button button;
	private Contact contact = null;
	private ImageView image = null;
	
	public SingleContactView(ModuleController mc, String id) {
		super(mc, id);
	}

	@Override
	public void onShown(View viewObj, String paramString) {
		button = (Button)findViewById(R.id.contact_call);
		View v = findViewById(R.id.contact_pic);
		if (v != null)
			image = (ImageView)v;
	}

	@Override
	public void onHidden() {
		button = null;
		image = null;
	}

	/**
	 * Needs onShown to have run first, because button must be non-null. A null contact shows no
	 * contact, and the button then calls nobody.
	 */
	public void setContact(Contact cont) {
		contact = cont;
		if (image != null) {
			if (cont != null && cont.hasPic())
				image.setImageBitmap(cont.getPic());
			else
				image.setImageResource(R.drawable.nopic);
			// The same listener serves the picture and the button, so touching either starts the
			// press.
			image.setOnTouchListener(this);
		}
		button.setText(cont == null ? "" : getApp().getString(R.string.ccon_phone_call, cont.getName()));
		button.setOnTouchListener(this);
	}

	public void setPressTimeout(long timeout) {
		pressTimeout = timeout;
	}

	private void onPressCanceled() {
		getApp().showPrompt(R.string.ccon_phone_canceled, 3);
	}
	
	private void onPressCompleted() {
		if (contact != null) {
			Vibrator vib = 
				(Vibrator)getApp().getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(500);
			ContactController ctrl =
				(ContactController)getController();
			ctrl.initiateCall(contact);
		}
	}

    // Darkens the picture gradually while pressed, calls when the timeout is reached
    Runnable timePress = new Runnable() {
        // Each run reposts itself while pressTime is set and the timeout has not passed, and the
        // shade alpha grows linearly toward 96: with a 2000 ms timeout and 500 ms held, v is 24.
        public void run() {
			if (pressTime > 0) {
				long t = SystemClock.uptimeMillis();
				long diff = t-pressTime;
				if (diff < pressTimeout) {
					int v = (int)((float)diff/(float)pressTimeout * 96);
					handler.post(timePress);
					if (image != null) {
						image.setColorFilter(Color.argb(v, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
						image.invalidate();
					}
				} else {
					// Cleared before completing so the coming ACTION_UP sees no pending press and
					// shows no canceled prompt.
					pressTime = 0;
					onPressCompleted();
				}
			}
        }
    };
	
    /**
     * Posts runnables to the looper of the thread that builds this view.
     */
    private Handler handler = new Handler();
	
	public boolean onTouch(View v, MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			if (pressTimeout == 0) {
				if (image != null) {
					image.setColorFilter(Color.argb(96, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
					image.invalidate();
				}
				if (contact != null) {
					ContactController ctrl =
						(ContactController)getController();
					ctrl.initiateCall(contact);
				}
			} else if (pressTime == 0) {
				pressTime = SystemClock.uptimeMillis();
				handler.post(timePress);
			}
		} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
			if (image != null) {
				image.clearColorFilter();
				image.invalidate();
			}
			if (pressTimeout > 0) {
				handler.removeCallbacks(timePress);
				if (pressTime > 0) {
					onPressCanceled();
				}
				pressTime = 0;
			}
		}
		// Consuming every event keeps the ACTION_UP and ACTION_CANCEL of the press coming to this
		// listener.
		return true;
	}

}
