/*
 * Shows contacts as a tappable list, favorites first, then a separator row, then the rest, or
 * shows a placeholder view when there are none. setContacts orders the contacts and hands them to
 * the inner adapter, which inflates a separator or item row per position and tags each item row
 * with its contact's id. A click maps that id back to a contact and passes it through
 * onContactSelected to the controller's initiateCall.
 */
package no.fenreza.caneo.contact.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.caneo.R;
import no.fenreza.caneo.contact.ContactController;
import no.fenreza.caneo.contact.data.Contact;

public class ContactListView extends ViewController {
	public ContactListView(ModuleController mc,
			String id) {
		super(mc, id);
	}
	
	@Override
	public void onShown(View viewObj, String paramString) {

	}

	@Override
	public void onHidden() {

	}

	/**
	 * Two passes keep the input order within each group: A (favorite), B, C (favorite) becomes A,
	 * C, separator, B. With no favorites the separator still comes first.
	 */
	public void setContacts(List<Contact> conlist) {
		View nolist = findViewById(R.id.nolist);
		ListView list = (ListView)findViewById(R.id.list);
		
		if (conlist == null || conlist.size() == 0) {
			nolist.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			return;
		}
		nolist.setVisibility(View.GONE);
		list.setVisibility(View.VISIBLE);
		
		// Sized for every contact plus the one separator entry.
		List<Contact> twoPartList = new ArrayList<Contact>(conlist.size() + 1);
		Iterator<Contact> iter = conlist.iterator();
		
		// Add favorites on top
		while (iter.hasNext()) {
			Contact con = iter.next();
			if (con.isFavorite())
				twoPartList.add(con);
		}
		
		// Insert synthetic contact to fool the list adapter to place separator
		Contact con = new Contact();
		con.setName(ContactListAdapter.SEP);
		twoPartList.add(con);
		
		// Add the non-favorites
		iter = conlist.iterator();
		while (iter.hasNext()) {
			con = iter.next();
			if (!con.isFavorite())
				twoPartList.add(con);
		}
		
		// A fresh adapter on each call replaces whatever list was shown before.
		list.setAdapter(new ContactListAdapter(getLayout().getContext(), twoPartList));
	}

	protected void onContactSelected(Contact con) {
		ContactController ctrl =
			(ContactController)getController();
		ctrl.initiateCall(con);
	}
	
	private class ContactListAdapter extends BaseAdapter implements View.OnClickListener {
		private Context context;
		private List<Contact> contacts;
		/**
		 * Name that marks the synthetic separator entry; getItemViewType and getView compare
		 * against it.
		 */
		public static final String SEP = "_fav_separator_";
		
		public ContactListAdapter(Context c, List<Contact> list) {
			context  = c;
			contacts = list;
		}
		
		/** Two view types: contact items and the favorites separator */
		public int getViewTypeCount() {
			return 2;
		}

		public int getCount() {
			return contacts.size();
		}

		public Object getItem(int position) {
			return contacts.get(position);
		}

		public long getItemId(int position) {
			if (position < contacts.size())
				return contacts.get(position).getId();
			else
				return 0;
		}

		/**
		 * Linear search that returns the first contact with that id, or null; onClick needs it
		 * because a clicked view carries only the id.
		 */
		public Contact getContact(int id) {
			Iterator<Contact> iter = contacts.iterator();
			while (iter.hasNext()) {
				Contact c = iter.next();
				if (c.getId() == id)
					return c;
			}
			return null;
		}
		
		/**
		 * Lets the ListView pass getView only recycled views of the same type, so a reused
		 * convertView has the matching layout.
		 */
		public int getItemViewType(int i) {
			if (i < contacts.size()) {
				Contact con = contacts.get(i);
				if (con.getName().equals(SEP))
					return 1;
			}
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			Contact contact = contacts.get(position);
			boolean isSep = contact.getName().equals(SEP);
			
            if (convertView != null) {
                v = convertView;
            } else {
            	LayoutInflater inflater = 
            		(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (isSep) {
                	 v = inflater.inflate(R.layout.ccon_contactlist_sep, null);
                } else {
                	 v = inflater.inflate(R.layout.ccon_contactlist_item, null);
                }
            }
            
            // Separator rows get no text, id or click listener.
            if (!isSep) {
	            String txt = context.getString(R.string.ccon_phone_call, contact.getName());
	            TextView tv = (TextView)v.findViewById(R.id.item_text);
	            tv.setText(txt);
	            
	            // Narrowed to int to fit a view id; onClick reads it back for getContact.
	            v.setId((int)contact.getId());
	            v.setOnClickListener(this);
            }
            return v;
		}
		
		public void onClick(View v) {
			int id = v.getId();
			Contact con = getContact(id);
			if (con != null)
				onContactSelected(con);
		}
	}
}
