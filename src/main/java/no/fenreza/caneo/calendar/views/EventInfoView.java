/*
 * Shows the details of one CalendarEvent with OK, edit and delete buttons. onShown wires whichever
 * buttons exist in the layout. setObject fills the title, date, time interval and description; for
 * a repeating event it disables edit and delete and shows a repeating marker. Every button first
 * removes this view. Edit then hands the controller a new EditEvent built from the event, and
 * delete asks the controller to delete it.
 */
package no.fenreza.caneo.calendar.views;

import android.view.View;
import android.widget.TextView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.util.DateTimeText;
import no.fenreza.caneo.R;
import no.fenreza.caneo.calendar.CalDateTimeText;
import no.fenreza.caneo.calendar.CalendarController;
import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.caneo.calendar.data.EditEvent;

public class EventInfoView extends ViewController implements View.OnClickListener
{
    protected CalendarEvent event;
    View edit=null, delete=null;
    DateTimeText timeUtil=new CalDateTimeText(getApp());

    public EventInfoView(ModuleController mc, String id)
    {
        super(mc, id);
    }

    public void onShown(View view, String param)
    {
        // edit first holds the OK button only so that its listener is set. It is then reassigned
        // to the edit button, which is what setObject enables or disables.
        edit=findViewById(R.id.ok);
        if(edit!=null)
            edit.setOnClickListener(this);
        edit=findViewById(R.id.edit);
        if(edit!=null)
            edit.setOnClickListener(this);
        delete=findViewById(R.id.delete);
        if(delete!=null)
            delete.setOnClickListener(this);
    }

    public void setObject(Object o)
    {
        // Any object other than a CalendarEvent throws a ClassCastException here. Buttons left
        // null by onShown are skipped.
        event = (CalendarEvent)o;
        View rep=findViewById(R.id.event_repeating);
        // A repeating event cannot be edited or deleted from this view; the marker tells the user
        // why.
        if(event.isRepeating())
        {
            if(edit!=null)
                edit.setEnabled(false);
            if(delete!=null)
                delete.setEnabled(false);
            if(rep!=null)
                rep.setVisibility(View.VISIBLE);
        }
        else
        {
            if(edit!=null)
                edit.setEnabled(true);
            if(delete!=null)
                delete.setEnabled(true);
            if(rep!=null)
                rep.setVisibility(View.GONE);
        }
        TextView text=(TextView)findViewById(R.id.event_title);
        text.setText(event.getName());
        TextView dateText=(TextView)findViewById(R.id.event_date);
        String headingFormat=getApp().getString(R.string.ccal_dateformat);
        // Each format resource receives one argument: the formatted date here, and the
        // start-to-stop interval below.
        dateText.setText(getApp().getString(R.string.ccal_event_date, timeUtil.dateString(event.getTimeStart(), headingFormat)));
        TextView timeText=(TextView)findViewById(R.id.event_time);
        timeText.setText(getApp().getString(R.string.ccal_event_time, timeUtil.intervalString(event.getTimeStart(), event.getTimeStop())));

        TextView descText=(TextView)findViewById(R.id.event_desc);
        if(event.getDescription()!=null)
            descText.setText(event.getDescription());
        else
            descText.setText("");
    }

    public void onClick(View view)
    {
        if(view.getId()==R.id.ok)
        {
            remove();
        }
        else if(view.getId()==R.id.edit)
        {
            // The event field is read after remove, so it must still hold the event at that point.
            remove();
            ((CalendarController)getController()).setEditEvent(new EditEvent(event));
        }
        else if(view.getId()==R.id.delete)
        {
            remove();
            ((CalendarController)getController()).deleteEvent(event);
        }
    }
}
