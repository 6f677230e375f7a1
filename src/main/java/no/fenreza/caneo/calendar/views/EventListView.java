/*
 * Lists upcoming events from the current time up to the start of the day seven days ahead, using
 * the controller's shared "viewQuery" viewpoint. onShown creates the list, sets the timeframe,
 * registers as a viewer and enables the list. onTimeUpdate recomputes the frame each time, so the
 * start moves with the clock. When the frame's end falls outside the query, a longer query is set,
 * so it is not replaced on every update.
 */
package no.fenreza.caneo.calendar.views;

import android.app.AlarmManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.data.events.EventViewer;
import no.fenreza.android.data.events.EventViewpoint;
import no.fenreza.android.util.DateTimeText;
import no.fenreza.caneo.R;
import no.fenreza.caneo.calendar.CalendarController;
import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.caneo.calendar.data.CalendarEventQuery;
import no.fenreza.lib.util.TimeUtil;

public class EventListView extends ViewController implements EventViewer, CalEventList.CalendarListListener
{
    protected CalEventList list;
    protected EventViewpoint viewpoint = null;

    protected Calendar cal = new GregorianCalendar();

    public EventListView(ModuleController mc, String id)
    {
        super(mc, id);
    }

    protected DateTimeText dateTimeText()
    {
        CalendarController cc=(CalendarController)getController();
        return cc.getDateTimeText();
    }

    public void onShown(View view, String param)
    {
        // Init list view
        list = new CalEventList(view.getContext(), dateTimeText(), getLogger());
        list.setCalendarListListener(this);
        list.setListView((ListView)findViewById(R.id.eventlist), (TextView)findViewById(R.id.nolist));
        list.setEmptyLabels(new int[] { R.string.ccal_list_noconf, R.string.ccal_list_error, R.string.ccal_list_waiting, R.string.ccal_list_empty });
        // Set timeframe and connect to viewpoint
        viewpoint = ((CalendarController)getController()).getViewpoint("viewQuery");
        setTimeframe();
        // Attach
        viewpoint.addViewer(this);
        list.enable(viewpoint);
    }

    public void onHidden()
    {
        // Without a prior onShown, or on a second call, viewpoint is null and nothing happens.
        if(viewpoint !=null)
        {
            viewpoint.removeViewer(this);
            list.disable();
            viewpoint = null;
            list=null;
        }
    }

    /**
     * Example: current time 15:30 on day D gives an end of midnight of D+7. If that end lies
     * outside the query, the new query runs from 15:30 on D to midnight of D+31 (7 + 24 days). The
     * frame is then 15:30 on D to midnight of D+7.
     */
    protected void setTimeframe()
    {
        // Prepare if timeframe will move out of query
        cal.setTimeInMillis(viewpoint.getCurrentTime());
        TimeUtil.setFieldsToZero(cal, Calendar.HOUR_OF_DAY);
        cal.add(Calendar.DAY_OF_MONTH, 7);
        long newViewpointEnd=cal.getTimeInMillis();
        // Check if a new query must be set (based on distance to query limit)
        if(!viewpoint.isInQuery(newViewpointEnd))
        {
            // Extend query by another 24 days
            cal.add(Calendar.DAY_OF_MONTH, 24);
            // The query starts at the current time, not at midnight, so events earlier today are
            // not requested.
            CalendarEventQuery ceq=new CalendarEventQuery(viewpoint.getCurrentTime(), cal.getTimeInMillis(), false);
            viewpoint.setQuery(ceq, false);
        }
        // Set timeframe (allow viewpoint to flow while staying within current query)
        viewpoint.configureTimeframe(viewpoint.getCurrentTime(), newViewpointEnd, AlarmManager.INTERVAL_HOUR);
    }

    public void onTimeUpdate(Calendar currentTime)
    {
        // Jump to set next period
        setTimeframe();
    }

    public void onViewpointUpdate(String id)
    {
    }

    public void onDataStatus(String id, int status)
    {
    }

    public void onEventClicked(CalendarEvent event)
    {
        ((CalendarController)getController()).showEvent(event);
    }
}
