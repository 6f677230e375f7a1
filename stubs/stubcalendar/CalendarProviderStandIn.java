/*
 * Stand-in for the device's calendar provider (authority com.android.calendar, CalendarContract),
 * written from its callers (ProviderState, ProviderEventDef). In-memory SQLite, one calendar of the
 * account ACCOUNT_NAME/ACCOUNT_TYPE. URIs: calendars (query), events (insert), events/<id> (query,
 * update, delete), reminders (query, insert), instances/when/<begin>/<end> (query; one instance per
 * event, instance id = event id, no recurrence expansion).
 */
package stubcalendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarProviderStandIn extends ContentProvider {
	public static final String ACCOUNT_NAME = "device", ACCOUNT_TYPE = "stubcalendar";
	private static final int CALENDARS = 1, EVENTS = 2, EVENT = 3, REMINDERS = 4, INSTANCES = 5;
	private final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		String a = CalendarContract.AUTHORITY;
		uris.addURI(a, "calendars", CALENDARS);
		uris.addURI(a, "events", EVENTS);
		uris.addURI(a, "events/#", EVENT);
		uris.addURI(a, "reminders", REMINDERS);
		uris.addURI(a, "instances/when/#/#", INSTANCES);
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, calendar_displayName TEXT, ownerAccount TEXT)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, eventTimezone TEXT, rdate TEXT, rrule TEXT)");
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
		db.execSQL("CREATE VIEW instances AS SELECT _id, _id AS event_id, dtstart AS begin, dtend AS end, title, description, allDay, calendar_id, eventLocation FROM events");
		db.execSQL("INSERT INTO calendars VALUES (1, ?, ?, 'Calendar', ?)", new Object[] { ACCOUNT_NAME, ACCOUNT_TYPE, ACCOUNT_NAME });
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		switch (uris.match(uri)) {
		case CALENDARS: return db.query("calendars", projection, selection, args, null, null, sortOrder);
		case REMINDERS: return db.query("reminders", projection, selection, args, null, null, sortOrder);
		case EVENT: return db.query("events", projection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
		case INSTANCES: {
			String begin = uri.getPathSegments().get(2), end = uri.getPathSegments().get(3);
			return db.query("instances", projection, "begin <= ? AND end >= ?", new String[] { end, begin }, null, null, sortOrder);
		}
		default: throw new IllegalArgumentException("not served: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (uris.match(uri)) {
		case EVENTS: return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, db.insert("events", null, values));
		case REMINDERS: return ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, db.insert("reminders", null, values));
		default: throw new IllegalArgumentException("not served: " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		if (uris.match(uri) != EVENT) throw new IllegalArgumentException("not served: " + uri);
		return db.update("events", values, "_id = ?", new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		if (uris.match(uri) != EVENT) throw new IllegalArgumentException("not served: " + uri);
		return db.delete("events", "_id = ?", new String[] { uri.getLastPathSegment() });
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
