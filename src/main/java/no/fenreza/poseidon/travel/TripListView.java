/*
 * Shows a list of trips in one of two modes, picked by the view id: "planList" gives the
 * planned-trip layout, and any other id gives the new-route layout. onShown sets the header texts.
 * setTripList builds a TripListAdapter over the given trips, using the file manager taken from the
 * "poseidonCtrl" module controller. The adapter fills one row per trip and stores the trip id as
 * the row's view id. A tap on a row hands that id and the mode flag to
 * PosTravelHandler.tripSelected.
 */
package no.fenreza.poseidon.travel;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.control.PoseidonController;
import no.fenreza.poseidon.file.PosFileSync;
import no.fenreza.tracker.route.Trip;

public class TripListView extends ViewController implements View.OnClickListener {
	
	/**
	 * Fixed in the constructor. Both onShown and every adapter row branch on it, so one class
	 * serves both list screens.
	 */
	boolean listOnlyPlanned;

	public TripListView(ModuleController mc, String id) {
		super(mc, id);
		listOnlyPlanned = id.equals("planList");
	}

	@Override
	public void onShown(View view, String arg) {
		TextView tv = (TextView) findViewById(R.id.header);
		View v = findViewById(R.id.newtrip);
		// Both branches hide the new-trip control; the modes differ only in which header and
		// subheader strings they show.
		if (listOnlyPlanned) {
			v.setVisibility(View.GONE);
			tv.setText(R.string.potvl_list_planned);
			tv = (TextView) findViewById(R.id.subheader);
			tv.setText(R.string.potvl_list_descplan);
		}
		else {
			v.setVisibility(View.GONE);
			tv.setText(R.string.potvl_list_newroute);
			tv = (TextView) findViewById(R.id.subheader);
			tv.setText(R.string.potvl_list_descnew);
		}
	}

	@Override
	public void onHidden() {
	}

	/**
	 * Replaces the adapter on each call rather than updating it in place, so every call shows
	 * exactly the list passed in.
	 */
	public void setTripList(List<Trip> trips) {
		PoseidonController pc = (PoseidonController) getApp().getModuleController("poseidonCtrl");
		PosFileSync pfs = pc.getFileManager();
		ListView listView = (ListView) findViewById(R.id.list);
		TripListAdapter adapter = new TripListAdapter(listView.getContext(), trips, pfs);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.newtrip)
			getApp()
					.getViewManager()
					.requestViewMain(
							"newTrip", "main", 2,
							null);
	}
	
	/**
	 * Row adapter that is also the click listener for every row it builds, so a single instance
	 * handles all row taps.
	 */
	private class TripListAdapter extends ArrayAdapter<Trip> implements View.OnClickListener {

		Context c;
		PosFileSync fileMan;
		String from, to;
		
		public TripListAdapter(Context context, List<Trip> list, PosFileSync fileMan) {
			super(context, R.layout.potvl_triplist_item, list);
			c = context;
			this.fileMan = fileMan;
			// The "from" and "to" prefixes are loaded once here and only in planned mode, because
			// only planned rows use them.
			if (listOnlyPlanned) {
				from = c.getString(R.string.potvl_list_from);
				to = c.getString(R.string.potvl_list_to);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A recycled row still holds the state of the trip it showed before, so every field
			// below is set on each call.
			if (convertView != null)
				view = convertView;
			else {
				LayoutInflater inflater =
						(LayoutInflater) getContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.potvl_triplist_item, null);
			}
			Trip it = getItem(position);
			TextView tv = (TextView) view.findViewById(R.id.title);
			// Visibility is set in both branches because a recycled row may come from either
			// layout state.
			if (listOnlyPlanned) {
				tv.setText(it.getTitle());
				tv = (TextView) view.findViewById(R.id.from);
				tv.setText(from+" "+it.getStartPoint().getName());
				tv.setVisibility(View.VISIBLE);
				tv = (TextView) view.findViewById(R.id.to);
				tv.setText(to+" "+it.getEndPoint().getName());
				tv.setVisibility(View.VISIBLE);
			}
			else {
				// In new-route mode the title line shows the destination name instead of the trip
				// title.
				tv.setText(it.getEndPoint().getName());
				view.findViewById(R.id.from).setVisibility(View.GONE);
				view.findViewById(R.id.to).setVisibility(View.GONE);
			}
			
			ImageView iv = (ImageView) view.findViewById(R.id.image);
			// Clearing the bitmap keeps a recycled row from showing the previous trip's image; a
			// failed load also clears it and logs the failure.
			if (it.getImageURI() == null)
				iv.setImageBitmap(null);
			else {
				Bitmap bm = fileMan.loadBitmap(it.getImageURI(), 4);
				if (bm != null)
					iv.setImageBitmap(bm);
				else {
					iv.setImageBitmap(null);
					getLogger().error(viewId, 6, 0, "Failed loading image file", null, 0, null);
				}
			}
			// The trip id, which is a file-name hash (an int), travels as the view id, and onClick
			// reads it back from there.
			view.setId((int)it.getId());
			view.setOnClickListener(this);

			return view;
		}

		/**
		 * Passes the tapped row's view id, which is the trip id, together with the list mode to
		 * the travel handler.
		 */
		@Override
		public void onClick(View v) {
			((PosTravelHandler) getController()).tripSelected(v.getId(), listOnlyPlanned);
		}

	}

}
