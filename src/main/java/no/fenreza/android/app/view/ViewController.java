package no.fenreza.android.app.view;

import android.view.View;

import no.fenreza.android.app.ModuleController;
import no.fenreza.android.app.command.AppCommand;
import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.lib.log.Alog;
import no.fenreza.lib.log.Logger;

/**
 * Base controller for a view in the application. Each view controller is linked to
 * a module controller and identified by a view id.
 */
public class ViewController {
    /**
     * Null until setLayout is called. Code that uses it must allow for that, as findViewById does.
     */
    protected View layout;
    /**
     * Null means the view is on the main view stack, and "_dialog_" means it is shown as a dialog.
     * Any other value names an auxiliary frame, for which remove() does nothing.
     */
    protected String frame = null;

    /**
     * getApp, getLogger, logUI and remove all go through this reference. A null controller makes
     * them throw NullPointerException.
     */
    final ModuleController controller;
    protected final String viewId;

    public ViewController(ModuleController controller, String viewId) {
        this.controller = controller;
        this.viewId = viewId;
    }

    /** Gets the parent module.
     */
    public ModuleController getController() { return controller; }
    /** Gets the application.
     * Provides access to system level functions for the instantiated object.
     *
     * @return The instance of the application.
     */
    public FenrezaApp getApp() { return controller.getApp(); }

    /** Gets the view id.
     * @return View mapping associated with this class instance.
     */
    public String getViewId() { return viewId; }

    /** Gets a logger for the view controller object.
     *
     * @return The logger of the parent module.
     */
    public Logger getLogger() { return controller.getLogger(); }

    /** Logs a UI action in the application log.
     *
     * @param action Action description.
     * @param args Additional content.
     */
    public void logUI(String action, String args) {
        // Entries are tagged with the view id and the UI category, so they can be traced to this
        // view.
        controller.getLogger().log(viewId, 3, Alog.CAT_UI, action, args, 0);
    }

    /**
     * Set the frame reference for the view controller. Used for views that are inside a
     * secondary frame.
     *
     * @param frame The name of the frame containing the view.
     */
    void setFrame(String frame) { this.frame = frame; }

    /** Sets the view layout reference.
     */
    void setLayout(View layout) { this.layout = layout; }

    /**
     * Get the view layout element.
     *
     * @return The layout view reference.
     */
    protected View getLayout() { return layout; }

    /** Find a view in the GUI hierachy. Convenience method. Will always return null until
     * the layout reference is valid.
     *
     * @param id Resource identifier of the view.
     * @return The view reference if found, null otherwise.
     */
    protected View findViewById(int id) {
        // Returns null before the layout is set, rather than throwing.
        return layout == null ? null : layout.findViewById(id);
    }

    /**
     * Called when the view becomes visible. It can be used to start any operations that
     * only make sense when the view is active.
     */
    public void onShown(View layout, String params) { }

    /** Gets the parameter string of the view.
     *
     * @return The parameter string, or null if none.
     */
    public String getParamString() { return null; }

    /**
     * Called when the view is no longer visible.
     */
    public void onHidden() { }

    /**
     * Back button pressed.
     *
     * The method is called when the back button is pressed for an active view.
     */
    public boolean onBackButton() { return true; }

    /**
     * Request that the view be removed from the view manager.
     */
    public void remove() {
        // Remove from the view stack, or from the dialog manager if shown as a dialog
        if (frame == null) controller.getUI().removeView(viewId);
        else if (frame.equals("_dialog_")) controller.getUI().getDialogManager().removeDialog(viewId);
    }

    /** Initializes the view with object data.
     * @param obj Data object.
     */
    public void setObject(Object obj) { }

    /** Refresh the view data and content.
     */
     public void refresh() { }

    /** Called when a context menu is created for view content.
     * The method should return a view that has a context menu registered for it.
     *
     * @return View element with a context menu, or null.
     */
     public View getContextMenuView() { return null; }

    /** Called when a context menu is created for a view. The method should return a
     * context menu definition object.
     *
     * @return An initialized context menu definition.
     */
     public AppCommand[] getContextMenuDef() { return null; }

}
