package no.fenreza.android.formgen;

/**
 * Interface to GUI layer for rendering the form.
 */
public interface FormGUI {
	/**
	 * Builds the views for one page item.
	 */
	public void constructPage(FormGUIItem item);
}
