/*
 * Month grid built on DatePickerView. Each period change shows one month starting at cal's time;
 * only the timeframe moves when the existing query covers that month, otherwise a new query is
 * set. Tapping a date opens "Cal_DateView" with that date as its parameter.
 */
package no.fenreza.caneo.calendar.views;

import java.util.Calendar;

import no.fenreza.android.app.ModuleController;
import no.fenreza.caneo.calendar.data.CalendarEventQuery;

public class MonthView extends DatePickerView
{
    public MonthView(ModuleController mc, String id)
    {
        super(mc, id);
    }

    protected void viewPeriodUpdated()
    {
        updateLabels();
        datePicker.clearMonth();
        long from=cal.getTimeInMillis();
        cal.add(Calendar.MONTH, 1);
        long to=cal.getTimeInMillis();
        // cal is moved back so that it still marks the shown period after from and to are read.
        cal.add(Calendar.MONTH, -1);
        // to-1 is the last millisecond before the next month, since to itself is where that month
        // begins.
        if(eventList.isInQuery(from) && eventList.isInQuery(to-1))
            eventList.configureTimeframe(from, to, 0);
        else
            eventList.setQuery(new CalendarEventQuery(from, to, false), true);
    }

    public void onTimeUpdate(Calendar currentTime)
    {
        // The grid is redrawn only when the current date has changed, not on every tick.
        if(!datePicker.isCurrentDate(currentTime)) {
            datePicker.setCurrentDate(currentTime);
            datePicker.setMonth(cal.getTimeInMillis(), eventList);
        }
    }

    public void onViewpointUpdate(String id)
    {
        datePicker.setMonth(cal.getTimeInMillis(), eventList);
    }

    public void onDateSelected(long date)
    {
        getApp().getViewManager().requestViewMain("Cal_DateView", null, 2, Long.toString(date));
    }
}
