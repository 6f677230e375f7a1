/*
 * Shows a reminder for one CalendarEvent: its title, time interval, time left until it starts, and
 * description. setObject stores the event and refreshes at once. refresh can be called again to
 * update the countdown, and does nothing once onHidden has cleared the event.
 */
package no.fenreza.caneo.calendar.views;

import android.view.View;
import android.widget.TextView;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.util.DateTimeText;
import no.fenreza.caneo.R;
import no.fenreza.caneo.calendar.CalDateTimeText;
import no.fenreza.caneo.calendar.data.CalendarEvent;

public class EventReminderView extends ViewController
{
    protected CalendarEvent event;
    protected DateTimeText timeUtil=new CalDateTimeText(getApp());

    public EventReminderView(ModuleController mc, String id)
    {
        super(mc, id);
    }

    public void setObject(Object o)
    {
        event = (CalendarEvent)o;
        refresh();
    }

    public void onHidden()
    {
        // Break reference to event
        event=null;
    }

    public void refresh()
    {
        if(event!=null)
        {
            TextView titleText=(TextView)findViewById(R.id.event_title);
            titleText.setText(event.getName());

            TextView timeText=(TextView)findViewById(R.id.event_time);
            timeText.setText(getApp().getString(R.string.ccal_event_time, timeUtil.intervalString(event.getTimeStart(), event.getTimeStop())));

            // The countdown view is optional in the layout.
            View v=findViewById(R.id.event_timetogo);
            if(v!=null)
            {
                timeText=(TextView)v;
                // The argument is milliseconds until the start and becomes negative once the event
                // has begun.
                timeText.setText(timeUtil.timeUntil(event.getTimeStart()-System.currentTimeMillis()));
            }

            TextView descText=(TextView)findViewById(R.id.event_desc);
            if(event.getDescription()!=null)
                descText.setText(event.getDescription());
            else
                descText.setText("");
        }
    }
}
