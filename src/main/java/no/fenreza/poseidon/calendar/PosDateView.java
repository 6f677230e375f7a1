/*
 * Day view that lists the day's events in a PosEventList. The list is built with the file sync
 * object of "poseidonCtrl", and the view itself listens to it. Showing a date also sets the
 * weekday icon, and a click on the date picker opens the month view at the current viewpoint's
 * start time.
 */
package no.fenreza.poseidon.calendar;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import no.fenreza.android.app.ModuleController;
import no.fenreza.caneo.calendar.views.CalEventList;
import no.fenreza.caneo.calendar.views.DateView;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.control.PoseidonController;
import no.fenreza.poseidon.file.PosFileSync;

/**
 * The main view for events displayed for a day with CalendarListview.
 * Shows a list of the day's events in addition to the day header. Register as listener for list events. 
 *  
 */
public class PosDateView extends DateView {

	@Override
	protected CalEventList calEventList(Context c) {
		PoseidonController pc = (PoseidonController)getApp().getModuleController("poseidonCtrl");
		PosFileSync pfs = pc.getFileManager();
		// The list is given the file sync object from "poseidonCtrl" and this view's PosCalendar
		// controller.
		CalEventList cel = new PosEventList(c, timeUtil, getLogger(), pfs, (PosCalendar)getController());
		cel.setCalendarListListener(this);
		cel.setListView((ListView)findViewById(R.id.eventlist), (TextView)findViewById(R.id.nolist));
		// Four label resources are passed here, in the order shown.
		cel.setEmptyLabels(
		            new int[] { R.string.ccal_list_noconf,
		                        R.string.ccal_list_error,
		                        R.string.ccal_list_waiting,
		                        R.string.ccal_list_empty,
		            });
		return cel;
	}

	public PosDateView(ModuleController mc, String containerConf) {
		super(mc, containerConf);
	}

	@Override
	public void onShown(View view, String id) {
		super.onShown(view, id);
		// Clicks on the date picker are handled here; all other clicks go to the base view.
		findViewById(R.id.datepicker).setOnClickListener(this);
	}

	/** Showing the date. Sets the weekday icon */
	@Override
	protected void showDate(long time) {
		super.showDate(time);
		cal.setTimeInMillis(time);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting 1 gives 0..6, which
		// matches DAY_ICONS with Sunday at 0.
		int day = cal.get(Calendar.DAY_OF_WEEK) - 1; 
		ImageView iv = (ImageView)findViewById(R.id.day_icon);
		iv.setImageResource(PosDateTimeText.DAY_ICONS[day]);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.datepicker) {
			// Opens the month view in container 2, passing the viewpoint's begin time as a decimal
			// string.
			getApp().getViewManager().requestViewMain("Cal_MonthView", null, 2, Long.toString(viewpoint.getBeginTime()));
		} else {
			super.onClick(v);
		}
	}
}
