/*
 * Dialog view that walks through an event's instruction nodes one at a time, with index as the
 * current position. setInstr shows each step's title, image and video button, plays the step's
 * audio file when it is found and otherwise speaks the title, and labels the button next or done.
 * A click past the last step hands the event back to AlarmHandler.acknowledgeInstr, or closes the
 * view when no handler is set.
 */
package no.fenreza.poseidon.calendar;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataValueNode;
import no.fenreza.poseidon.R;
import no.fenreza.poseidon.control.PoseidonController;
import no.fenreza.poseidon.file.PosFileSync;

public class InstructionView extends ViewController
        implements View.OnClickListener{

    CalendarEvent event;
    AlarmHandler handler;
    int index;
    List<DataNode> instructions;
    String videoUrl = null;

    public InstructionView(ModuleController mc, String id) {
        super(mc, id);
    }

    @Override
    public void onShown(View viewObj, String paramString) {
        findViewById(R.id.next).setOnClickListener(this);
    }

    @Override
    public void setObject(Object o) {
        event = (CalendarEvent) o;
        if( event != null ) {
            // The list must not be empty, since setInstr reads element 0; AlarmHandler opens this
            // dialog only when instructionCount is above zero.
            index = 0;
            TextView text = (TextView) findViewById(R.id.event_title);
            text.setText(event.getName());
            instructions = PosEventExtras.getInstructions(event);

            setInstr(index);
        }
    }

    private void setInstr(int i) {
        DataNode ci = instructions.get(i);
        boolean sound = false;

        String str = ci.getString("audio",null);
        if( str != null && !str.equals("") ) {
            PoseidonController pc = (PoseidonController) getApp().getModuleController("poseidonCtrl");
            PosFileSync pfs = pc.getFileManager();
            // Audio is played only when the file manager resolves the name to a local path; a null
            // path falls back to speaking the title.
            String file = pfs.getFilePath(str);
            if( file != null ) {
                sound = true;
                getApp().getSoundManager().initStreaming(1, null);
                getApp().getSoundManager().playStream(file);
            }
        }

        TextView text = (TextView) findViewById(R.id.event_instr);
        str = ci.getString("title",null);
        if( str != null && !str.equals("") ) {
            text.setText(str);
            // Text-to-speech is skipped when an audio stream was started, so the title is not
            // spoken over the audio.
            if( !sound )
                getApp().getSoundManager().textToSpeech(str,3);
        }
        else {
            text.setText("");
        }

        ImageView iv = (ImageView) findViewById(R.id.event_image);
        str = ci.getString("image",null);
        if( str == null || str.equals("") )
            iv.setVisibility(View.GONE);
        else {
            PoseidonController pc = (PoseidonController) getApp().getModuleController("poseidonCtrl");
            Bitmap bm = pc.getFileManager().loadBitmapUrl(str, null);
            iv.setImageBitmap(bm);
            iv.setVisibility(View.VISIBLE);
        }

        View v = findViewById(R.id.video);
        str = ci.getString("video", null);
        if( str == null || str.equals("") ) {
            // Reset on every step, so a video from an earlier instruction is not reused when the
            // current one has none.
            videoUrl = null;
            v.setVisibility(View.GONE);
        }
        else {
            videoUrl = str;
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(this);
        }

        text = (TextView) findViewById(R.id.next);
        // Example: with three instructions, steps 0 and 1 show next and step 2 shows done.
        if( instructions.size() > i+1 ) {
            text.setText(R.string.pocal_instruct_next);
        }
        else {
            text.setText(R.string.pocal_instruct_done);
        }
    }

    public void setHandler(AlarmHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onHidden() {
        event = null;
        instructions = null;
    }

    @Override
    public void onClick(View v) {
        if( v.getId() == R.id.video && videoUrl != null ) {
            DataNode url = new DataValueNode("url",videoUrl);
            DataMessage mes = new DataMessage("video",1,url);
            getApp().sendMessage(mes);
        }
        else {
            // In that example, a click on step 2 makes index 3, which reaches the list size and
            // ends the walk-through.
            index++;
            if (index >= instructions.size()) {
                if (handler != null && event != null)
                    handler.acknowledgeInstr(event);
                else
                    remove();
            } else {
                setInstr(index);
            }
        }
    }
}
