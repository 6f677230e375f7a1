package no.fenreza.android.modules.session;

import java.util.ArrayList;
import java.util.List;

import no.fenreza.android.app.ModuleControllerSM;
import no.fenreza.android.app.ModuleDef;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.lib.util.State;

/**
 * Session module for user authentication.
 * <p>
 * Example definition: <br>
 * <code>&lt;module id="session01" class="no.fenreza.android.modules
	.session.SessionController" enabled="1" onStart="0"/&gt;</code><br>
 * <p>
 * Example data update: <br>
 * <code>&lt;update moduleId="session01"&gt;<br>
    &lt;config id="loginView"&gt;LoginView&lt;/config&gt;<br>
    &lt;config id="waitView"&gt;WaitView&lt;/config&gt;<br>
 * &lt;/update&gt;</code>
 */
public abstract class SessionController extends ModuleControllerSM implements
		SessionAccount.LoginCallback {
	
	/** View shown when username, password and keep-logged-in selector is
	 * presented in the form of a sign-in page.*/
	protected String loginViewId = null;
	/** View presented during login progress. */
	protected String waitViewId = null;

	protected WaitView waitView;

	/** Reference to an account object. */
	protected SessionAccount account;

	/** List of registered modules to be notified about session events. */
	protected List<SessionModule> sessionModules;

	/** Optional username display for use in login screen. */
	protected String usernameInput;

	/**
	 * Primary constructor.
	 */
	public SessionController(FenrezaApp parent, ModuleDef moduleDef) {
		super(parent, moduleDef, 10);
		// States must be defined here, before onStart calls setState.
		defineStates();
	}

	protected void defineStates() {
		defineState(new Off());
		defineState(new LoggingIn());
		defineState(new LoggedIn());
	}

	/**
	 * Specify initial state.
	 */
	protected int initialize() {
		// Returns Off.ID, so the module starts on the login page.
		return 1;
	}

	/**
	 * Get supported view message for use with wait view.
	 */
	protected int statusMessage() {
		return 0;
	}

	/**
	 * Tell the session module which views to show for different occasions.
	 */
	public void defineViews(String login, String wait) {
		loginViewId = login;
		waitViewId = wait;
	}

	public void onStart() {
		// Session modules are collected before the first state is entered, because entering
		// LoggedIn iterates over this list.
		sessionModules = new ArrayList<SessionModule>();
		createModules(sessionModules);
		setState(initialize());
	}

	public void onExit() {
		// The state is left before the list is cleared, so an exit handler that notifies modules
		// still has them.
		setState(-1);
		sessionModules = null;
	}

	public void onViewShown(String viewId, ViewController view, String paramStr) {
		// loginViewId and waitViewId may be null. viewId is the receiver, so equals just gives
		// false for them.
		if(viewId.equals(loginViewId)) {
			LoginView loginView = (LoginView) view;
			boolean remLogin = false;
			// Every time the login view is shown, the password is cleared and remember-login is
			// reset. Only the username is prefilled.
			loginView.setLoginData(usernameInput, "", remLogin);
		} else if(viewId.equals(waitViewId)) {
			// Kept so the status message can be set. It is cleared again in onViewRemoved.
			waitView = (WaitView) view;
			waitView.setStatusMessage(statusMessage());
		}
	}

	public void onViewRemoved(String viewId, boolean paramFin) {
		if(viewId.equals(waitViewId)) {
			waitView = null;
		}
	}

	/**
	 * Perform login based on username and password.
	 * <p>
	 * This method is to be called by initiating control view prompting for
	 * login credentials.
	 */
	public void doLogin(String username, String password, boolean remLogin) {
	}

	/**
	 * Login for dummy demo session if available.
	 */
	public void doLoginDemo() {
	}
	
	public void cancelLogin() {
		// Only an attempt in progress is cancelled. An active session needs logoff.
		if(currentState.getId() != LoggedIn.ID) {
			setState(Off.ID);
		}
	}
	
	public void logoff() {
		setState(Off.ID);
	}

	/*************************************************************************
	 * Login callback
	 *************************************************************************/

	/**
	 * Set logged-in state and notify other modules.
	 */
	public void loginSuccess() {
		setState(LoggedIn.ID);
	}

	/**
	 * Set logged-off state and notify other modules.
	 */
	public void loginFail(int statusCode) {
		setState(Off.ID);
	}

	/*************************************************************************
	 * Login - registration of additional modules
	 *************************************************************************/

	/**
	 * Implemented by subclass. Initialize all modules to be notified about
	 * session events.
	 * This method should add module implementations of the Session Module
	 * interface to the collection to be supplied.
	 * 
	 * @param temp
	 *            Collection to be populated.
	 */
	protected abstract void createModules(List<SessionModule> temp);

	/*************************************************************************
	 * LoginState and helper classes
	 *************************************************************************/

	/**
	 * Action at entering this "off" state is to be ready for next attempt to
	 * reach "LoggedIn" state. Shows the login page.
	 */
	public class Off extends State {
		/**
		 * State ids 1, 3 and 5 are passed to setState and compared in cancelLogin, so they must
		 * stay distinct.
		 */
		public static final int ID = 1;

		public Off() {
			super(ID, "off");
		}

		public void enter(State prevState) {
			// Shut down any old session gracefully
			if(account != null) {
				account.cancel();
				account = null;
			}
			setStatusFlag((byte) 1);
			setStatusFlag((byte) 8);
			commitStatusFlags();
			if(loginViewId != null) {
				getUI().requestViewMain(loginViewId, "fullscreen",
						1, null);
			}
		}
	}

	/**
	 * This state represents the actual login process. Both at startup and after
	 * off-state where log-off has been initiated.
	 */
	protected class LoggingIn extends State {
		public static final int ID = 3;

		public LoggingIn() {
			super(ID, "loggingIn");
		}

		public void enter(State prevState) {
			// Credentials submitted, get login state and request session.
			setStatusFlag((byte) 1);
			removeStatusFlag((byte) 8);
			setStatusFlag((byte) 16);
			commitStatusFlags();
			// account must be set before this state is entered. Its callback leads on to LoggedIn
			// or Off.
			account.doLogin(SessionController.this);

			// The interface stays locked for the whole attempt. exit unlocks it under the same
			// condition, so the two checks must match.
			if(waitViewId != null) {
				getUI().setInterfaceLocked(true);
				getUI().requestViewMain(waitViewId, "fullscreen", 1, null);
			}
		}

		public void exit(State newState) {
			removeStatusFlag((byte) 16);
			if(waitViewId != null) {
				getUI().setInterfaceLocked(false);
			}
		}
	}

	/**
	 * This state is active while app is in authenticated state. TODO: Make sure
	 * login callbacks are handled adequately.
	 */
	public class LoggedIn extends State {
		public static final int ID = 5;

		public LoggedIn() {
			super(ID, "loggedIn");
		}

		public void enter(State prevState) {
			setStatusFlag((byte) 2);
			setStatusFlag((byte) 4);
			setStatusFlag((byte) 8);
			commitStatusFlags();
			// Notify application of new login - tell them to update.
			for(SessionModule mod : sessionModules) {
				// Each module receives the account as its SessionConfig.
				mod.onLogin(account);
			}
		}

		public void exit(State newState) {
			// Notify application of logoff-event - tell them to clear up.
			for(SessionModule mod : sessionModules) {
				// Modules hear of logout while the account is still live. It is cancelled and
				// dropped only afterwards.
				mod.onLogout(false);
			}
			account.cancel();
			account = null;
			// Shut down any session-related tasks here.
			removeStatusFlag((byte) 2);
		}
	}
}
