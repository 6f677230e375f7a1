/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: a few fixed contacts, answered for Contacts.CONTENT_URI and, per contact_id, for
 * Phone.CONTENT_URI with the projection the caller asks for. Read only.
 */
package stubcontacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

public class StandInContacts extends ContentProvider {
    /** id, name, starred, number, phone type; a contact without number has none. */
    static final Object[][] ROWS = {
        { 1L, "Eva Lund", 1, "+44 20 7946 0101", Phone.TYPE_MOBILE },
        { 2L, "Ola Dahl", 0, "+44 20 7946 0102", Phone.TYPE_HOME },
        { 3L, "No Number", 0, null, 0 },
    };

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(projection);
        boolean phones = uri.toString().startsWith(Phone.CONTENT_URI.toString());
        for (Object[] r : ROWS) {
            if (phones && (r[3] == null || !selection.matches(".*=\\s*" + r[0] + "\\s*"))) continue;
            Object[] out = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) out[i] = value(projection[i], r);
            c.addRow(out);
        }
        return c;
    }

    static Object value(String col, Object[] r) {
        switch (col) {
        case Contacts._ID: return r[0];
        case Contacts.DISPLAY_NAME: return r[1];
        case Contacts.STARRED: return r[2];
        case Contacts.HAS_PHONE_NUMBER: return r[3] == null ? 0 : 1;
        case Phone.NUMBER: return r[3];
        case Phone.TYPE: return r[4];
        default: return 0;
        }
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
