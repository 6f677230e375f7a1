package no.fenreza.android.modules.session;

import no.fenreza.lib.dm.DataGroupNode;

/**
 * Interface for app capabilities relying on user session.
 * This interface is used by session aware app capabilities to access session
 * data during login or when user session manager signals login status change.
 */
public interface SessionConfig {

	/**
	 * Checks if current session is a demo session.
	 * Demo session should be the same every time and always representing the same service.
	 * It should also be limited so that data is read-only.
	 */
	public boolean isDemo();

	/**
	 * Get token for the current login session.
	 */
	public String getAccountToken();

	/**
	 * Get a CONFIG node containing session data.
	 * Optional session data for session aware components. Format can be app specific.
	 */
	public DataGroupNode getSessionConfig();
}
