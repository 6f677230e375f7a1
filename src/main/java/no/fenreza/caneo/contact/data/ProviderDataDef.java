/*
 * Reads contacts from the Android Contacts provider when the data manager asks for an external
 * get; every database, serialization, subquery and reference method returns null or false, or does
 * nothing. externalGet ignores the query and task and delegates to getContacts. getContacts lists
 * all contacts, skips those without a phone number, and for each one queries its phone rows to
 * pick a single number by priority. The result carries the contacts, their count and two log
 * events.
 */
package no.fenreza.caneo.contact.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import no.fenreza.android.data.manager.DataDef;
import no.fenreza.android.data.manager.SubQuery;
import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.LoggedEvent;

public class ProviderDataDef extends DataDef<Contact>{

	private final Context context;
	
	public ProviderDataDef(String type, Context context) {
		super(type,false);
		this.context = context;
	}

	@Override
	public Class<Contact> getObjectClass() {
		return Contact.class;
	}

	@Override
	public int referencedTypes() {
		return 0;
	}

	@Override
	public Contact createObject(long id) throws Exception {
		Contact c = new Contact();
		c.setId(id);
		return c;
	}

	@Override
	public Long getObjectId(Object o) throws Exception {
		// Any object passed here must be a Contact, or the cast throws.
		return ((Contact)o).getId();
	}

	/**
	 * Column order matters: getContacts reads index 0 as id, 1 as has-phone, 2 as name and 3 as
	 * starred.
	 */
	private static final String[] CONTACT_PROJECTION = new String[] { Contacts._ID,Contacts.HAS_PHONE_NUMBER,Contacts.DISPLAY_NAME,Contacts.STARRED };
	/**
	 * Read by index: 0 is the number, 1 the super-primary flag, 2 the phone type.
	 */
	private static final String[] PHONE_PROJECTION = new String[] { Phone.NUMBER, Phone.IS_SUPER_PRIMARY, Phone.TYPE };

	@Override
	public List<Contact> createList() {
		return new ArrayList<Contact>();
	}

	@Override
	public boolean syncBetweenSubscriptions() {
		return false;
	}

	@Override
	public boolean isAggregate() {
		return false;
	}

	// For any database query or update
	@Override
	public String getDatabaseName() {
		return null;
	}

	// For any external queries
	@Override
	public String getExternalName() {
		return null;
	}

	@Override
	public String createTableSQL() {
		return null;
	}

	@Override
	public DatabaseChange createChangeSet(ObjectChange<Contact> changeObjects)
			throws Exception {
		return null;
	}

	@Override
	public void addAggregateItem(DatabaseChange dc, Object object, long parentId) throws Exception {
	}

	@Override
	public RetrievalResult<Contact> databaseQuery(SQLiteDatabase db, DataQuery<Contact> dq, long now) {
		return null;
	}

	@Override
	public List<Contact> databaseAggregateQuery(SQLiteDatabase db, long parentId) throws Exception {
		return null;
	}

	@Override
	public ChangeResult databaseModify(SQLiteDatabase db, DatabaseChange change) {
		return null;
	}

	@Override
	protected ChangeResult databaseDeleteAggregates(SQLiteDatabase db,
			long[] referencedIds, String referencedType) {
		return null;
	}

	@Override
	public void databaseDump(SQLiteDatabase db, Writer writer) throws Exception {
	}

	@Override
	public RetrievalResult<Contact> externalGet(DataQuery<Contact> dq,
			AsyncTask<?, ?, ?> task) {
		RetrievalResult<Contact> res = getContacts(dq);
		return res;
	}

	// Reads all contacts with a phone number, picking the best number per contact
	private RetrievalResult<Contact> getContacts(DataQuery<Contact> dq) {
		final ContentResolver contentResolver = context.getContentResolver(); 
		// No selection or sort order, so every contact row is read and filtering happens in the
		// loop.
		Cursor c = contentResolver.query(Contacts.CONTENT_URI, CONTACT_PROJECTION, null, null, null);
		
		RetrievalResult<Contact> rc = new RetrievalResult<Contact>();
		rc.taskLog = new LoggedEvent("Retrieve contacts from contact provider");
		rc.data = new ArrayList<Contact>();
		
		while (c.moveToNext()) {
			int hasPhone = c.getInt(1);
			if (hasPhone <= 0) continue;
			Contact contact = new Contact();
			contact.setId(c.getLong(0));
			contact.setName(c.getString(2));
			// A starred contact becomes a favorite.
			contact.setFavorite(c.getInt(3) > 0);

			// One extra provider query per contact, selecting its phone rows by the numeric
			// contact id.
			Cursor pc = contentResolver.query(Phone.CONTENT_URI, PHONE_PROJECTION, Phone.CONTACT_ID + " = " + contact.getId(), null, null);
			
			String number = null;
			int numberPri = 0;
			while (pc.moveToNext()) {
				int type = pc.getInt(2);
				// Priority: super-primary 9, mobile 5, home 4, anything else 1. The strict
				// comparison keeps the first of equal rank, so home then mobile gives mobile,
				// while two mobiles give the first. numberPri starts at 0, so any row beats none;
				// with no rows the phone stays null but the contact is still added.
				int typePri = pc.getInt(1) > 0 ? 9 : type == Phone.TYPE_MOBILE ? 5 : type == Phone.TYPE_HOME ? 4 : 1;
				if (typePri > numberPri) {
					number = pc.getString(0);
					numberPri = typePri;
				}
			}
			// Each phone cursor is closed inside the loop, so cursors do not pile up across many
			// contacts.
			pc.close();
			
			contact.setPhone(number);
			rc.data.add(contact);
		}
		c.close();

		// Counts only the contacts that have a phone number, since the others were skipped.
		rc.totalSize = rc.data.size();
		rc.resultLog = new LoggedEvent("Retrieved "+rc.totalSize+" contacts from contact provider");
		
		return rc;
	}

	@Override
	public RetrievalResult<Contact> externalPut(String internalRepresentation) {
		return null;
	}

	@Override
	public String serializeData(List<Contact> dataObjects) throws Exception {
		return null;
	}

	@Override
	public SubQuery<?>[] createSubQueries() {
		return null;
	}

	@Override
	public SubQuery<Contact> createSubQuery() {
		return null;
	}

	@Override
	public void initiateQuery(SubQuery<?> query, DataLayer layer) {
	}

	@Override
	public SortedSet<Long> getReferencedIds(List<Contact> dataObjects, String referencedType) throws Exception {
		return null;
	}

	@Override
	public boolean newReferencedIds(List<Contact> dataObjects,	String referencedType, SortedSet<Long> knownIds) throws Exception {
		return false;
	}

	@Override
	public LoggedEvent replaceObjects(List<Contact> aggregatedObjects, String referencedType, List<? extends DataItem<?>> wrappedObjects) throws Exception {
		return null;
	}

}
