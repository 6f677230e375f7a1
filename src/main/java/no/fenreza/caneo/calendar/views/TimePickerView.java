/*
 * Lets the user set either the start or the stop time of an EditEvent. onShown stores the
 * parameter "from" or "to" as timeType and picks 12- or 24-hour display. setEvent needs both
 * timeType and timePicker from onShown, and loads the matching hour and minute. OK writes the
 * picked time back into the same event. Both OK and Cancel request "Cal_EditView".
 */
package no.fenreza.caneo.calendar.views;

import android.view.View;
import android.widget.TimePicker;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.caneo.R;
import no.fenreza.caneo.calendar.data.EditEvent;

public class TimePickerView extends ViewController implements View.OnClickListener
{
    String timeType;
    TimePicker timePicker;
    EditEvent event;

    public TimePickerView(ModuleController mc, String id)
    {
        super(mc, id);
    }

    public void onShown(View view, String param)
    {
        // Must be "from" or "to"
        timeType=param;
        timePicker=(TimePicker)findViewById(R.id.timepicker);
        // The 12-hour display is used only when the time format resource ends with "A".
        if(getApp().getString(R.string.ccal_timeformat).endsWith("A"))
            timePicker.setIs24HourView(false);
        else
            timePicker.setIs24HourView(true);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    public void setEvent(EditEvent event)
    {
        this.event=event;
        int hour;
        // Any timeType other than "from" takes the stop-time branch; a null timeType throws
        // NullPointerException.
        if(timeType.equals("from"))
        {
            hour=event.getFromHour();
            timePicker.setCurrentMinute(event.getFromMin());
        }
        else
        {
            hour=event.getToHour();
            timePicker.setCurrentMinute(event.getToMin());
        }
        // A negative hour from the event is shown as 0; the minute is passed through unchanged.
        if(hour<0)
            hour=0;
        timePicker.setCurrentHour(hour);
    }

    public void onClick(View v)
    {
        if(v.getId()==R.id.ok && event!=null)
        {
            if(timeType.equals("from"))
                event.setFromHourMin(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            else
                event.setToHourMin(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            // Cancel differs from OK only in leaving the event untouched.
            getApp().getViewManager().requestViewMain("Cal_EditView", null, 3, null);
        }
        else if(v.getId()==R.id.cancel)
        {
            getApp().getViewManager().requestViewMain("Cal_EditView", null, 3, null);
        }
    }
}
