/*
 * Detail view for one calendar event. setObject fills in the description, event image, weekday
 * icon, an extra row showing either the location or the number of instructions, and a video
 * button, then reads the title and description aloud. A Handler reruns timeUpdate every 10 seconds
 * to move a countdown bar during the last hour before the start. setObject restarts this loop and
 * onHidden stops it. Clicks on the extra row, the video button and the bar open instructions,
 * navigation, a video message or the time-left view through the PosCalendar controller.
 */
package no.fenreza.poseidon.calendar;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import no.fenreza.android.app.ModuleController;
import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.caneo.calendar.views.EventInfoView;
import no.fenreza.caneo.widgets.PercentIndicator;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataValueNode;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.control.PoseidonController;
import no.fenreza.poseidon.file.PosFileSync;

public class PosEventInfoView extends EventInfoView {
	
	/**
	 * Posts itself again after each run, so it keeps going every 10 seconds until removeCallbacks
	 * is called.
	 */
	Runnable updateTimer = new Runnable() {
		public void run() {
			timeUpdate();
			handler.postDelayed(updateTimer, 10000);
		}
	};
	
	Handler handler = new Handler();

	public PosEventInfoView(ModuleController mc, String id) {
		super(mc, id);
	}
	
	public void onHidden() {
		handler.removeCallbacks(updateTimer);
	}
	
	public void setObject(Object e) { 

		CalendarEvent event = (CalendarEvent) e;
		
		super.setObject(e);
		// Removing the pending run first stops repeated setObject calls from starting several
		// loops at once.
		handler.removeCallbacks(updateTimer);
		timeUpdate();
		handler.postDelayed(updateTimer, 10000);

		String instr;
		TextView tv = (TextView) findViewById(R.id.event_desc);
		instr = PosEventExtras.getDescription(event);
		if (instr != null) {
			tv.setText(instr);
		}
		
		ImageView iv = (ImageView) findViewById(R.id.icon);
		
		String icon = PosEventExtras.getIconUrl(event);
		if (icon != null && !icon.equals("")) {
			// Images are loaded by name through the file manager of the "poseidonCtrl" module
			// controller.
			PoseidonController pc = (PoseidonController) getApp().getModuleController("poseidonCtrl");
			PosFileSync pfs = pc.getFileManager();
			Bitmap bm = pfs.loadBitmapUrl(icon,  null);
			iv.setImageBitmap(bm);
			iv.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space in the layout.
			iv.setVisibility(View.INVISIBLE);
		}
		
		// Day of week icon
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(event.getTimeStart());
		// DAY_OF_WEEK is 1 for Sunday through 7, and minus one gives the 0 to 6 index into
		// DAY_ICONS.
		int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
		ImageView dayIcon = ((ImageView)findViewById(R.id.day_icon));
		dayIcon.setImageResource(PosDateTimeText.DAY_ICONS[day]);

		View v = findViewById(R.id.event_extra);
		// When an event has a location, the row shows the location, even if the event also has
		// instructions.
		if (event.getLocation() != null && !event.getLocation().equals("")) {
			iv = (ImageView) findViewById(R.id.extra_icon);
			iv.setImageResource(R.drawable.route_planned);
			TextView extrasText = (TextView) findViewById(R.id.extras);
			extrasText.setText(event.getLocation());
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(this);
		} else if (PosEventExtras.instructionCount(event) > 0) {
			ImageView extraIcon = (ImageView) findViewById(R.id.extra_icon);
			TextView extrasText = (TextView) findViewById(R.id.extras);
			String str = getApp().getResources().getString(R.string.pocal_instructions, 
					Integer.valueOf(PosEventExtras.instructionCount(event))); 
			extrasText.setText(str);
			extraIcon.setImageResource(R.drawable.instruct);
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(this);
		} else {
			v.setVisibility(View.GONE);
		}

		v = findViewById(R.id.video);
		if (PosEventExtras.getVideoUrl(event) == null) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(this);
		}
		
		// Say title and event description
		String speech;
		// When there is no name, only the description is spoken. The description comes from
		// PosEventExtras, so it may be the one stored in extras.
		if (instr != null)
			speech = (event.getName() != null ? event.getName() + ". " : "") + instr;
		else
			speech = event.getName();
		// Nothing is spoken when both name and description are missing or empty.
		if (speech == null || speech.equals(""))
			return;
		getApp().getSoundManager().textToSpeech(speech, 3);
	}

	void timeUpdate() {
		View v = findViewById(R.id.event_bar);
		long timeToGo = event.getTimeStart() - System.currentTimeMillis();

		// The bar shows only during the hour before the start. Example: 15 minutes left gives
		// 900000 ms, percent 25, so the bar is 75 full. It can only be clicked while it is
		// visible.
		if (timeToGo > 0 && timeToGo < 3600000) {
			int percent = (int)(100 * timeToGo / 3600000);
			((PercentIndicator)v).setPercentFull(100 - percent);
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(this);
		} else {
			v.setVisibility(View.INVISIBLE);
			v.setOnClickListener(null);
		}
	}
	
	public void onClick(View view) {
		if (view.getId() == R.id.event_extra && event != null) {
			// When an event has instructions, a click opens them before navigation is offered,
			// even when a location is set.
			if (PosEventExtras.instructionCount(event) > 0) {
				((PosCalendar)getController()).requestInstruction(event);
			} else if (event.getLocation() != null && !event.getLocation().equals("")) {
				((PosCalendar)getController()).requestNavigation(event);
			}
		} else if (view.getId() == R.id.video && event != null) {
			String videoUrl = PosEventExtras.getVideoUrl(event);			
			DataNode url = new DataValueNode("url", videoUrl);
			// The video is not played here. The URL is sent as a "video" message to the app.
			DataMessage mes = new DataMessage("video", 1, url);
			getApp().sendMessage(mes);
		} else if (view.getId() == R.id.event_bar && event != null) {
			((PosCalendar)getController()).showTimeLeftView(event.getTimeStart());
		} else {
			super.onClick(view);
		}
	}



}
