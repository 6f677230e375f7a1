/*
 * Drives the app's login session against a tracking server as a state machine whose states are
 * chosen by numeric id: 1 waits at the login view, 3 (loggingIn, nested under establish, 2) runs
 * the account login, and 4 or 5 are the logged-in states. Login settings live in the persistent
 * "finditCtrl" data handle, which onStart loads and onExit clears. Account callbacks
 * (loginSuccess, loginFail, onLogout) and data-layer callbacks (onExternalStatus, onError) switch
 * states, set status flags and refresh the status view when one is shown.
 */
package no.fenreza.findit.android.system;

import java.net.MalformedURLException;
import java.net.URL;

import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.modules.session.LoginView;
import no.fenreza.android.modules.session.SessionController;
import no.fenreza.findit.android.datalayer.DomainObjectManager;
import no.fenreza.findit.android.datalayer.FinditAccount;
import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.dm.MetaItemNode;
import no.fenreza.lib.util.ServiceStatus;
import no.fenreza.lib.util.State;

public abstract class FinditSystem extends SessionController implements DataLayer.DataLayerListener {
	
	protected StatusView statusView;
	/**
	 * Persistent "finditCtrl" settings; null outside the span from onStart to onExit.
	 */
	protected DataHandle conf;
	protected FinditAccount faccount;
	/**
	 * Last external status and transaction, kept so that a status view shown later can be filled
	 * at once.
	 */
	protected int dataConStatus;
	protected int dataConTrans;

	/**
	 * Registers the configuration category and its items with their defaults: server url, user
	 * name, password, remember flag and customer id.
	 */
	public static void defineSettings(ModuleDef moduleDef) {
		
		// Accepts an empty string or a well-formed URL
		MetaItemNode.DataValidator val = new MetaItemNode.DataValidator() {
			@Override
			public boolean isValid(Object data) {
				
				// Non-String data stays invalid. A string is valid if it is empty or parsable by
				// java.net.URL, so "abc" fails because it has no protocol.
				boolean valid = false;
				if(data instanceof String) {
					if(((String)data).equals("")) {
						valid = true;
					}
					else {
						try {
							new URL((String)data);
							valid = true;
						} catch (MalformedURLException e) {
						}
					}
				}
				return valid;
			}
		};
		
		moduleDef.setConfCategory("finditCtrl");
		MetaItemNode min = new MetaItemNode("url", "https://tracker.example/web/");
		min.setValidator(val);
		moduleDef.addConfItem(min);
		moduleDef.addConfItem(new MetaItemNode("user", ""));
		moduleDef.addConfItem(new MetaItemNode("pass", ""));
		moduleDef.addConfItem(new MetaItemNode("remember", false));
		moduleDef.addConfItem(new MetaItemNode("customer", 0L));
	}
	
	public FinditSystem(FenrezaApp app, ModuleDef def) {
		super(app, def);
	}
	
	
	@Override
	protected int initialize() {
		// Picks the first state. It returns 3, which starts an automatic login, only when remember
		// is set and both the stored user and pass are non-empty; for example, remember=true,
		// user="u" and pass="" gives 1.
		boolean remLogin = conf.getBoolean("remember", false);
		int firstState = 1;
		usernameInput = conf.getString("user", "");
		if(remLogin) {
			String pass = conf.getString("pass", "");
			if(!usernameInput.equals("") && !pass.equals("")) {
				String url = conf.getString("url", "");
				faccount = new FinditAccount(url, usernameInput, pass);
				account = faccount;
				firstState = 3;
			}
		}
		return firstState;
	}
	
	
	@Override
	public void onStart() {
		// conf is fetched before the superclass start runs and cleared only after the superclass
		// exit, so code run from those calls can read it.
		conf = getApp().getPersistentProperties().getDataHandle("finditCtrl");
		super.onStart();
	}
	
	@Override
	public void onExit() {
		super.onExit();
		faccount = null;
		conf = null;
	}
	
	@Override
	public void onViewShown(String viewId, ViewController view, String paramStr) {
		
		if(viewId.equals("finditLoginView")) {
			LoginView loginView = (LoginView)view;
			boolean remLogin = conf.getBoolean("remember", false);
			// The demo login name is not offered back as a prefill.
			if(usernameInput.equals("demo"))
				usernameInput = "";
			loginView.setLoginData(usernameInput, "", remLogin);
		}
		else if(viewId.equals("finditStatusView")) {
			statusView = (StatusView)view;
			boolean multiple = false;
			// The customer selector is shown only when the account has more than one customer.
			if(faccount.getCustomerList() != null && faccount.getCustomerList().size() > 1) {
				multiple = true;
			}
			statusView.setAccount(account.getUsername(), faccount.getCustomerName(), multiple);
			statusView.setNetworkStatus(dataConStatus, dataConTrans);
		}
		else {
			super.onViewShown(viewId, view, paramStr);
		}
	}
	
	@Override
	public void onViewRemoved(String viewId, boolean finished) {
		if(viewId.equals("finditStatusView")) {
			// Dropping the reference makes later status and account callbacks skip view updates.
			statusView = null;
		}
		else {
			super.onViewRemoved(viewId, finished);
		}
	}
	
	
	public class FinditEstablish extends State {
		
		public FinditEstablish() {
			super(2, "establish");
		}
		
		@Override
		public void enter(State oldState) {
			// When a wait view is configured, input is locked and the wait view is shown for the
			// whole establish phase; exit undoes the lock.
			if(waitViewId != null) {
				getUI().setInterfaceLocked(true);		
				getUI().requestViewMain(waitViewId, "fullscreen", 1, null);
			}
		}
		
		@Override
		public void exit(State newState) {
			// Clears flag 16, which loggingIn sets on entry.
			removeStatusFlag((byte)16);
			if(waitViewId != null) {			
				getUI().setInterfaceLocked(false);
			}
		}
	}
	
	
	public class FinditLoggedIn extends LoggedIn {
		
		protected FinditLoggedIn() {
			super();
		}

		@Override
		public void enter(State oldState) {
			
			super.enter(oldState);
		}
		
		@Override
		public void exit(State newState) {
			// Leaving the logged-in state stops subscriptions and detaches the account; demo data
			// is also wiped so that it does not outlive the demo session.
			DomainObjectManager data = ((DomainObjectManager)getApp().getDataLayer("DomainObjectManager"));
			data.cancelAllSubscriptions();
			
			if(account.isDemo()) {
				data.clearDatabase();
			}
			data.setAccount(null);
			super.exit(newState);
		};
	};
	
	public class FinditLoggingIn extends State {
		
		public FinditLoggingIn(FinditEstablish parent) {
			super(3, "loggingIn", 0, parent);
		}
		
		@Override
		public void enter(State oldState) {
			setStatusFlag((byte) 1);
			removeStatusFlag((byte) 8);
			setStatusFlag((byte) 16);
			commitStatusFlags();

			// The account reports back through loginSuccess or loginFail on this controller.
			account.doLogin(FinditSystem.this);
		}
		
		@Override
		public void exit(State newState) {
			
			// Only a move to a higher id, that is a logged-in state, binds the data layer; falling
			// back to state 1 leaves the data layer untouched.
			if(newState != null && newState.getId() > getId()) {
				//Newer state
				DomainObjectManager data = ((DomainObjectManager)getApp().getDataLayer("DomainObjectManager"));
				data.setDataLayerListener(FinditSystem.this);
				
				if(account.isDemo()) {
					//Demo
					data.clearDatabase();		
				}
				else if(account.getPassword() != null) {
					//Not demo
					String user = conf.getString("user", "");
					String pass = conf.getString("pass", "");
					// The stored user and pass are compared before they are overwritten below, so
					// a different login clears the previous user's cached data.
					if(!account.equals(user, pass)) {
						//Not same login
						data.clearDatabase();				
					}
				}
				
				data.setAccount(account);
				// Credentials are saved only when the account has a password.
				if(account.getPassword() != null) {
					conf.startTransaction(FinditSystem.this, null);
					conf.setValue("user", account.getUsername());
					conf.setValue("pass", account.getPassword());
					conf.commitTransaction();
				}
			}
		}
	};
	
	
	@Override
	public void onMessage(DataMessage mes) {
		// Message 1 logs off and message 2 dumps the database file; other ids are ignored.
		if(mes.getId() == 1) {
			logoff();
		}
		else if(mes.getId() == 2) {
			//Dump database file
			DomainObjectManager data = ((DomainObjectManager)getApp().getDataLayer("DomainObjectManager"));
			data.databaseFileDump();
		}
	}
	
		
	@Override
	public void doLogin(String user, String pass, boolean remember) {
		// Ignored unless in state 1. Only the remember flag is stored here; user and pass are
		// saved when loggingIn exits to a logged-in state.
		if(currentState.getId() == 1) {
			usernameInput = user;
			if(user.equals("demo")) {
				doLoginDemo();
			}
			else {
				String url = conf.getString("url", "");
				faccount = new FinditAccount(url, user, pass);
				account = faccount;
				conf.startTransaction(this, null);
				conf.setValue("remember", remember);
				conf.commitTransaction();
				setState(3);
			}
		}
	}
	
	@Override
	public void doLoginDemo() {
		if(currentState.getId() == 1) {
			DomainObjectManager data = (DomainObjectManager)getApp().getDataLayer("DomainObjectManager");
			faccount = new FinditAccount(data.getDemoFiles(), 0);
			account = faccount;

			setState(3);
		}
	}

	@Override
	public void cancelLogin() {
		// From any state other than 5, this returns to the login state.
		if(currentState.getId() != 5) {
			setState(1);
		}
	}
	
	@Override
	public void logoff() {
		// Clearing remember stops initialize from logging in automatically on the next start.
		conf.startTransaction(null, null);
		conf.setData("remember", false);
		conf.commitTransaction();
		setState(1);
	}
	
	@Override
	public void loginSuccess() {

		// If already in state 5, the account is rebound to the data layer and the status view is
		// refreshed. Otherwise the session moves to state 4 if that state is defined, else to
		// state 5.
		if(currentState.getId() == 5) {
			
			DomainObjectManager data = (DomainObjectManager)getApp().getDataLayer("DomainObjectManager");
			data.setAccount(account);
			if(statusView != null) {
				boolean multiple = false;
				if(faccount.getCustomerList() != null && faccount.getCustomerList().size() > 1) {
					multiple = true;
				}
				statusView.setAccount(faccount.getUsername(), faccount.getCustomerName(), multiple);
			}
		}
		else {
			if(hasState(4)) {
				setState(4);
			}
			else {
				setState(5);
			}
		}
	}
	
	
	@Override
	public void loginFail(int statusCode) {
		setState(1);
	}
	
	
	@Override
	public void onExternalStatus(int status, int transaction) {
		dataConStatus = status;
		dataConTrans = transaction;
		
		// A fully functional connection sets flags 4 and 8; other statuses leave the flags
		// unchanged here.
		if(status == ServiceStatus.STATUS_CAT_FULLY_FUNCTIONAL) {
			setStatusFlag((byte)4);
			setStatusFlag((byte)8);
			commitStatusFlags();
		}
		
		if(statusView != null) {
			statusView.setNetworkStatus(dataConStatus, dataConTrans);
		}
	}
	
	@Override
	public void onLogout() {
		setState(1);
	}
	
	@Override
	public void onAccountChange(long newAccountId) {
		if(statusView != null) {
			boolean multiple = false;
			if(faccount.getCustomerList() != null && faccount.getCustomerList().size() > 1) {
				multiple = true;
			}
			statusView.setAccount(faccount.getUsername(), faccount.getCustomerName(), multiple);
		}
	}


	@Override
	public void onError(LoggedError error) {
		removeStatusFlag((byte)4);
		// Codes -1 and -2 (ServerSource uses -2 for I/O failures) clear flag 8; any other code,
		// such as an HTTP status, sets it. Flag 4 is cleared in every case.
		if(error.getCode() != -2 && error.getCode() != -1) {
			setStatusFlag((byte)8);
		}
		else {
			removeStatusFlag((byte)8);
		}
		commitStatusFlags();
	}

}
