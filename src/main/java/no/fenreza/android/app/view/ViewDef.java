package no.fenreza.android.app.view;

/**
 * The ViewDef class defines a view in the application: its id, controller class
 * and UI resource.
 */
public class ViewDef {

    public final String viewId;
    public final String parentId;
    /**
     * The controller class must extend ViewController.
     */
    public final Class<? extends ViewController> ctrClass;
    public final int resourceId;
    public final boolean persistent;

    /** Define a view.
     *
     * @param viewId View id.
     * @param ctr Controller class for the view.
     * @param res Android UI resource id.
     */
    public ViewDef(String viewId, Class<? extends ViewController> ctr, int res) {
        this.viewId = viewId;
        // With this constructor the view has no parent and is not persistent.
        this.parentId = null;
        this.ctrClass = ctr;
        this.resourceId = res;
        this.persistent = false;
    }

    /** Define a view.
     *
     * @param viewId View id.
     * @param pid Parent id.
     * @param ctr Controller class for the view.
     * @param res Android UI resource id.
     * @param persistent Whether the view is persistent.
     */
    public ViewDef(String viewId, String pid, Class<? extends ViewController> ctr, int res, boolean persistent) {
        // parentId may be null, which gives a view with no parent.
        this.viewId = viewId;
        this.parentId = pid;
        this.ctrClass = ctr;
        this.resourceId = res;
        this.persistent = persistent;
    }


}
