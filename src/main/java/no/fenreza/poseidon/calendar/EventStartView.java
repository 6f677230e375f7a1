/*
 * Dialog view for an event start. setObject fills in the title, an optional icon, the description
 * and the video button from the event, sets the OK label to match the next step, and speaks the
 * name and description. The OK label branches the same way as AlarmHandler.acknowledgeStart:
 * instructions first, then navigation when a location is set, and otherwise done. A click on OK
 * hands the event to the handler set by setHandler, or just closes the view when either the
 * handler or the event is missing.
 */
package no.fenreza.poseidon.calendar;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataValueNode;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.control.PoseidonController;

public class EventStartView extends ViewController
                implements View.OnClickListener {

    CalendarEvent event;
    AlarmHandler handler;

    public EventStartView(ModuleController mc, String id) {
        super(mc, id);
    }

    @Override
    public void onShown(View viewObj, String paramString) {
        // Only OK is wired here; the video button gets its listener in setObject, and only when a
        // video URL exists.
        findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    public void setObject(Object o) {
        event = (CalendarEvent) o;
        if( event != null ) {
            TextView text = (TextView) findViewById(R.id.event_title);
            text.setText(event.getName());
            ImageView iv = (ImageView) findViewById(R.id.icon);
            String icon = PosEventExtras.getIconUrl(event);
            if( icon == null || icon.equals("") )
                iv.setVisibility(View.GONE);
            else {
                // Icons are fetched through the file manager of the poseidonCtrl module, which
                // must be a PoseidonController for the cast to succeed.
                PoseidonController pc = (PoseidonController) getApp().getModuleController("poseidonCtrl");
                Bitmap bm = pc.getFileManager().loadBitmapUrl(icon,null);
                iv.setImageBitmap(bm);
                iv.setVisibility(View.VISIBLE);
            }
            TextView descText = (TextView) findViewById(R.id.event_desc);
            String speech;
            String descr = PosEventExtras.getDescription(event);
            if( descr != null ) {
                descText.setText(descr);
                // Example: the name "Lunch" with the description "Go to kitchen" is spoken as
                // "Lunch. Go to kitchen".
                speech = event.getName()+". "+descr;
            }
            else {
                descText.setText("");
                speech = event.getName();
            }
            View v = findViewById(R.id.video);
            if( PosEventExtras.getVideoUrl(event) == null ) {
                v.setVisibility(View.GONE);
            }
            else {
                v.setVisibility(View.VISIBLE);
                v.setOnClickListener(this);
            }

            TextView okText = (TextView) findViewById(R.id.ok);
            if( PosEventExtras.instructionCount(event) > 0 ) {
                okText.setText(R.string.pocal_startevent_instruct);
            }
            else if( event.getLocation()!=null && !event.getLocation().equals("")) {
                okText.setText(R.string.pocal_startevent_nav);
            }
            else {
                okText.setText(R.string.pocal_startevent_done);
            }

            if( speech != null && !speech.equals("") )
                getApp().getSoundManager().textToSpeech(speech,3);
        }
    }

    public void setHandler(AlarmHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onHidden() {
        // Clearing the event makes a later OK click fall back to remove() and stops the video
        // button from sending.
        event = null;
    }

    @Override
    public void onClick(View v) {
        // A video click sends a "video" DataMessage that carries a url node; every other click,
        // the OK button included, acknowledges or closes.
        if( v.getId() == R.id.video && event != null ) {
            String videoUrl = PosEventExtras.getVideoUrl(event);
            DataNode url = new DataValueNode("url",videoUrl);
            DataMessage mes = new DataMessage("video",1,url);
            getApp().sendMessage(mes);
        }
        else {
            if (handler != null && event != null)
                handler.acknowledgeStart(event);
            else
                remove();
        }
    }
}
