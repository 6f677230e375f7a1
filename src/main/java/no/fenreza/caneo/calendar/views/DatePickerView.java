package no.fenreza.caneo.calendar.views;

import android.view.View;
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
import no.fenreza.lib.util.TimeUtil;

/**
 * Runs a screen built around a DatePicker, with a month label and previous and next buttons.
 * onShown registers as viewer of the "viewQuery" viewpoint, marks today in the picker, and chooses
 * the shown month from the param (a millis string) or from the current time. getParamString
 * returns that month in the same form. The buttons shift the month and rebuild the picker, and a
 * picked date goes to CalendarController.dateSelected.
 */
public class DatePickerView extends ViewController
    implements View.OnClickListener,
        EventViewer, DatePicker.DatePickerListener {
    
    protected DatePicker datePicker;
    TextView monthLabel;
    TextView prevMonth = null;
    TextView nextMonth = null;
    /**
     * Holds the shown month, which getParamString writes out as millis.
     */
    protected Calendar cal = new GregorianCalendar();
    private String dateFormat;

    private DateTimeText timeUtil;
    
    protected EventViewpoint eventList;
    
    public DatePickerView(ModuleController mc, String id) {
        super(mc, id);
        dateFormat = getApp().getString(R.string.ccal_datepickerformat);
        timeUtil = ((CalendarController)mc).getDateTimeText();
    }
    
    @Override
    public void onShown(View view, String param) {
        datePicker = (DatePicker) findViewById(R.id.datepicker);
        monthLabel = (TextView) findViewById(R.id.calpicker_month);
        
        //optional
        View prevLabel = findViewById(R.id.calpicker_prev_label);
        // Both optional labels must be present for updateLabels to fill either one.
        if(prevLabel != null)
            prevMonth = (TextView)prevLabel;
        View nextLabel = findViewById(R.id.calpicker_next_label);
        if(nextLabel != null)
            nextMonth = (TextView)nextLabel;

        findViewById(R.id.calpicker_prev).setOnClickListener(this);
        findViewById(R.id.calpicker_next).setOnClickListener(this);
        
        eventList = ((CalendarController)getController()).getViewpoint("viewQuery");
        eventList.addViewer(this);
        
        cal.setTimeInMillis(eventList.getCurrentTime());
        datePicker.setCurrentDate(cal);
        datePicker.setListener(this);
        
        if(param != null) {
            // A param that is not a plain number makes Long.parseLong throw NumberFormatException.
            cal.setTimeInMillis(Long.parseLong(param));
        } else {
            //default to current time
            cal.setTimeInMillis(eventList.getCurrentTime());
        }

        TimeUtil.setFieldsToZero(cal, Calendar.DAY_OF_MONTH);
        
        viewPeriodUpdated();
    }

    @Override
    public String getParamString() {
        return Long.toString(cal.getTimeInMillis());
    }

    @Override
    public void onHidden() {
        datePicker = null;
        // Needs a prior onShown, since eventList is only set there.
        eventList.removeViewer(this);
        eventList = null;
    }

    protected void updateLabels() {
        monthLabel.setText(timeUtil.dateString(cal.getTimeInMillis(), dateFormat));
        
        if(prevMonth != null && nextMonth != null) {
            // Moves back one month, then forward two, then back one, so cal ends on the shown
            // month; showing March labels February and April.
            cal.add(Calendar.MONTH, -1);
            prevMonth.setText(timeUtil.dateString(cal.getTimeInMillis(), "M"));
            cal.add(Calendar.MONTH, 2);
            nextMonth.setText(timeUtil.dateString(cal.getTimeInMillis(), "M"));
            cal.add(Calendar.MONTH, -1);
        }
    }
    
    protected void viewPeriodUpdated() {
        
        updateLabels();

        // Passing no event list leaves every cell in its normal colours.
        datePicker.setMonth(cal.getTimeInMillis(), null);
    }

    @Override
    public void onTimeUpdate(Calendar currentTime) {
        // Rebuilds only when the date changes, e.g. past midnight, so the today border moves to
        // the new day.
        if(!datePicker.isCurrentDate(currentTime)) {
            datePicker.setCurrentDate(currentTime);
            datePicker.setMonth(cal.getTimeInMillis(), null);
        }
    }

    @Override
    public void onViewpointUpdate(String id) {
    }

    @Override
    public void onDataStatus(String id, int status) {
        
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.calpicker_prev) {
            cal.add(Calendar.MONTH, -1);
        } else if(v.getId() == R.id.calpicker_next){
            cal.add(Calendar.MONTH, 1);
        }

        // A click from any other view still rebuilds, with the month unchanged.
        viewPeriodUpdated();
    }

    @Override
    public void onDateSelected(long date) {
        ((CalendarController)getController()).dateSelected(date);
    }
}
