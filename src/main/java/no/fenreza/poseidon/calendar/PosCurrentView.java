/*
 * Extends the current-event view. It uses PosDateTimeText for its time texts and shows an icon
 * that marks the event's image, route or instructions. A click on the event bar while an event is
 * current opens the time-left dialog; any other click opens the event list.
 */
package no.fenreza.poseidon.calendar;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.util.DateTimeText;
import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.caneo.calendar.views.CurrentEventView;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.control.PoseidonController;

/** Modifies normal CurrentEventView by also showing an icon for the event image, route or instructions */
public class PosCurrentView extends CurrentEventView implements View.OnClickListener {

	public PosCurrentView(ModuleController mc, String containerConf) {
		super(mc, containerConf);
	}

	/** Calendar specific date/time handler, using PosDateTimeText */
	@Override
	protected DateTimeText dateTimeText() {
		return new PosDateTimeText(getApp());
	}
	
	@Override
	public void onShown(View view, String id) {
		super.onShown(view, id);
		
		// Both the whole view and the event bar send their clicks to onClick.
		view.setOnClickListener(this);
		View srcBar = findViewById(R.id.event_bar);
		srcBar.setOnClickListener(this);
	}
	
	@Override
	protected void onEventUpdate(CalendarEvent ce) {
		// With no event the icon is hidden entirely (GONE). An event with no image, route or
		// instructions gets INVISIBLE instead, which keeps its space.
		if (ce==null) {
			findViewById(R.id.icon).setVisibility(View.GONE);
		} else {
			ImageView iv = (ImageView)findViewById(R.id.icon);
			// Handle icon/image shown
			String icon = PosEventExtras.getIconUrl(ce);
			// The icon is chosen in priority order: image URL first, then a non-empty location
			// (route), then instructions.
			if (icon!=null) {
				PoseidonController pc = (PoseidonController)getApp().getModuleController("poseidonCtrl");
				// The bitmap is loaded through the file manager of the "poseidonCtrl" module.
				Bitmap bm = pc.getFileManager().loadBitmapUrl(icon, null);
				iv.setImageBitmap(bm);
				iv.setVisibility(View.VISIBLE);
			} else if (ce.getLocation()!=null && !ce.getLocation().equals("")) {
				iv.setImageResource(R.drawable.route_planned);
				iv.setVisibility(View.VISIBLE);
			} else if (PosEventExtras.instructionCount(ce)>0) {
				iv.setImageResource(R.drawable.instruct);
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.INVISIBLE);
			}	
		}
		// The base update runs after the icon has been set.
		super.onEventUpdate(ce);
	}

	@Override
	public void onClick(View v) {
		// A bar click with no current event falls through and opens the event list.
		if (v.getId()==R.id.event_bar && currentEvent!=null) {
			((PosCalendar)getController()).showTimeLeftView(currentEvent.getTimeStart());
		} else {
			getApp().getViewManager().requestView("Cal_EventListView");
		}
	}

}
