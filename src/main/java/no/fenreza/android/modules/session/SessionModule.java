/*
 * SessionController passes the account to onLogin on entering LoggedIn and calls onLogout(false)
 * on leaving it.
 */
package no.fenreza.android.modules.session;

public interface SessionModule {
	
	public void onLogin(SessionConfig session);
	
	public void onLogout(boolean lock);

}
