package no.fenreza.android.app.view;

/** Interface for communication with the view manager
 *
 */
public interface ViewManager {

    /**
     * Dialogs go through the dialog manager, not the view stack, as ViewController.remove() shows
     * for its "_dialog_" frame. removeView(String) removes one entry wherever it sits on the
     * stack. removeViewAll removes every entry with that id.
     */
    boolean hasGUI();
    /* Get the dialog manager associated with the view mananger.
     */
    DialogManager getDialogManager();
    
    /** Request the creation and presentation of a main frame view.
     *
     * @param moduleId Module that requests the view.
     * @param viewId View id.
     * @param animId Animation id.
     * @param params Initialisation parameters for the view controller.
     *
     * @return True if the request was successful.
     */
    boolean requestViewMain(String moduleId, String viewId, int animId, String params);

    /** Request the creation and presentation of a dialog view for a module.
     *
     * @param moduleId Module id for module requesting the dialog.
     * @param params Parameters defining the dialog view.
     * @param group Dialog group.
     *
     * @return True if the request was successful.
     */
    boolean requestViewDialog(String moduleId, DialogParams params, String group);

    /** Request the creation and presentation of a auxiliary frame view for a module.
     * @param moduleId Module id for module requesting the view.
     * @param viewId View id.
     * @param frame Identify target frame in layout.
     *
     * @return True if the request was successful.
     */
    boolean requestViewAux(String moduleId, String viewId, String frame);

    /** Request a view.
     *
     * @param viewId View id.
     * @return True if the view was successfully invoked.
     */
    boolean requestView(String viewId);

    /** Attempt to remove the view from the interface manager.
     */
    void removeView();

    /** Remove a specific view from the stack, regardless of where it is on the stack.
     *
     * @param viewId View id for the view.
     */
    void removeView(String viewId);

    /** Remove all views from the stack with the specified view id.
     *
     * @param viewId View id for the views.
     */
    void removeViewAll(String viewId);

    /**
     * Gets the current size of the stack.
     * @return Number of views on the stack.
     */
    int getStackSize();

    /**
     * Sets a flag that indicates whether the interface is locked.
     * @param flag True to set the lock
     */
    void setInterfaceLocked(boolean flag);
}
