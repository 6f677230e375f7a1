package no.fenreza.android.app.view;

/**
 * Interface to DialogManagerImpl for view handlers.
 */
public interface DialogManager {

	public void addDialog(DialogInstance dlgInst);
	
	public void removeDialog(String viewId);
	
	/**
	 * Removes queued instances with this view ID as well as the current one.
	 */
	public void removeDialogAll(String viewId);

}
