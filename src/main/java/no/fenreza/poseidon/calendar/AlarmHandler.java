/*
 * Watches a calendar event viewpoint for reminders that start soon and turns each start into a
 * dialog flow: a start dialog, an optional instruction dialog, then a navigation request when the
 * event has a location. activate creates the "startQuery" viewpoint and must come before any time
 * or viewpoint update, since both use data. deactivate removes the dialog, the pending timer and
 * the viewpoint. Only one start is pending at a time: nextEvent holds it, and a Handler fires
 * eventTimer at its start time.
 */
package no.fenreza.poseidon.calendar;

import android.os.Handler;

import java.util.Calendar;
import java.util.GregorianCalendar;

import no.fenreza.android.app.view.DialogInstance;
import no.fenreza.android.app.view.DialogParams;
import no.fenreza.android.data.events.EventManager;
import no.fenreza.android.data.events.EventViewer;
import no.fenreza.android.data.events.EventViewpoint;
import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.caneo.calendar.data.CalendarEventQuery;
import no.fenreza.lib.log.Logger;
import no.fenreza.poseidon.R;

public class AlarmHandler implements EventViewer {

    private PosCalendar controller;
    private EventViewpoint data;
    private long queryTime;
    private Logger log;
    private Handler handler;

    private CalendarEvent nextEvent = null;

    /**
     * Runs on the Handler's thread at the scheduled start time, then clears nextEvent so the fired
     * event is no longer held as pending.
     */
    Runnable eventTimer = new Runnable() {
        @Override
        public void run() {
            if( nextEvent != null ) {
                showEventStart(nextEvent);
            }
            nextEvent = null;
        }
    };

    DialogParams dialogStartDef;
    DialogParams dialogInstructDef;

    public AlarmHandler(PosCalendar controller) {
        this.controller = controller;
        this.log = controller.getLogger();
        handler = new Handler();

        // Start dialogs play the notification sound, use priority 5 and have every cancel flag
        // off; instruction dialogs use the same settings without the sound.
        dialogStartDef = new DialogParams();
        dialogStartDef.setSound(R.raw.notification);
        dialogStartDef.setPriority(5);
        dialogStartDef.setFlags(true,false,false);
        dialogStartDef.setCancelable(false,false,false);

        dialogInstructDef = new DialogParams();
        dialogInstructDef.setPriority(5);
        dialogInstructDef.setFlags(true,false,false);
        dialogInstructDef.setCancelable(false,false,false);
    }

    /**
     * Builds a window from 10 minutes before now to 50 minutes after now; at 12:00, for example,
     * it covers 11:50 to 12:50. queryTime keeps the moment of the query in whole minutes since the
     * epoch, for use in onTimeUpdate.
     */
    private CalendarEventQuery createQuery() {
        queryTime = System.currentTimeMillis();
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(queryTime);
        cal.add(Calendar.MINUTE,-10);
        long start = cal.getTimeInMillis();
        cal.add(Calendar.HOUR_OF_DAY,1);
        long end = cal.getTimeInMillis();
        queryTime /= 60000L;
        return new CalendarEventQuery(start,end,false);
    }


    public void activate(EventManager manager) {
        data = manager.createViewpoint("startQuery","reminder",createQuery());
        data.addViewer(this);
    }

    public void deactivate(EventManager manager) {
        controller.getUI().getDialogManager().removeDialogAll("EventStart");
        handler.removeCallbacks(eventTimer);
        data.removeViewer(this);
        data = null;
        manager.removeViewpoint("startQuery");
    }

    @Override
    public void onTimeUpdate(Calendar currentTime) {
        long currentMins = currentTime.getTimeInMillis() / 60000L;
        // Example: a query made at minute 1000 is rebuilt at minute 1020 or later, well before its
        // window ends at minute 1050.
        if( currentMins - queryTime >= 20L ) {
            // Refresh the query window once 20 minutes have passed
            data.setQuery(createQuery(),true);
        }
    }

    @Override
    public void onViewpointUpdate(String id) {
        // Set next event starting soon
        handler.removeCallbacks(eventTimer);
        // The previously scheduled start was cancelled above, so only the first future event of
        // the current viewpoint is pending.
        nextEvent = (CalendarEvent) data.getFirstFutureEvent();
        if( nextEvent != null ) {
            log.debug("Scheduled next starting event: $",nextEvent.toString(),0);
            // If the start time has already passed, the delay is negative, which Handler treats as
            // zero, so the dialog shows at once.
            long timeDiff = nextEvent.getTimeStart() - System.currentTimeMillis();
            handler.postDelayed(eventTimer,timeDiff);
        }
        else {
            log.debug("No event starting soon");
        }
    }

    @Override
    public void onDataStatus(String id, int status) {

    }

    public void showEventStart(CalendarEvent event) {
        // Any open start dialog is removed first, so only one EventStart dialog is up; the
        // controller is then told that the event has started.
        controller.getUI().getDialogManager().removeDialogAll("EventStart");
        DialogInstance dialog = new DialogInstance("EventStart", EventStartView.class,
                R.layout.ccal_eventstart_view,dialogStartDef);
        dialog.setObject(event);
        controller.getUI().getDialogManager().addDialog(dialog);

        controller.onEventStart(event);
    }

    public void acknowledgeStart(CalendarEvent event) {
        controller.getUI().getDialogManager().removeDialogAll("EventStart");
        // Example: an event with two instructions goes to the instruction dialog. An event with no
        // instructions but a non-empty location requests navigation directly, and one with neither
        // just closes.
        if( PosEventExtras.instructionCount(event) > 0 ) {
            showInstruction(event);
        }
        else {
            // Go straight to navigation
            if( event.getLocation()!=null && !event.getLocation().equals("") )
                controller.requestNavigation(event);
        }
    }

    public void showInstruction(CalendarEvent event) {
        DialogInstance dialog = new DialogInstance("Instruct", InstructionView.class,
                R.layout.ccal_instruct_view,dialogInstructDef);
        dialog.setObject(event);
        controller.getUI().getDialogManager().addDialog(dialog);
    }

    public void acknowledgeInstr(CalendarEvent event) {
        // Ends the flow: closes the instruction dialog and requests navigation only when the event
        // has a non-empty location.
        controller.getUI().getDialogManager().removeDialogAll("Instruct");
        // Go to navigation...
        if( event.getLocation()!=null && !event.getLocation().equals("") )
            controller.requestNavigation(event);
    }
}
