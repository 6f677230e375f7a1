package no.fenreza.android.modules.session;

import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.log.Logger;

/**
 * Base account holding the identifiers, credentials and token of one login. Subclasses perform the
 * login in doLogin and report through LoginCallback.
 */
public class SessionAccount implements SessionConfig, DataLayer.Account {
	
	/** Interface to be implemented for callback accounts (SessionAccount) to use. */
	public interface LoginCallback {
		
		/**
		 * Successful login. Session module will switch to logged-in state.
		 */
		public void loginSuccess();
		
		/**
		 * Unsuccessful login. Session module will switch to not logged in state.
		 * @param statusCode Reason.
		 */
		public void loginFail(int statusCode);
	};

	protected long userId;
	protected String username = null;
	protected String password = null;
	protected String token = null;
	
	protected LoginCallback callback;

	protected Logger log;
	
	/**
	 * Perform login operation.
	 * @param callback Login callback to be notified when outcome is reached.
	 */
	public void doLogin(LoginCallback callback) {
		// Subclasses must override this, because LoggingIn.enter calls it for every login attempt.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Cancel and clean up.
	 * This is called by the session module before unloading the account object.
	 */
	public void cancel() {
	}
	
	@Override
	public long getAccountId() {
		return userId;
	}

	/**
	 * Get the username.
	 * Implement this method if username is used as login identifier.
	 * @return Username part to be used in login attempt.
	 */
	public String getUsername() {
		return username;
	}
	
	/** Get the password.
	 * Implement this method if password is used as login.
	 * @return Password part to be used in login attempt.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Perform a simple equality match with username and password.
	 * This can be used to check current login against entered login data.
	 */
	public boolean equals(String username, String password) {
		// Compares the arguments with the stored credentials. A null argument throws
		// NullPointerException, while null stored values only give false.
		return username.equals(this.username) && password.equals(this.password);
	}

	@Override
	public boolean isDemo() {
		// Base accounts always report a non-demo session.
		return false;
	}

	@Override
	public String getAccountToken() {
		return token;
	}

	@Override
	public DataGroupNode getSessionConfig() {
		return null;
	}
}
