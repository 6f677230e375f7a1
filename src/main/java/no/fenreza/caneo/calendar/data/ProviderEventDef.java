/*
 * Reads and writes Android calendar provider data on behalf of the data manager, for two kinds of
 * events: calendar event instances and their reminders. Retrieval goes through externalGet, which
 * holds the manager's lock, picks getCalendarEvents or getReminders by the query's data type and
 * then checks the ProviderState snapshot for missing accounts or disabled sync. externalPut,
 * externalPost and externalDelete write back through the content resolver, building row values in
 * getContentValues. Extras are stored as JSON in the event description and read back from it. The
 * local-database and subscription hooks return null, false, 0 or do nothing.
 */
package no.fenreza.caneo.calendar.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TimeZone;

import no.fenreza.android.data.events.Event;
import no.fenreza.android.data.manager.DataDef;
import no.fenreza.android.data.manager.SubQuery;
import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dl.LoggedEvent;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataSerializer;
import no.fenreza.lib.dm.serialize.JsonSerializer;

/**
 * DataManager definition for CalendarEvent objects retrieved from the calendar provider. Only external operations
 * apply. All other operations are no-ops as there is no local storage other than the calendar provider.
 */
public class ProviderEventDef extends DataDef<Event> {
    /**
     * Cursor column order read by index in getCalendarEvents and getReminders: 0 instance id, 1
     * event id, 2 begin, 3 end, 4 title, 5 description, 7 calendar id, 8 event id again, 9
     * location; index 6 is fetched but never read.
     */
    private static final String INSTANCE_PROJECTION[] = new String[]{CalendarContract.Instances._ID,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.EVENT_LOCATION
    };
    /**
     * Read by index in getReminders: 0 becomes the ReminderEvent id, 2 is the lead time in minutes
     * and 3 the delivery method.
     */
    private static final String REMINDER_PROJECTION[] = new String[]{CalendarContract.Reminders._ID,
            CalendarContract.Reminders.EVENT_ID,
            CalendarContract.Reminders.MINUTES,
            CalendarContract.Reminders.METHOD
    };
    /**
     * Only the recurrence columns are fetched; getCalendarEvents uses them solely to mark an
     * instance as repeating.
     */
    private static final String EVENT_PROJECTION[] = new String[]{CalendarContract.Events._ID,
            CalendarContract.Events.RDATE,
            CalendarContract.Events.RRULE
    };

    private final Context context;
    /**
     * Writes extras as JSON into the event description in getContentValues and parses them back
     * from descriptions starting with "{" on retrieval.
     */
    private final JsonSerializer parser;

    /**
     * Construct a definition for the given type of events. Currently, there are two possible values:
     *  calEvent     For CalendarEvent objects
     *  reminder    For ReminderEvent objects.
     */
    public ProviderEventDef(String type, Context context) {
        super(type, false);
        this.context = context;
        this.parser = new JsonSerializer();
    }

    @Override
    public Class<Event> getObjectClass() {
        return Event.class;
    }

    /**
     * Picks the object type from this definition's id: "calEvent" gives a CalendarEvent,
     * "reminder" a ReminderEvent, and any other id gives null.
     */
    @Override
    public Event createObject(long localId) throws Exception {
        return this.id.equals("calEvent") ? new CalendarEvent(localId, null, 0L, 0L, "") :
                this.id.equals("reminder") ? new ReminderEvent(localId, 0L, null) : null;
    }

    @Override
    public Long getObjectId(Object o) throws Exception {
        return ((Event)o).getId();
    }

    @Override
    public SubQuery<?>[] createSubQueries() {
        return null;
    }

    @Override
    public SubQuery<Event> createSubQuery() {
        return null;
    }

    @Override
    public void initiateQuery(SubQuery<?> sq, DataLayer dl) {

    }

    @Override
    public String getDatabaseName() {
        return null;
    }

    @Override
    public String getExternalName() {
        return null;
    }

    @Override
    public List<Event> createList() {
        return new ArrayList<Event>();
    }

    @Override
    public int referencedTypes() {
        return 0;
    }

    @Override
    public SortedSet<Long> getReferencedIds(List<Event> currentData, String refType) throws Exception {
        return null;
    }

    @Override
    public boolean isAggregate() {
        return false;
    }

    @Override
    public boolean newReferencedIds(List<Event> currentData, String referenceId, SortedSet<Long> referenced) throws Exception {
        return false;
    }

    @Override
    public LoggedEvent replaceObjects(List<Event> currentData, String refType, List<? extends DataItem<?>> newObjects)
            throws Exception {
        return null;
    }

    @Override
    public boolean syncBetweenSubscriptions() {
        return false;
    }

    @Override
    public String createTableSQL() {
        return null;
    }

    @Override
    public DatabaseChange createChangeSet(ObjectChange<Event> changeObjects) throws Exception {
        return null;
    }

    @Override
    public void addAggregateItem(DatabaseChange dc, Object o, long aggregateId) throws Exception {}

    @Override
    public RetrievalResult<Event> databaseQuery(SQLiteDatabase sqLiteDatabase, DataQuery<Event> dataQuery, long subscrId) {
        return null;
    }

    @Override
    public List<Event> databaseAggregateQuery(SQLiteDatabase sqLiteDatabase, long objectKey) throws Exception {
        return null;
    }

    @Override
    public ChangeResult databaseModify(SQLiteDatabase sqLiteDatabase, DatabaseChange dc) {
        return null;
    }

    @Override
    protected ChangeResult databaseDeleteAggregates(SQLiteDatabase sqLiteDatabase, long[] longs, String s) {
        return null;
    }

    @Override
    public void databaseDump(SQLiteDatabase db, Writer writer) throws Exception {}

    /**
     * Updates nothing for the "reminder" definition. Otherwise each item is cast to CalendarEvent,
     * and the updated count sums the rows the provider reports changed.
     */
    public ChangeResult externalPut(List<Event> data) {
        ChangeResult result = new ChangeResult(getId());
        if (!getId().equals("reminder")) {
            ContentResolver cr = context.getContentResolver();
            for (Event ve : data) {
                CalendarEvent ce = (CalendarEvent)ve;

                // If its an instance of a repeating event, not sure what must be done so skip for now
                if (!ce.isRepeating()) {
                    ContentValues values = getContentValues(ce);
                    // The update targets the Events row by event id, not the instance id. For a
                    // repeating event that row defines every instance in the series.
                    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, ce.getEventID());
                    int updated = cr.update(uri, values, null, null);
                    result.updated += updated;
                }
            }
        }
        return result;
    }

    @Override
    public RetrievalResult<Event> externalPut(String data) {
        return null;
    }

    @Override
    public String serializeData(List<Event> data) throws Exception {
        return null;
    }

    /**
     * Inserts each item as a new Events row. Unlike externalPut, it accepts any Event, because
     * getContentValues only adds calendar id, description and location for CalendarEvent items.
     */
    public ChangeResult externalPost(List<Event> data) {
        ChangeResult result = new ChangeResult(getId());
        ContentResolver cr = context.getContentResolver();
        for (Event ve : data) {

            // For a plain Event no CALENDAR_ID is set, so the row carries only times, title and
            // time zone.
            ContentValues values = getContentValues(ve);
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            // A provider that refuses the insert returns no address.
            if (uri == null) result.error = new LoggedError("Calendar provider refused insert");
            else Long.parseLong(uri.getLastPathSegment());
        }
        result.inserted = data.size();
        return result;
    }

    /**
     * Deletes by event id, so removing one instance of a repeating event removes the Events row
     * behind every instance of it.
     */
    public ChangeResult externalDelete(List<Event> data) {
        ChangeResult result = new ChangeResult(getId());
        for (Event ve : data) {
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, ((CalendarEvent)ve).getEventID());
            int deleted = context.getContentResolver().delete(uri, null, null);
            result.deleted += deleted;
        }
        return result;
    }

    /**
     * Builds the Events row shared by update and insert. Start, end and title come from every
     * Event. For CalendarEvent the calendar id, location and a description are added.
     */
    private ContentValues getContentValues(Event ve) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, ve.getTimeStart());
        values.put(CalendarContract.Events.DTEND, ve.getTimeStop());
        values.put(CalendarContract.Events.TITLE, ve.getName());
        if (ve instanceof CalendarEvent) {
            CalendarEvent ce = (CalendarEvent) ve;
            values.put(CalendarContract.Events.CALENDAR_ID, ce.getCalendarID());
            // When extras are present they replace the plain description, and getCalendarEvents
            // reads them back because the JSON text starts with "{". If serializing throws an
            // IOException, no DESCRIPTION is put at all.
            if (ce.getExtras() != null) {
                try {
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    parser.serialize((DataGroupNode) ce.getExtras(), bao);
                    String dumped = new String(bao.toByteArray());
                    values.put(CalendarContract.Events.DESCRIPTION, dumped);
                } catch (IOException ioe) {
                }
            } else {
                values.put(CalendarContract.Events.DESCRIPTION, ce.getDescription());
            }
            values.put(CalendarContract.Events.EVENT_LOCATION, ce.getLocation());
        }
        // The event is always tagged with the device's current default time zone, whatever zone
        // the caller had in mind.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        return values;
    }
    /**
     * Retrieves calendar event instances or reminders from the calendar provider, depending on the query's
     * data type, and flags missing calendar accounts or disabled sync as errors.
     */
    @Override
    public RetrievalResult<Event> externalGet(DataQuery<Event> query, AsyncTask<?,?,?> asyncTask) {
        // Runs the whole retrieval and status check under the manager's lock, so it cannot
        // interleave with other code synchronized on the same manager.
        synchronized (manager) {
            CalendarEventQuery ceq = (CalendarEventQuery) query;
            RetrievalResult<Event> result;
            if (ceq.getDataType().equals("calEvent")) {
                result = getCalendarEvents(ceq);
            } else {
                result = getReminders(ceq);
            }

			/**
			 * Check status
			 */
            ProviderState provState = ((ProviderDataLayer)manager).getProviderState();
            // An empty result is replaced by error -3 only when no calendar account exists at all.
            // If accounts exist, the data is kept, and error -2 is attached as a transaction error
            // when no account syncs. For example, 5 events with 2 accounts of which 0 sync returns
            // the 5 events plus the -2 error.
            if ((result.data == null || result.data.size() == 0) && provState.totalAccounts == 0) {
                LoggedError le = new LoggedError(null, -3, "No calendar accounts found");
                result = new RetrievalResult<Event>(null, le);
            } else if (provState.syncingAccounts == 0) {
                result.transactionError = new LoggedError(null, -2, "Sync is off for all calendar accounts");
            }
            return result;
        }
    }

    private RetrievalResult<Event> getCalendarEvents(CalendarEventQuery ceq)
    {
        ContentResolver cr = context.getContentResolver();

        // The Instances URI takes begin and end in epoch milliseconds as two path segments, and
        // the provider returns the instances that fall within that range, with repeating events
        // expanded.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, ceq.getTimeFrom());
        ContentUris.appendId(builder, ceq.getTimeTo());
        String sortOrder = CalendarContract.Instances.BEGIN + " ASC";
        Cursor cur = cr.query(builder.build(), INSTANCE_PROJECTION, null, null, sortOrder);

        RetrievalResult<Event> result = new RetrievalResult<Event>();
        result.taskLog = new LoggedEvent("Retrieve event instances from calendar provider");
        // totalSize counts instances returned by the provider, before any are filtered, and no
        // filtering follows.
        result.totalSize = cur.getCount();
        result.data = new ArrayList<Event>(cur.getCount());
        while (cur.moveToNext()) {
            // The CalendarEvent id is the instance row id, while its event id comes from column 8.
            // Keeping them apart lets updates and deletes reach the underlying Events row.
            CalendarEvent ce = new CalendarEvent(cur.getLong(0), cur.getString(4),
                    cur.getLong(2), cur.getLong(3),
                    cur.getString(7), cur.getLong(8));
            String desc = cur.getString(5);
            // A description starting with "{" is taken as serialized extras. If parsing fails,
            // the text is kept as the plain description.
            if (desc != null && desc.startsWith("{")) {
                InputStream is = new ByteArrayInputStream(desc.getBytes());
                try {
                    DataSerializer.ParseResult parseResult = parser.deSerialize(is, null);
                    ce.setExtras(parseResult.data);
                    // A parse that returns no data keeps the raw text as description, so the text
                    // is not lost. An IOException leaves neither extras nor description set.
                    if (parseResult.data == null) ce.setDescription(desc);
                }
                catch (IOException ioe) {
                    // Ignore this in case the user has non-JSON descriptions already in use
                }
            }
            else {
                ce.setDescription(desc);
            }
            ce.setLocation(cur.getString(9));
            result.data.add(ce);
        }
        cur.close();
        /**
         * Lookup events merely to see if they are repeating
         */
        for (Event instance : result.data) {
            CalendarEvent ce = (CalendarEvent) instance;
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, ce.getEventID());
            // One extra provider query per instance. Several instances of the same event each
            // repeat the same lookup.
            cur = cr.query(uri, EVENT_PROJECTION, null, null, null);
            if (cur != null) {
                // An event id always comes from an existing instance, so the first row is expected
                // to be present.
                cur.moveToFirst();
                String rdate = cur.getString(1);
                String rrule = cur.getString(2);

                // Either an RDATE or an RRULE value counts as repeating. The flag makes
                // externalPut skip the instance.
                if ((rdate != null && rdate.length() > 0) ||
                        (rrule != null && rrule.length() > 0)) {
                    ce.setRepeating(true);
                }
				cur.close();
            }
        }
        result.resultLog = new LoggedEvent("Retrieved " + result.totalSize +
                 " event instances from calendar provider");
        return result;
    }

    private RetrievalResult<Event> getReminders(CalendarEventQuery ceq)
    {
        ContentResolver cr = context.getContentResolver();

        // Same instance range query as getCalendarEvents but unsorted. The reminders are therefore
        // produced in provider order, not by time.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, ceq.getTimeFrom());
        ContentUris.appendId(builder, ceq.getTimeTo());
        Cursor cur = cr.query(builder.build(), INSTANCE_PROJECTION, null, null, null);

        RetrievalResult<Event> result = new RetrievalResult<Event>();
        result.taskLog = new LoggedEvent("Retrieve reminders from calendar provider");
        result.data = new ArrayList<Event>();
        // One placeholder, refilled with each instance's event id so a single argument array
        // serves every reminder query.
        final String EVENT_SELECTION = CalendarContract.Reminders.EVENT_ID + " = ?";
        String selectArgs[] = new String[1];
        while (cur.moveToNext()) {
            selectArgs[0] = cur.getString(1);
            Cursor cur2 = cr.query(CalendarContract.Reminders.CONTENT_URI, REMINDER_PROJECTION,
                    EVENT_SELECTION, selectArgs, null);
            // Instances without any reminder rows produce nothing and are not built into
            // CalendarEvent objects.
            if (cur2.getCount() > 0) {
                CalendarEvent ce = new CalendarEvent(cur.getLong(0), cur.getString(4),
                        cur.getLong(2), cur.getLong(3),
                        cur.getString(7), cur.getLong(8));
                String desc = cur.getString(5);
                if (desc != null && desc.startsWith("{")) {
                    InputStream is = new ByteArrayInputStream(desc.getBytes());
                    try {
                        DataSerializer.ParseResult parseResult = parser.deSerialize(is, null);
                        ce.setExtras(parseResult.data);
                        if (parseResult.data == null) ce.setDescription(desc);
                    }
                    catch (IOException ioe) {
                        // Ignore this in case the user has non-JSON descriptions already in use
                    }
                }
                else {
                    ce.setDescription(desc);
                }
                ce.setLocation(cur.getString(9));
                /**
                 * Add as many reminders as the event prescribes
                 */
                while (cur2.moveToNext()) {
                    // Only methods other than e-mail and SMS yield ReminderEvent objects, for
                    // example alert or default reminders.
                    int method = cur2.getInt(3);
                    /**
                     * E-mail and SMS reminders are skipped
                     */
                    if (method != CalendarContract.Reminders.METHOD_EMAIL &&
                            method != CalendarContract.Reminders.METHOD_SMS)
                    {
                        // The reminder fires the given number of minutes before the instance
                        // start. For example, a start of 3,600,000 ms and MINUTES 15 gives
                        // 3,600,000 − 15 × 60,000 = 2,700,000 ms.
                        long time = ce.getTimeStart() -
                                ((long) cur2.getInt(2)) * DateUtils.MINUTE_IN_MILLIS;
                        // The reminder row id is used as the event id, so every instance of a
                        // repeating event yields reminders with the same ids.
                        ReminderEvent re = new ReminderEvent(cur2.getLong(0), time, ce);
                        result.data.add(re);
                    }
                }
            }
			cur2.close();
        }
        // Unlike getCalendarEvents, totalSize here counts reminders produced, while the log line
        // also reports the number of instances scanned.
        result.totalSize = result.data.size();
        result.resultLog = new LoggedEvent("Retrieved " + result.totalSize +
                " reminders from " + cur.getCount() + " event instances from calendar provider");
        cur.close();
        return result;
    }
}
