/*
 * Runs the contact module for a user session. onLogin picks a demo or a provider data layer and
 * subscribes a ContactQuery with this controller as callbacks, so results arrive in onData, which
 * sorts them and pushes them to whichever views are shown. The main contact is a phone number read
 * from persisted "contact" settings in onStart or onDataValueUpdate, and mainContactImpl matches
 * it against the loaded list. onViewShown and onViewRemoved keep the view references current, so
 * updates reach only live views. initiateCall dials a contact's number.
 */
package no.fenreza.caneo.contact;

import android.content.Intent;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.data.manager.ForegroundSubscription;
import no.fenreza.android.modules.session.SessionConfig;
import no.fenreza.android.modules.session.SessionModule;
import no.fenreza.caneo.contact.data.Contact;
import no.fenreza.caneo.contact.data.ContactQuery;
import no.fenreza.caneo.contact.data.DemoDataLayer;
import no.fenreza.caneo.contact.data.ProviderDataLayer;
import no.fenreza.caneo.contact.views.ContactListView;
import no.fenreza.caneo.contact.views.SingleContactView;
import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.DataSubscription;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dl.LoggedEvent;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;

public class ContactController extends ModuleController implements SessionModule, DataSubscription.SubscriptionCallbacks<Contact> {

	boolean isDemo = false;	// New data layer for each session, so this can be set at login phase
	
	DataLayer dataLayer;
	ContactQuery query;
	protected List<Contact> contacts;
	/**
	 * Phone number of the contact to show in the main view; null or "" means none is shown.
	 */
	private String mainContact = null;

	protected ContactListView listView = null;
	protected SingleContactView contactView = null;
	
	public ContactController(FenrezaApp ctx, ModuleDef definition) {
		super(ctx, definition);
	}

	@Override
	public void onStart() {
		// Applies the first stored "contact" node as if it had just been updated, so the main
		// contact and press timeout are set before any live update arrives.
		List<DataNode> coll = getApp().getPersistentProperties().getNodes("contact");
		if (coll.size() > 0)
			onDataValueUpdate(null, coll.get(0));
	}
	
	@Override
	public void onExit() {

	}

	@Override
	public void onDataValueUpdate(DataHandle data, DataNode updated) {
		// Defaults to "", which mainContactImpl treats as no main contact, so the view is given a
		// null contact.
		mainContact = updated.getString("mainconstr",""); 
		mainContactImpl();
		
		if (contactView != null) {
			contactView.setPressTimeout(updated.getInt("bdelayms",1000));
		}
	}

	// Shows the first contact whose phone number matches the configured main contact
	private void mainContactImpl() {
		// Runs only once both the view and the contacts exist; onData and onViewShown call it
		// again, so whichever arrives last fills the view.
		if (contactView != null && contacts != null) {
			Contact main = null;
			if (mainContact != null && !mainContact.equals("")) {
				// Exact string match in sorted order, first hit wins; "12345" would not match a
				// stored "+4712345".
				for (Contact c : contacts) if (c.getPhone()!=null && c.getPhone().equals(mainContact)) { main = c; break; }
			}
			contactView.setContact(main);
		}
	}
	
	@Override
	public void onLogin(SessionConfig cfg) {
		if (cfg.isDemo()) {
			log.info("Starting Contact module demo session");
			isDemo = true;
			dataLayer = new DemoDataLayer("ContactData", getApp());
		} else {
			log.info("Starting Contact module session");
			dataLayer = new ProviderDataLayer("ContactData", getApp());
		}
		
		query = new ContactQuery();
		ForegroundSubscription<Contact> subscr = new ForegroundSubscription<Contact>(query, this, 600000L);
		dataLayer.startSubscription(subscr);
	}

	@Override
	public void onLogout(boolean clearPersisted) {
		// Needs a prior onLogin, because dataLayer is only assigned there; the layer object is
		// kept and replaced at the next login.
		dataLayer.cancelAllSubscriptions();
		query = null;
		contacts = null;
		mainContact = null;
		isDemo = false;
	}

	@Override
	public void onData(DataQuery<? extends Contact> query, List<? extends Contact> data, LoggedEvent info) {
		// The delivered list is sorted in place by Contact's natural order, so the data layer's
		// own list is reordered too.
		contacts = (List<Contact>) data;
		Collections.sort(contacts);
		
		log.info("# contacts retrieved",null,contacts.size());
		mainContactImpl();
		
		if (listView != null) listView.setContacts(contacts);
	}

	@Override
	public void onError(DataQuery<? extends Contact> query, LoggedError error) {
		log.error(error.getMessage(),error.getException());		
	}

	@Override
	public void onStatusUpdate(DataQuery<? extends Contact> query, int newStatus) {
		// Not using this now		
	}

	@Override
	public void onViewShown(String viewId, ViewController view, String param) {
		if (viewId.equals("MainContactView")) {
			contactView = (SingleContactView) view;
			mainContactImpl();
			DataHandle dm = getApp().getPersistentProperties();
			// Reads the same "bdelayms" value through its path, defaulting to 1000 ms as in
			// onDataValueUpdate.
			contactView.setPressTimeout(dm.getInt("contact/bdelayms", 1000));
		} else if (viewId.equals("ContactsView")) {
			listView = (ContactListView) view;
			// A list view shown before data arrives stays empty until onData fills it.
			if (contacts != null) listView.setContacts(contacts);
		}
	
	}

	@Override
	public void onViewRemoved(String viewId, boolean gone) {
		if (viewId.equals("MainContactView")) {
			// Dropping the reference stops onData and settings updates from touching a removed
			// view.
			contactView = null;
		} else if (viewId.equals("ContactsView")) {
			listView = null;
		} 
	}

	public void initiateCall(Contact c) {
		if (c.getPhone()==null || c.getPhone().equals("")) { 
			log.error("Can't initiate call - contact lacks phone#");
			return;
		}
		
		log.info("Initiating phonecall to contact $",c.getName(),0);
		
		// ACTION_CALL places the call directly rather than opening the dialer; NEW_TASK is
		// required when starting an activity from a context that is not an Activity.
		Intent i = new Intent(Intent.ACTION_CALL);
	    i.setData(Uri.parse("tel:"+c.getPhone()));
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    getApp().startActivity(i);
	}
}
