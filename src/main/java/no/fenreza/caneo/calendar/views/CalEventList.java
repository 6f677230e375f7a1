/*
 * Adapts an EventViewpoint to a ListView, giving one row per event with a layout chosen by whether
 * the viewpoint calls the event past, current or future. enable stores the viewpoint, registers as
 * its viewer and refreshes at once. After that the viewpoint's onViewpointUpdate and onDataStatus
 * calls notify the registered DataSetObservers, switch between the list and the empty label, and
 * set the empty label's text from the status. A row click passes the event at that row's position
 * to the CalendarListListener.
 */
package no.fenreza.caneo.calendar.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashSet;

import no.fenreza.android.data.events.Event;
import no.fenreza.android.data.events.EventViewer;
import no.fenreza.android.data.events.EventViewpoint;
import no.fenreza.android.util.DateTimeText;
import no.fenreza.caneo.R;
import no.fenreza.caneo.calendar.data.CalendarEvent;
import no.fenreza.lib.log.Logger;

public class CalEventList implements View.OnClickListener, ListAdapter, EventViewer {

    private ListView listView;
    private TextView emptyList;

    private CalendarListListener listener;

    //data source and observers
    protected EventViewpoint data;

    /**
     * The ordinal of each constant is the adapter's view type, so getItemViewType returns 0 to 2
     * and getViewTypeCount returns 3.
     */
    public enum ViewTypes {
        Past (R.layout.ccal_item_past),
        Present (R.layout.ccal_item_current),
        Future (R.layout.ccal_item_future);

        int layoutId;

        ViewTypes(int layout) {
            layoutId = layout;
        }

        static ViewTypes getType(EventViewpoint ev, Event ce) {
            // Past is tested first, so an event the viewpoint reports as both past and current
            // gets the Past layout, and one reported as neither gets Future.
            return ev.isPast(ce) ? Past : ev.isCurrent(ce) ? Present : Future;
        }
    }

    private DateTimeText timeUtil;
    private Context context;

    private Logger log;

    private boolean focusCurrent = false;

    /**
     * Created on the first registration; as a set, an observer registered twice is notified only
     * once.
     */
    private HashSet<DataSetObserver> observers;

    /**
     * Indexed directly by the status passed to onDataStatus, so it needs an entry for every status
     * the viewpoint can report.
     */
    private int[] emptyLabelArray;

    public CalEventList(Context c, DateTimeText timeUtil, Logger logger) {
        this.context = c;
        this.timeUtil = timeUtil;
        this.log = logger;
    }

    public void setCalendarListListener(CalendarListListener l) {
        listener = l;
    }

    public void setListView(ListView list, TextView empty) {
        listView = list;
        // Setting the adapter makes the ListView register its own DataSetObserver here, which
        // alertObservers then notifies.
        listView.setAdapter(this);
        emptyList = empty;
    }

    public void setEmptyLabels(int[] emptyLabelArray) {
        this.emptyLabelArray = emptyLabelArray;
    }

    public void enable(EventViewpoint ev) {
        // data must be set before the two direct calls below, which read it; those calls bring the
        // list and empty label in line with data already held, without waiting for the viewpoint
        // to report a change.
        this.data = ev;
        this.data.addViewer(this);
        onViewpointUpdate("viewQuery");
        onDataStatus("viewQuery", data.getDataStatus());
    }

    public void disable() {
        // Needs a prior enable. With data null, getCount returns 0, so the alert makes the list
        // redraw with no rows.
        this.data.removeViewer(this);
        this.data = null;
        alertObservers();
    }

    @Override
    public void onTimeUpdate(Calendar currentTime) {
    }

    @Override
    public void onViewpointUpdate(String id) {
        log.debug("CalEventList viewpoint update - refresh list");
        // Runs before the visibility switch and reads data, so this needs an enabled viewpoint.
        alertObservers();

        // Without an empty label from setListView, visibility is left untouched.
        if(emptyList != null) {
            if(data.getCount() > 0) {
                listView.setVisibility(View.VISIBLE);
                emptyList.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.GONE);
                emptyList.setVisibility(View.VISIBLE);
            }
        }

        if(focusCurrent) {
            int i = data.getCurrentEvent();
            // getCurrentEvent gives -1 when there is no current event, and then the list is not
            // scrolled.
            if(i > -1) {
                listView.setSelection(i);
            }
        }
    }

    @Override
    public void onDataStatus(String id, int status) {
        if(emptyList != null && emptyLabelArray != null) {
            emptyList.setText(emptyLabelArray[status]);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.getCount();
    }

    @Override
    public Object getItem(int position) {
        return data == null ? null : data.getEvent(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 when unbound or when no event is at the position; hasStableIds reports these
        // ids as stable.
        if(data != null) {
            Event event = data.getEvent(position);
            if (event != null) {
                return event.getId();
            }
        }

        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return ViewTypes.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return data == null ? 0 : ViewTypes.getType(data, data.getEvent(position)).ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getCount is 0 while data is null, so the list has no rows to ask for here.
        if(data == null) {
            return null;
        } else {
            CalendarEvent event = (CalendarEvent)data.getEvent(position);
        
            View view;
            ViewTypes type = ViewTypes.getType(data, event);

            if(convertView != null) {
                // The list hands back only views of the same view type, so a recycled view already
                // has the layout for this type.
                view = convertView;
            } else {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(type.layoutId, null);
            }

            if(view != null) {
                populateItem(view, event, type);

                //TODO: this is a crude way to pass the list view index
                view.setId(position);
                view.setOnClickListener(this);
            }

            return view;
        }
    }

    /**
     * Fills only the fields the layout has, so the three layouts can show different subsets of the
     * same event.
     */
    protected void populateItem(View view, CalendarEvent event, ViewTypes type) {
        TextView nameText = (TextView) view.findViewById(R.id.event_title);
        if(nameText != null)
            nameText.setText(event.getName());

        TextView timeText = (TextView) view.findViewById(R.id.event_time);
        if(timeText != null)
            timeText.setText(timeUtil.intervalString(event.getTimeStart(), event.getTimeStop()));

        TextView relTimeText = (TextView) view.findViewById(R.id.event_reltime);
        if(relTimeText != null)
            relTimeText.setText(timeUtil.relativeTimeString(event.getTimeStart(), data.getCurrentTime()));

        TextView relIntervalText = (TextView) view.findViewById(R.id.event_relint);
        if(relIntervalText !=null)
            relIntervalText.setText(timeUtil.relativeIntervalString(event.getTimeStart(), event.getTimeStop(), data.getCurrentTime()));

        TextView timeToGoText = (TextView) view.findViewById(R.id.event_timetogo);
        // Time left is start minus now in ms: a start 30 minutes ahead gives 1,800,000, and an
        // event already started gives a negative value.
        if(timeToGoText !=null)
            timeToGoText.setText(timeUtil.timeUntil(event.getTimeStart()-data.getCurrentTime()));


        TextView descText = (TextView) view.findViewById(R.id.event_desc);
        if(descText != null) {
            String desc = event.getDescription();
            // The description is shown only when it is non-empty and the list holds exactly one
            // event or the row is current; otherwise it is hidden, which also clears it from a
            // recycled view.
            if(desc != null && !desc.equals("") && (data.getCount() == 1 || type == ViewTypes.Present)) {
                descText.setText(desc);
                descText.setVisibility(View.VISIBLE);
            } else {
                descText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if(observers == null) {
            observers = new HashSet<DataSetObserver>();
        }

        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if(observers != null)
            observers.remove(observer);
    }

    private void alertObservers() {
        if(observers != null) {
            // Each observer gets onChanged; this runs on every viewpoint update and on disable.
            for(DataSetObserver o : observers)
                o.onChanged();
        }
    }

    public static interface CalendarListListener {
        public void onEventClicked(CalendarEvent event);
    }

    @Override
    public void onClick(View v) {
        //TODO: should change this to use the id field.
        if(listener != null)
            listener.onEventClicked((CalendarEvent)data.getEvent(v.getId()));
    }

}
