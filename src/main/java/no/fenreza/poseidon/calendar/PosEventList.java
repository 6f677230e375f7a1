/*
 * Event list for the calendar module. For each row it adds a countdown bar during the last hour
 * before the start, and picks an icon from the event image, a location or instructions. Clicking a
 * bar opens the time-left view through the PosCalendar controller, using the start time kept in
 * the bar's tag.
 */
package no.fenreza.poseidon.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import no.fenreza.android.util.DateTimeText;
import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.caneo.calendar.views.CalEventList;
import no.fenreza.caneo.widgets.PercentIndicator;
import no.fenreza.lib.log.Logger;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.file.PosFileSync;

public class PosEventList extends CalEventList {

	PosFileSync pfs;
	PosCalendar controller;

	public PosEventList(Context c, DateTimeText timeUtil, Logger logger, PosFileSync pfs, PosCalendar cont) {
		super(c, timeUtil, logger);
		this.pfs = pfs;
		controller = cont;
	}

	@Override
	protected void populateItem(View view, final CalendarEvent event, ViewTypes viewType) {

		super.populateItem(view, event, viewType);
		View tagtv = view.findViewById(R.id.event_timetogo);
		View tagbar = view.findViewById(R.id.event_bar);
		if (tagtv != null && tagbar != null) {
			// Time is measured against data.getCurrentTime() from the base list rather than the
			// system clock.
			long timeToGo = event.getTimeStart() - data.getCurrentTime();

			// Inside the last hour the bar replaces the time-to-go text. Example: 45 minutes left
			// gives percent 75, so the bar is 25 full.
			if (timeToGo > 0 && timeToGo < 3600000) {
				tagtv.setVisibility(View.GONE);
				int percent = (int)(100 * timeToGo / 3600000);
				((PercentIndicator)tagbar).setPercentFull(100 - percent);
				tagbar.setVisibility(View.VISIBLE);
				tagbar.setOnClickListener(this);
				// The long start time is boxed to a Long here, and onClick casts the tag back to
				// Long.
				tagbar.setTag(event.getTimeStart());
			} else {
				tagbar.setVisibility(View.GONE);
				tagtv.setVisibility(View.VISIBLE);
			}
		}
		ImageView iv = (ImageView) view.findViewById(R.id.icon);
		String icon = PosEventExtras.getIconUrl(event);
		// Icon priority is event image, then the route icon for a location, then the instructions
		// icon. With none of these the icon is hidden but keeps its space.
		if (icon != null) {
			Bitmap bm = pfs.loadBitmapUrl(icon,  null);
			iv.setImageBitmap(bm);
			iv.setVisibility(View.VISIBLE);
		} else if (event.getLocation() != null && !event.getLocation().equals("")) {
			iv.setImageResource(R.drawable.route_planned);
			iv.setVisibility(View.VISIBLE);
		} else if (PosEventExtras.instructionCount(event) > 0) {
			iv.setImageResource(R.drawable.instruct);
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setVisibility(View.INVISIBLE);
		}
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.event_bar) {
			Long time = (Long)v.getTag();
			controller.showTimeLeftView(time);
		} else {
			super.onClick(v);
		}
	}
}
