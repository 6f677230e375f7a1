/*
 * Shows the events of one calendar day and lets the user step a day back or forward, or start a
 * new event on the shown day. onShown builds the event list, wires the buttons, takes the
 * controller's shared "viewQuery" viewpoint and sets the day, then registers this view as a viewer
 * and enables the list. onHidden undoes all of this, so setDate, getParamString and onClick rely
 * on viewpoint being non-null between the two calls. Each day change moves the viewpoint's
 * timeframe to run from the start of that day to the start of the next. If the new day lies
 * outside the current query, a month query is set first.
 */
package no.fenreza.caneo.calendar.views;

import android.content.Context;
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
import no.fenreza.caneo.calendar.data.EditEvent;
import no.fenreza.lib.util.TimeUtil;

public class DateView extends ViewController implements View.OnClickListener, EventViewer, CalEventList.CalendarListListener
{
    CalEventList list;
    protected EventViewpoint viewpoint=null;
    /**
     * Field initialisers run after the super constructor returns, so getController and getApp must
     * already work by then for timeUtil and dateFormat.
     */
    protected DateTimeText timeUtil = dateTimeText();
    String dateFormat = getApp().getString(R.string.ccal_dateformat);
    /**
     * Scratch calendar shared by setDate and onClick; each use sets its time first, so no value
     * carries over between calls.
     */
    protected Calendar cal=new GregorianCalendar();

    public DateView(ModuleController mc, String id)
    {
        super(mc, id);
    }

    protected DateTimeText dateTimeText()
    {
        CalendarController cc=(CalendarController)getController();
        return cc.getDateTimeText();
    }

    protected CalEventList calEventList(Context c)
    {
        CalEventList cel=new CalEventList(c, timeUtil, getLogger());
        cel.setCalendarListListener(this);
        cel.setListView((ListView)findViewById(R.id.eventlist), (TextView)findViewById(R.id.nolist));
        cel.setEmptyLabels(new int[] { R.string.ccal_list_noconf, R.string.ccal_list_error, R.string.ccal_list_waiting, R.string.ccal_list_empty });
        return cel;
    }

    public void onShown(View view, String param)
    {
        list=calEventList(view.getContext());
        findViewById(R.id.prev).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        CalendarController cc=(CalendarController)getController();
        viewpoint = cc.getViewpoint("viewQuery");
        View v=findViewById(R.id.new_event);
        if(v != null && cc.canEdit())
        {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(this);
        }
        else if(v != null)
        {
            v.setVisibility(View.INVISIBLE);
        }
        // param is a millisecond time as a decimal string, as returned by getParamString; a
        // non-numeric string makes parseLong throw NumberFormatException. With null, setDate(0, 0)
        // keeps the viewpoint's current begin time.
        if(param != null)
            setDate(Long.parseLong(param), 0);
        else
            setDate(0, 0);
        // The viewer is registered only after the timeframe is set, so it is not notified of that
        // first change.
        viewpoint.addViewer(this);
        list.enable(viewpoint);
    }

    public String getParamString()
    {
        // Returns the start of the shown day, which onShown can later parse back into the same
        // day.
        return Long.toString(viewpoint.getBeginTime());
    }

    public void onHidden()
    {
        viewpoint.removeViewer(this);
        list.disable();
        viewpoint = null;
        list=null;
    }

    /**
     * A current of 0 means "use the viewpoint's begin time", so epoch zero cannot be requested as
     * a real time. Example: begin time at midnight of day D with delta -1 gives a frame from
     * midnight of D-1 to midnight of D.
     */
    private void setDate(long current, int delta)
    {
        long time=current==0 ? viewpoint.getBeginTime() : current;
        cal.setTimeInMillis(time);
        cal.add(Calendar.DATE, delta);
        TimeUtil.setFieldsToZero(cal, Calendar.HOUR_OF_DAY);
        // Prepare if timeframe will move out of query
        long start=cal.getTimeInMillis();
        // The query is replaced before configureTimeframe so that the new frame never lies outside
        // the active query.
        if(!viewpoint.isInQuery(start))
        {
            CalendarEventQuery ceq=CalendarController.createMonthQuery(start);
            viewpoint.setQuery(ceq, false);
        }
        // The end is one calendar day later as computed by Calendar, not a fixed 24 hours.
        cal.add(Calendar.DATE, 1);
        // The last argument here is 600000 ms (ten minutes); EventListView passes one hour in the
        // same position.
        viewpoint.configureTimeframe(start, cal.getTimeInMillis(), 600000L);
        showDate(start);
    }

    protected void showDate(long date)
    {
        TextView tv=(TextView)findViewById(R.id.title);
        tv.setText(timeUtil.dateString(date, dateFormat));
    }

    public void onTimeUpdate(Calendar currentTime)
    {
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

    public void onClick(View v)
    {
        // next and prev pass 0, so each step is taken from the viewpoint's current begin time
        // rather than from cal.
        if(v.getId()==R.id.next)
            setDate(0, 1);
        else if(v.getId()==R.id.prev)
            setDate(0, -1);
        else if(v.getId()==R.id.new_event)
        {
            // The new event is dated at the start of the shown day.
            cal.setTimeInMillis(viewpoint.getBeginTime());
            TimeUtil.setFieldsToZero(cal, Calendar.HOUR_OF_DAY);
            EditEvent newEvent=new EditEvent(cal.getTimeInMillis());
            ((CalendarController)getController()).setEditEvent(newEvent);
        }
    }
}
