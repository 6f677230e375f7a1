/*
 * Shows the viewpoint's current event: its title, then either a relative start time or a fill bar
 * for the last hour before start, then its description, or a "none" view when there is no current
 * event. onShown gets the "viewQuery" viewpoint from the CalendarController, sets it to cover now
 * until one day ahead, registers as viewer and draws once; onHidden unregisters. Each time update
 * moves that window to the new current time. Each viewpoint update reads the current event index
 * again and redraws.
 */
package no.fenreza.caneo.calendar.views;

import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.data.events.EventViewer;
import no.fenreza.android.data.events.EventViewpoint;
import no.fenreza.android.util.DateTimeText;
import no.fenreza.caneo.R;
import no.fenreza.caneo.calendar.CalendarController;
import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.caneo.widgets.PercentIndicator;

public class CurrentEventView extends ViewController implements EventViewer {
    
    protected EventViewpoint viewpoint;
    protected CalendarEvent currentEvent = null;
    /**
     * Scratch calendar used by setTimeframe to find the end of the window.
     */
    protected Calendar cal = new GregorianCalendar();
    
    protected DateTimeText timeUtil;
    
    public CurrentEventView(ModuleController mc, String id) {
        super(mc, id);
        // Called from the constructor, so a subclass override runs before the subclass's own field
        // initialisers.
        timeUtil = dateTimeText();
    }

    protected DateTimeText dateTimeText() {
        CalendarController cc = (CalendarController)getController();
        return cc.getDateTimeText();
    }
    
    @Override
    public void onShown(View view, String param) {
        viewpoint = ((CalendarController)getController()).getViewpoint("viewQuery");
        // The window is set before registering, and the direct update call then draws the current
        // state without waiting for a change.
        setTimeframe();
        viewpoint.addViewer(this);
        onViewpointUpdate(null);
    }

    @Override
    public void onHidden() {
        if(viewpoint != null) {
            viewpoint.removeViewer(this);
            viewpoint = null;
        }
    }
    
    /**
     * The window runs from the viewpoint's time to the same wall-clock time one calendar day
     * later, so the span passed as the third argument is usually 86,400,000 ms but can be one hour
     * more or less across a daylight-saving change.
     */
    private void setTimeframe() {
        cal.setTimeInMillis(viewpoint.getCurrentTime());
        
        //show events from now until one day ahead
        long now = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        viewpoint.configureTimeframe(now, cal.getTimeInMillis(), cal.getTimeInMillis()-now);
        
        // These checks only log, and the view carries on with the window as configured.
        if(!viewpoint.isInQuery(now)) {
            getLogger().error("Start time not in query");
        }
        
        if(!viewpoint.isInQuery(cal.getTimeInMillis())) {
            getLogger().error("End time not in query");
        }
    }
    
    @Override
    public void onTimeUpdate(Calendar currentTime) {
        // Only moves the window; redrawing waits for the viewpoint's next onViewpointUpdate.
        setTimeframe();
    }

    protected void onEventUpdate(CalendarEvent ce) {
        // Title, relative time and the "none" view must exist in the layout, while the description
        // and bar are optional.
        if(ce == null) {
            findViewById(R.id.event_title).setVisibility(View.GONE);
            findViewById(R.id.event_reltime).setVisibility(View.GONE);
            View optionalView = findViewById(R.id.event_desc);
            if(optionalView != null)
                optionalView.setVisibility(View.GONE);
            
            optionalView = findViewById(R.id.event_bar);
            if(optionalView != null)
                optionalView.setVisibility(View.GONE);
            findViewById(R.id.event_none).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.event_none).setVisibility(View.GONE);
            
            TextView titleText = (TextView) findViewById(R.id.event_title);
            titleText.setText(ce.getName());
            titleText.setVisibility(View.VISIBLE);

            TextView relTimeText = (TextView) findViewById(R.id.event_reltime);
            View bar = findViewById(R.id.event_bar);
            // A layout without a bar always shows the relative start text.
            if(bar == null) {
                relTimeText.setText(timeUtil.relativeTimeString(
                        ce.getTimeStart(), viewpoint.getCurrentTime()));
                relTimeText.setVisibility(View.VISIBLE);
            } else {
                long timeToGo = ce.getTimeStart() - viewpoint.getCurrentTime();
                // The bar is used only when start is strictly between now and one hour ahead. With
                // 15 minutes to go, percent is 900,000*100/3,600,000 = 25, so the bar is 75% full.
                if(timeToGo > 0 && timeToGo < TimeUnit.HOURS.toMillis(1)) {
                    relTimeText.setVisibility(View.GONE);
                    int percent = (int)((timeToGo*100)/TimeUnit.HOURS.toMillis(1));
                    ((PercentIndicator)bar).setPercentFull(100-percent);
                    bar.setVisibility(View.VISIBLE);
                } else {
                    bar.setVisibility(View.GONE);
                    relTimeText.setText(timeUtil.relativeTimeString(
                            ce.getTimeStart(), viewpoint.getCurrentTime()));
                    relTimeText.setVisibility(View.VISIBLE);
                }
            }

            TextView descText = (TextView) findViewById(R.id.event_desc);
            if(descText != null) {
                // A null description becomes empty text, and the view still stays visible.
                if(ce.getDescription() != null) {
                    descText.setText(ce.getDescription());
                } else {
                    descText.setText("");
                }
                descText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onViewpointUpdate(String id) {
        // -1 means there is no current event, which shows the "none" state.
        int i = viewpoint.getCurrentEvent();

        if(i > -1) {
            currentEvent = (CalendarEvent)viewpoint.getEvent(i);
        } else {
            currentEvent = null;
        }

        onEventUpdate(currentEvent);
    }

    @Override
    public void onDataStatus(String id, int status) {
        
    }
}
