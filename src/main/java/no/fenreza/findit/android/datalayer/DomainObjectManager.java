package no.fenreza.findit.android.datalayer;

import android.content.Context;

import no.fenreza.android.data.manager.DataManager;
import no.fenreza.android.data.manager.ExternalSource;
import no.fenreza.android.modules.session.SessionAccount;
import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.util.ServiceStatus;

/**
 * A manager for finding, creating and storing domain item. The manager will get data from 
 * a server or from assets folder (for demo accounts)
 */
public class DomainObjectManager extends DataManager {
	private Context context;
	private FinditAccount account = null;
	private SessionAccount.LoginCallback accountTask = null;
	private long oldCustomer;
	
	private FileSourceConfig fileConfig = null;
	
	public DomainObjectManager (String dataType, int version, Context context) {
		super(dataType, version);
		this.context = context;
	}
	
	/**
	 * This method will be called when the account information is updated. Even if
	 * the account is a new instance, it should be considered the most recent
	 */
	@Override
	protected void onAccountUpdate(DataLayer.Account acc) {
		if (acc == null)
			account = null;
		else {
			account = (FinditAccount) acc;
			// broadcast to sub items that account data are refreshed
			refreshAllSubscriptions();
		}
	}
	/**
	 * Called when a subscriber task ends. Detects logout or account change and
	 * updates the external status according to the outcome of the task
	 */
	@Override
	protected boolean onSubscriberTaskEnd(long customerId, LoggedError error) {
		// Client errors (4xx) mean the request was refused, so first check whether the account
		// itself has gone away or changed.
		if ( error != null && error.getCode() >= 400 && error.getCode() < 500) {
			if (customerId == 0 || customerId == -2) {
				// means logout
				log.warn("$ detected account logout", getId(), 0);
				onAccountLogout(dlAccount);
				// Returns false once a logout or account change has been started; true means only
				// the status was updated.
				return false;
			}
			// Unlike the branch below, a 4xx with any differing customer id counts as a change,
			// since 0 and -2 were handled above.
			if (dlAccount != null && customerId != dlAccount.getAccountId()  ) {
				log.warn("$ detected change in account", getId(), 0);
				onAccountChange( dlAccount, customerId);
				return false;
			}
			updateExtStatus(ServiceStatus.STATUS_CAT_PARTIALLY_FUNCTIONAL, -1);
		}
		else {
			// Customer id 0 is skipped here because a logout is only inferred from a 4xx error.
			if (customerId != 0 && dlAccount != null && customerId != dlAccount.getAccountId()  ) {
				log.warn("$ detected change in account", getId(), 0);
				onAccountChange( dlAccount, customerId);
				return false;
			}
			if (error != null) {
				// Code -3 marks the service as in error; any other non-4xx error only degrades it.
				if (error.getCode() == -3) updateExtStatus(ServiceStatus.STATUS_CAT_ERROR, -1);
				else updateExtStatus(ServiceStatus.STATUS_CAT_PARTIALLY_FUNCTIONAL, -1);
			}
			else
				updateExtStatus(ServiceStatus.STATUS_CAT_FULLY_FUNCTIONAL, -1);
		}
		return true;
	}
	/**
	 * If the account is no longer valid, automatically log in to generate
	 * a new and valid account. If the login fails, no more then this will be
	 * started.
	 */
	@Override
	protected void onAccountLogout(DataLayer.Account oldAccount) {
		// Only one login or refresh runs at a time; each callback clears accountTask when it
		// finishes.
		if (accountTask == null) {
			// Remembered so Login.loginSuccess can tell whether logging back in produced a
			// different customer.
			oldCustomer = account.getCustomerId();
			account.cancel();
			accountTask = new Login();
			account.doLogin(accountTask);
		}
	}
	/**
	 * Refresh account data - but do not log out
	 */
	@Override
	protected void onAccountChange(DataLayer.Account oldAccount, long newCustomer) {
		
		if (accountTask == null) {
			updateExtStatus(ServiceStatus.STATUS_CAT_PARTIALLY_FUNCTIONAL, 1);
			accountTask = new RefreshAccount();
			account.refreshAccountData(accountTask);
		}
		
	}

	/**
	 * Set demo files if this is to be a demo account
	 * @param demos The demo files to set as data for items of matching data type
	 */
	public void setDemoFiles(FileSourceConfig demos) {
		fileConfig = demos;
	}
	public FileSourceConfig getDemoFiles() {
		return fileConfig;
	}
	
	// ===================== RETRIEVAL ===================
	/**
	 * Get a data source for the service
	 * @param itemId The id of the item. A demo source will then need to know to which 
	 * stream to read from
	 * @param getMore If true, the demo file for this item is marked as done
	 * @return The source relevant for the moment, or null if none is available
	 */
	@Override
	protected synchronized ExternalSource getExternalSource(String itemId, boolean getMore) {
		ExternalSource src=null;
		if (account != null) {
			// Demo accounts read asset files keyed by itemId. With getMore, the file is marked
			// done first, so getFileName returns null and FileSource reports that there are no
			// more files.
			if (account.isDemo() && fileConfig != null) {
				if (getMore) {
					fileConfig.setFileDone(itemId);
				}
				src = new FileSource(context, fileConfig.getFileName(itemId));
			}
			else {
				// Without a token and base URL no source is built, and null is returned.
				if ( account.getAccountToken() != null && account.baseUrl != null) { // can make the request to the server 
					src = new ServerSource( account.getApiUrl(), account.getAccountToken(), account.isPublic());
				}
			}
		}
		return src;
	}
	

	private class Login implements SessionAccount.LoginCallback {
		@Override
		public void loginSuccess() {
			log.info("$ logged back in", "DomainObjectManager", 0);
			updateExtStatus(ServiceStatus.STATUS_CAT_FULLY_FUNCTIONAL, -1);
			// Must be cleared before onAccountChange, or its accountTask guard would skip the
			// refresh.
			accountTask = null;
			if (account.getCustomerId() != oldCustomer) 
				onAccountChange(account, account.getCustomerId());
		}
		@Override
		public void loginFail(int errCode)  {
			setAccount(null);
			cancelAllSubscriptions();
			accountTask = null;
			if (listener != null)
				listener.onLogout();
		}
	}
	
	private class RefreshAccount implements SessionAccount.LoginCallback {
		@Override
		public void loginSuccess()
		{
			log.info("Refreshed account data - reset subscriptions");
			updateExtStatus(ServiceStatus.STATUS_CAT_FULLY_FUNCTIONAL, -1);
			// Cleared first so a later logout or change can start a new task.
			accountTask = null;
			refreshSyncTimestamps();
			refreshAllSubscriptions();
			if (listener != null)
				listener.onAccountChange(account.getCustomerId());
		}
		@Override
		public void loginFail(int errCode) {
			log.error("Failed to refresh account data - log out");
			setAccount(null);
			cancelAllSubscriptions();
			accountTask = null;
			if (listener != null)
				listener.onLogout();
		}
	}
}
