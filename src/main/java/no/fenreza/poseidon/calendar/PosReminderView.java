/*
 * Reminder screen for an event. After the base refresh it fills in the description, the event
 * image and a countdown bar for the last hour, shows a video button when a video URL exists, and
 * speaks the title and description. Speech happens on each refresh while an event is set. Only
 * clicks on the video button are handled; they send the URL as a "video" message.
 */
package no.fenreza.poseidon.calendar;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.caneo.calendar.views.EventReminderView;
import no.fenreza.caneo.widgets.PercentIndicator;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataValueNode;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.control.PoseidonController;

public class PosReminderView extends EventReminderView implements View.OnClickListener {

	public PosReminderView(ModuleController mc, String id) {
		super(mc, id);
	}
	
	public void refresh() {

		super.refresh();
		if (event != null) {

			String instr;
			TextView tv = (TextView) findViewById(R.id.event_desc);
			instr = PosEventExtras.getDescription(event);
			if (instr != null) {
				tv.setText(instr);
			}
			
			ImageView iv = (ImageView) findViewById(R.id.icon);
			String icon = PosEventExtras.getIconUrl(event);
			if (icon != null && !icon.equals("")) {
				PoseidonController pc = (PoseidonController) getApp().getModuleController("poseidonCtrl");
				 Bitmap bm = pc.getFileManager().loadBitmapUrl(icon,  null);
				iv.setImageBitmap(bm);
				iv.setVisibility(View.VISIBLE);
			} else {
				// GONE here, unlike the info view, so a missing image frees its space.
				iv.setVisibility(View.GONE);
			}
			
			View bar = findViewById(R.id.event_bar);
			long timeToGo = event.getTimeStart() - System.currentTimeMillis();

			// Same one-hour countdown as the info view, but the bar is not clickable on this
			// screen and is only updated when refresh runs.
			if (timeToGo > 0 && timeToGo < 3600000) { 
				int percent = (int)(100 * timeToGo / 3600000);
				((PercentIndicator)bar).setPercentFull(100 - percent);
				bar.setVisibility(View.VISIBLE);
			} else {
				bar.setVisibility(View.INVISIBLE);
			}
			
			View v = findViewById(R.id.video);
			if (PosEventExtras.getVideoUrl(event) == null) {
				v.setVisibility(View.GONE);
			} else {
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(this);
			}
			
			// Say title and event description
			String speech;
			if (instr != null)
				speech = event.getName() + ". " + instr;
			else
				speech = event.getName();
			if (speech == null || speech.equals(""))
				return;
			getApp().getSoundManager().textToSpeech(speech, 3);
		}
	}
	
	public void onClick(View view) {
		// Any other click is ignored.
		if (view.getId() == R.id.video && event != null) {
			String videoUrl = PosEventExtras.getVideoUrl(event);			
			DataNode url = new DataValueNode("url", videoUrl);
			DataMessage mes = new DataMessage("video", 1, url);
			getApp().sendMessage(mes);
		}
	}

}
