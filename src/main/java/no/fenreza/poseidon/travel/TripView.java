/*
 * Shows one trip and the message and buttons that match its travel state. onShown must run first
 * because it looks up both buttons and makes this class their click listener. setTripData then
 * records the state and fills in the title, the image, the message and the button labels. onClick
 * acts on the most recently recorded state, so what a button does always matches the last call to
 * setTripData.
 */
package no.fenreza.poseidon.travel;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.control.PoseidonController;
import no.fenreza.poseidon.file.PosFileSync;
import no.fenreza.tracker.route.Place;
import no.fenreza.tracker.route.Trip;

public class TripView extends ViewController implements View.OnClickListener {

	Button b1, b2;
	/**
	 * The last state passed to setTripData. The values 0, 2, 4, 9 and 10 each get their own layout
	 * here, and onClick acts on 0, 9 and 10.
	 */
	private int travelState;

	public TripView(ModuleController mc, String id) {
		super(mc, id);
	}

	@Override
	public void onShown(View viewObj, String paramString) {
		b1 = (Button) findViewById(R.id.button1);
		b2 = (Button) findViewById(R.id.button2);
		b1.setOnClickListener(this);
		b2.setOnClickListener(this);
	}

	/**
	 * Takes b1 and b2 as already set by onShown. A state other than the five handled below leaves
	 * the message and buttons as they were.
	 */
	public void setTripData(int state, Trip trip, boolean isDemo) {
		travelState = state;
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(trip.getTitle());
		ImageView iv = (ImageView) findViewById(R.id.image);
		// INVISIBLE hides the image but keeps its layout space; in every other state the image is
		// loaded with size argument 2 when a URI exists.
		if (travelState == 4)
			iv.setVisibility(View.INVISIBLE);
		else {
			iv.setVisibility(View.VISIBLE);
			if (trip.getImageURI() != null) {
				PoseidonController pc =
						(PoseidonController) getApp().getModuleController("poseidonCtrl");
				PosFileSync pfs = pc.getFileManager();
				Bitmap bm = pfs.loadBitmap(trip.getImageURI(), 2);
				if (bm != null)
					iv.setImageBitmap(bm);
				else
					getLogger().error(viewId, 6, 0, "Failed loading image file", null, 0, null);
			}
		}
		
		TextView tv1 = (TextView) findViewById(R.id.msg);
		if (travelState == 0) {
			String str;
			// State 0 has three cases. Without a start point in demo mode, only the cancel button
			// is offered. Without a start point otherwise, the message names the destination. With
			// a start point, the message names the start instead.
			if (trip.getStartPoint() == null && isDemo) {
				tv1.setText(R.string.potvl_trip_demo);
				b1.setVisibility(View.GONE);
			} else if (trip.getStartPoint() == null) {
				Place end = trip.getEndPoint();				
				str = getApp().getString(R.string.potvl_trip_newroute, end.getName());
				tv1.setText(str);
				b1.setText(R.string.potvl_trip_start);
				b1.setVisibility(View.VISIBLE);
			} else {
				Place start = trip.getStartPoint();
				str = getApp().getString(R.string.potvl_trip_planned, start.getName());
				tv1.setText(str);
				b1.setText(R.string.potvl_trip_start);
				b1.setVisibility(View.VISIBLE);
			}
			b2.setText(R.string.potvl_trip_cancel);
			b2.setVisibility(View.VISIBLE);
		} else if (travelState == 2) {
			tv1.setText(R.string.potvl_trip_getpos);
			b1.setVisibility(View.GONE);
			b2.setVisibility(View.GONE);
		} else if (travelState == 4) {
			tv1.setText(R.string.potvl_trip_retrieving);
			b1.setVisibility(View.GONE);
			b2.setVisibility(View.GONE);
		} else if (travelState == 9) {
			tv1.setText(R.string.potvl_trip_goingout);
			b1.setVisibility(View.GONE);
			b2.setText(R.string.potvl_trip_outok);
			b2.setVisibility(View.VISIBLE);
		} else if (travelState == 10) {
			tv1.setText(R.string.potvl_trip_stop);
			b1.setText(R.string.potvl_trip_stopyes);
			b1.setVisibility(View.VISIBLE);
			b2.setText(R.string.potvl_trip_stopno);
			b2.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		PosTravelHandler ctrl = (PosTravelHandler) getController();
		// In state 0, button1 confirms the trip, and button2 cancels it and then requests the
		// "mainmenu" view.
		if (travelState == 0) {
			if (v.getId() == R.id.button1)
				ctrl.tripConfirm();
			else if (v.getId() == R.id.button2) {
				ctrl.tripCancel();
				getApp().getViewManager().requestViewMain(
						"mainmenu",
						"main", 1, null);
			}
		} else if (travelState == 10) {
			if (v.getId() == R.id.button1)
				ctrl.stopTrip();
			// Runs for either button in state 10, so the view is removed whether or not the trip
			// was stopped.
			remove();
		} else if (travelState == 9) {
			// In state 9 any click moves the handler to state 10, and the buttons do not differ.
			ctrl.setState(10);
		}
	}

}
