/*
 * Declares a single callback, onExit, for implementers to supply exit handling.
 */
package no.fenreza.android.app.system;

public interface FunctionManager {

	public abstract void onExit();

}
