/*
 * Serves contacts without touching the device's address book. The constructor builds the whole
 * list from paired string-array resources. Each startSubscription hands that list back through an
 * AsyncTask, which calls the subscription's onData on the main thread. Cancel, insert, update,
 * delete and clear calls do nothing, so the list never changes after construction.
 */
package no.fenreza.caneo.contact.data;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import no.fenreza.android.util.FileUtils;
import no.fenreza.caneo.R;
import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.DataSubscription;

public class DemoDataLayer implements DataLayer {

	String id;
	List<Contact> contacts;
	
	public DemoDataLayer(String id, Context context) {
		this.id = id;
		contacts = new ArrayList<Contact>();
		FileUtils fm = new FileUtils(context,"contacts");
		String[] fileNames = new String[] {null,null,null,null};
		// Copy demo contacts to demo files directory
		for (int i=0; i < fileNames.length; i++) {
			if (fileNames[i] != null && !fm.fileExists(fileNames[i])) {
				try {
					fm.copyFromAsset(context, "contacts/"+fileNames[i], fileNames[i]);
				} catch (IOException e) {
				}
			}
		}
		
		// Names and numbers are paired by index, so the numbers array needs at least as many
		// entries as names; with five names, ids run 1 to 5 and ids 1 and 2 are favorites.
		String[] names = context.getResources().getStringArray(R.array.ccon_phone_names);
		String[] nums = context.getResources().getStringArray(R.array.ccon_phone_numbers);
		for (int i=0; i < names.length; i++) {
			Contact con = new Contact();
			con.setId(i+1);
			con.setName(names[i]);
			con.setPhone(nums[i]);
			con.setFavorite(i < 2);
			contacts.add(con);
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setDataLayerListener(DataLayerListener listener) {

	}
	
	@Override
	public <T extends DataItem<T>> void startSubscription(DataSubscription<T> subscrbGeneric) {
		// Assumes the subscription is for Contact and its query is a ContactQuery; anything else
		// fails with ClassCastException at these casts.
		@SuppressWarnings("unchecked")
		DataSubscription<Contact> subscrb = (DataSubscription<Contact>) subscrbGeneric;
		// Return data asynchronously
		ReturnDataTask task = new ReturnDataTask((ContactQuery) subscrb.getQuery(),subscrb.getCallbacks());
		// The argument passed to execute is ignored; the task uses the query given to its
		// constructor.
		task.execute((ContactQuery) subscrb.getQuery());
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void cancelSubscription(DataQuery<?> query) {
	}

	@Override
	public void cancelAllSubscriptions() {
	}

	@Override
	public <T extends DataItem<T>> void insertData(String type, List<T> wrappedObjects, DataQuery<T> subscr) {
	}

	@Override
	public <T extends DataItem<T>> void updateData(String type, List<T> wrappedObjects, DataQuery<T> subscr) {
	}

	@Override
	public <T extends DataItem<T>> void deleteData(String type, List<T> wrappedObjects, DataQuery<T> subscr) {
	}

	private class ReturnDataTask extends AsyncTask<ContactQuery,Void,List<Contact>> {

		ContactQuery query;
		DataSubscription.SubscriptionCallbacks<Contact> callback;
		
		ReturnDataTask(ContactQuery query, DataSubscription.SubscriptionCallbacks<Contact> callback) {
			this.query = query;
			this.callback = callback;
		}
		
		/**
		 * Hands out this layer's own list object, so a receiver that sorts it reorders the demo
		 * list as well.
		 */
		@Override
		protected List<Contact> doInBackground(ContactQuery... queries) {
			// Just return data directly
			return contacts;
		}

		@Override
		protected void onPostExecute(List<Contact> result) {
			// Runs on the main thread after doInBackground and passes null as the logged event.
			callback.onData(query, result, null);
		}
	}

	@Override
	public void clearDatabase() {
	}


}
