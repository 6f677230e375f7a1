/*
 * Shows the events of the day that holds the viewpoint's current time, plus a subtitle naming the
 * part of the day. It uses the shared "viewQuery" viewpoint with the same day-frame logic as
 * DateView, but the day always follows the clock. onTimeUpdate refreshes the subtitle on every
 * call and resets the day frame only when the day of month changes. setPeriods may arrive before
 * or after onShown; the subtitle is drawn only once a viewpoint exists.
 */
package no.fenreza.caneo.calendar.views;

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
import no.fenreza.caneo.calendar.CalDateTimeText;
import no.fenreza.caneo.calendar.CalendarController;
import no.fenreza.caneo.calendar.TimeOfDay;
import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.caneo.calendar.data.CalendarEventQuery;
import no.fenreza.lib.util.TimeUtil;

public class TodayView extends ViewController implements EventViewer, CalEventList.CalendarListListener
{
    CalEventList list;
    private TextView subHeading;
    private TimeOfDay[] periods;
    EventViewpoint viewpoint = null;
    /**
     * -1 matches no day of month, so the first time update always calls setDate again, even though
     * onShown already did.
     */
    int currentDate=-1;
    DateTimeText timeUtil = new CalDateTimeText(getApp());
    String dateFormat = getApp().getString(R.string.ccal_dateformat);
    Calendar cal = new GregorianCalendar();

    public TodayView(ModuleController mc, String id)
    {
        super(mc, id);
    }

    public void setPeriods(TimeOfDay[] p)
    {
        periods=p;
        // viewpoint is set only in onShown, after subHeading, so this check also ensures
        // subHeading exists.
        if(viewpoint!=null)
            showDayString(viewpoint.getCurrentTime());
    }

    public void onShown(View view, String param)
    {
        // List view
        list = new CalEventList(view.getContext(), timeUtil, getLogger());
        list.setCalendarListListener(this);
        list.setListView((ListView)findViewById(R.id.eventlist), (TextView)findViewById(R.id.nolist));
        list.setEmptyLabels(new int[] { R.string.ccal_list_noconf, R.string.ccal_list_error, R.string.ccal_list_waiting, R.string.ccal_list_emptytoday});
        subHeading=(TextView)findViewById(R.id.today_subtitle);
        // Set timeframe and connect to viewpoint
        viewpoint = ((CalendarController)getController()).getViewpoint("viewQuery");
        setDate();
        // Attach
        viewpoint.addViewer(this);
        list.enable(viewpoint);
    }

    public void onHidden()
    {
        viewpoint.removeViewer(this);
        list.disable();
        viewpoint=null;
        list=null;
    }

    private void setDate()
    {
        // The day is taken from the viewpoint's current time rather than its begin time, unlike
        // DateView.
        cal.setTimeInMillis(viewpoint.getCurrentTime());
        TimeUtil.setFieldsToZero(cal, Calendar.HOUR_OF_DAY);
        // Prepare if timeframe will move out of query
        long start=cal.getTimeInMillis();
        if(!viewpoint.isInQuery(start))
        {
            CalendarEventQuery ceq= CalendarController.createMonthQuery(start);
            viewpoint.setQuery(ceq, false);
        }
        cal.add(Calendar.DATE, 1);
        // Same ten-minute value as DateView, giving a frame from midnight to the next midnight.
        viewpoint.configureTimeframe(start, cal.getTimeInMillis(), 600000L);
        TextView tv=(TextView)findViewById(R.id.title);
        tv.setText(timeUtil.dateString(start, dateFormat));
    }

    /**
     * When several periods contain the time, the last one in the array wins. With no match or no
     * periods set, the subtitle is cleared.
     */
    private void showDayString(long current)
    {
        cal.setTimeInMillis(current);
        String label="";
        if(periods!=null) {
            for (int i = 0; i < periods.length; i++) {
                if (periods[i].isInside(cal))
                    label = periods[i].label;
            }
        }
        subHeading.setText(label);
    }

    public void onTimeUpdate(Calendar currentTime)
    {
        showDayString(currentTime.getTimeInMillis());
        // Only the day-of-month number is compared, so a new frame is built when that number
        // differs from the last one seen.
        if(currentTime.get(Calendar.DATE) != currentDate)
        {
            currentDate=currentTime.get(Calendar.DATE);
            setDate();
        }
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
