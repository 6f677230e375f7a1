/*
 * Draws one month as a table: a row of seven weekday labels is added on inflate, and setMonth
 * rebuilds the remaining rows, one per week with Monday as the first column. Each day is a
 * TextField cell whose id is its day number. When an event viewpoint is given, days with no event
 * starting on them get the empty colours; the day matching setCurrentDate gets a border. A cell
 * click reports that day, taken from the month last passed to setMonth, to the DatePickerListener
 * in millis.
 */
package no.fenreza.caneo.calendar.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import no.fenreza.android.data.events.Event;
import no.fenreza.android.data.events.EventViewpoint;
import no.fenreza.caneo.R;
import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.caneo.widgets.FieldDrawable;
import no.fenreza.caneo.widgets.TextField;
import no.fenreza.lib.util.TimeUtil;

public class DatePicker extends TableLayout implements View.OnClickListener {
    
    //arbitrary date set to starting day of month
    private Calendar cal = new GregorianCalendar();
    
    private DatePickerListener listener = null;
    
    /**
     * -1 in all three means no current date; it never equals a calendar's month or day field, so
     * nothing is marked.
     */
    int todayYear = -1;
    int todayMonth = -1;
    int todayDay = -1;

    private int emptyColor;
    private int emptyText;
    private int markerColor;
    private float markerWidth;
    
    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.CaneoDatePicker);
        emptyColor = styled.getColor(R.styleable.CaneoDatePicker_emptyFieldColor, Color.WHITE);
        emptyText = styled.getColor(R.styleable.CaneoDatePicker_emptyTextColor, Color.BLACK);
        markerColor = styled.getColor(R.styleable.CaneoDatePicker_markerColor, Color.RED);
        markerWidth = styled.getDimension(R.styleable.CaneoDatePicker_markerThickness, 1);
        styled.recycle();
    }

    @Override
    public void onFinishInflate() {
        // The labels are appended after any children from the layout, so they are child 0 only if
        // the layout gives the picker none; clearMonth and setMonth keep child 0.
        createDayLabels();
        super.onFinishInflate();
    }
    
    protected void createDayLabels() {
        LayoutInflater inflater =
            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String[] days = getResources().getStringArray(R.array.ccal_calpicker_labels);

        TableRow row = new TableRow(getContext());
        // Reads days[0] to days[6], so the label array needs at least seven entries, starting with
        // Monday to match the columns setMonth uses.
        for(int i=0; i<7; i++) {
            TextView tv = (TextView)inflater.inflate(R.layout.ccal_datepicker_label, null);
            tv.setText(days[i]);
            tv.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(tv);
            this.setColumnShrinkable(i, true);
            this.setColumnStretchable(i, true);
        }

        addView(row);
    }
    
    public void setCurrentDate(Calendar today) {
        if(today == null) {
            todayYear = -1;
            todayMonth = -1;
            todayDay = -1;
        } else {
            todayYear = today.get(Calendar.YEAR);
            todayMonth = today.get(Calendar.MONTH);
            todayDay = today.get(Calendar.DAY_OF_MONTH);
        }
    }
    
    public boolean isCurrentDate(Calendar current) {
        return (current.get(Calendar.YEAR) == todayYear &&
                current.get(Calendar.MONTH) == todayMonth &&
                current.get(Calendar.DAY_OF_MONTH) == todayDay);
    }
    
    public void setListener(DatePickerListener listener) {
        this.listener = listener;
    }
    
    public void clearMonth() {
        // Removes every row except the first.
        if(getChildCount() > 1)
            removeViews(1, getChildCount() - 1);
    }
    
    /**
     * The event scan below assumes the viewpoint iterates in ascending start order; with a null
     * eventList no cell gets the empty colours.
     */
    public void setMonth(long month, EventViewpoint eventList) {
        cal.setTimeInMillis(month);
        TimeUtil.setFieldsToZero(cal, Calendar.DAY_OF_MONTH);

        LayoutInflater inflater =
            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        if(getChildCount() > 1)
            removeViews(1, getChildCount() - 1);
        
        int today = -1;
        // today stays -1, matching no cell, unless the shown month is the current date's month.
        if(cal.get(Calendar.YEAR) == todayYear && cal.get(Calendar.MONTH) == todayMonth) {
            today = todayDay;
        }
        
        CalendarEvent nextEvent = null;
        Iterator<Event> iter = null;
        if(eventList != null) {
            iter = eventList.iterator();
            if(iter.hasNext()) {
                nextEvent = (CalendarEvent)iter.next();

                //start at correct event
                while(iter.hasNext() && nextEvent != null && nextEvent.getTimeStart() < month) {
                    nextEvent = (CalendarEvent)iter.next();
                }
                if(nextEvent != null && nextEvent.getTimeStart() < month)
                    nextEvent = null;
            }
        }
        
        //end of month
        cal.add(Calendar.MONTH, 1);
        // The first instant of the next month; stepping back a day then reads the month's length,
        // e.g. 30 for a 30-day month.
        long endOfMonth = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        
        int daysInMonth = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int day = 1;

        // Calendar gives Sunday 1 and Monday 2, so Monday maps to column 0 and Sunday's -1 to 6. A
        // month starting on Wednesday (4) begins at column 2, so its first row has five cells.
        int column = cal.get(Calendar.DAY_OF_WEEK) - 2;
        if(column == -1)
            column = 6;

        Calendar nextDate = null;

        // nextDate is set only for an event starting inside the shown month.
        if(nextEvent != null) {
            if(nextEvent.getTimeStart() < endOfMonth) {
                nextDate = new GregorianCalendar();
                nextDate.setTimeInMillis(nextEvent.getTimeStart());
            }
        }

        while(day <= daysInMonth) {
            TableRow row = new TableRow(getContext());

            for(; column<7 && day<=daysInMonth; column++,day++) {
                TextField cell = (TextField)inflater.inflate(R.layout.ccal_datepicker_cell, null);
                cell.setId(day);
                cell.setText(Integer.toString(day));
                
                FieldDrawable cellDrawable = (FieldDrawable)cell.getBackground();
                
                //gray out fields with no events
                if(eventList != null && (nextDate == null || nextDate.get(Calendar.DAY_OF_MONTH) != day)) {
                    cellDrawable.setBackgroundColor(0, emptyColor);
                    cell.setTextColor(emptyText);
                }
                
                if(day == today) {
                    cellDrawable.setBorder(markerColor, markerWidth, cellDrawable.getCornerRadius());
                }

                // Steps past every event on this day, so nextDate ends on a later day, or null
                // once events run out or leave the month. iter is non-null here because nextDate
                // is set only when eventList is given.
                while(nextDate != null && nextDate.get(Calendar.DAY_OF_MONTH) == day) {
                    CalendarEvent pendingEvent = null;
                    if(iter.hasNext())
                        pendingEvent = (CalendarEvent)iter.next();
                    if(pendingEvent != null) {
                        if(pendingEvent.getTimeStart() < endOfMonth) {
                            nextDate.setTimeInMillis(pendingEvent.getTimeStart());
                        } else {
                            nextDate = null;
                        }
                    } else {
                        nextDate = null;
                    }
                }

                // The column index lets the first week's cells start under their weekday.
                cell.setLayoutParams(new TableRow.LayoutParams(column));
                cell.setOnClickListener(this);
                row.addView(cell);
            }
            
            // Every row after the first starts at Monday.
            column = 0;

            addView(row);
        }
    }

    public static interface DatePickerListener {
        public void onDateSelected(long date);
    }

    @Override
    public void onClick(View v) {
        if(listener != null) {
            cal.set(Calendar.DAY_OF_MONTH, v.getId()); //cell id is the day of month
            listener.onDateSelected(cal.getTimeInMillis());
        }
    }
}
