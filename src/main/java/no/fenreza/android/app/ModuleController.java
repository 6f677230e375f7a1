package no.fenreza.android.app;

import java.util.Map;

import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.ViewController;
import no.fenreza.android.app.view.ViewManager;
import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataMessage;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.log.Flog;
import no.fenreza.lib.log.Logger;

/** The module controller is the "heart and soul" of apps built with the FenrezaApp
 * framework. The idea is to have one controller module for each function, each with a
 * clear area of responsibility.
 */
public class ModuleController implements DataHandle.DataUpdateSubscriber
{
    /**
     * Note on `stringRes` and `moduleColor`: both are copied from the ModuleDef in the
     * constructor.
     */
    protected int stringRes = 0;     // String Resource that contains resource name
    protected int moduleColor = 0;     // Module color - 0x0 if not specified

    // Controller obligations
	protected Logger log;
    /**
     * Status bit field. It is published under "status" in the state handle only when
     * commitStatusFlags runs.
     */
    private int moduleStatus = 0;
	private final FenrezaApp fenrezaApp;
	private final String moduleId;
    private DataHandle stateReg;

    /** Sets up the controller from its module definition
     */
    public ModuleController(FenrezaApp app, ModuleDef def)
    {
        fenrezaApp = app;
        moduleId = def.moduleId;
        stringRes = def.stringRes;
        moduleColor = def.getColor();

        // Logger named after the module unless a logger name is given
        if(def.loggerName == null)
            log = Flog.getLogger(moduleId);
        else
            log = Flog.getLogger(def.loggerName);

        // The state handle is looked up by module ID, so two controllers with the same module ID
        // share one handle.
        stateReg = app.getStateManager().getDataHandle(moduleId);
    }

	/** Returns an interface to the application for configuration
	 * and other high-level functions
	 *
	 * @return FenrezaApp handle
	 */
	public FenrezaApp getApp()
	{
		return(fenrezaApp);
	}

	/** Returns the log handle
	 *
	 * @return Logger handle
	 */
    public Logger getLogger( )
    {
        return(log);
    }

    /** Returns the data handle holding this module's state values
     * @return State data handle
     */
    public DataHandle getStateReg( )
    {
        return(stateReg);
    }

    /** Returns the view manager of the application
     *
     * @return ViewManager handle
     */
    public ViewManager getUI( )
    {
        return(fenrezaApp.getViewManager());
    }

    //-------------------------------------------------------------------------
    //  OVERRIDE THESE METHODS
    //-------------------------------------------------------------------------

    /** Override this if the controller makes use of the DataLayer
     */
    public DataLayer getDataLayer()
    {
        // Returns null by default, meaning the controller has no DataLayer.
        return(null);
    }

    // Static (non-state specific) methods
    protected boolean setModuleStatus( int newStatus)
    {
        // Commits only when the value differs, so repeated calls with the same status publish
        // nothing. Returns whether a commit happened.
        boolean changed = false;
        if( newStatus != moduleStatus )
        {
            moduleStatus = newStatus;
            changed = true;
            commitStatusFlags();
        }
        return(changed);
    }
    /**
     * Changes only the local bits. Call commitStatusFlags to publish them, e.g. setting 0x01 then
     * 0x04 on 0 gives 5.
     */
    protected void setStatusFlag( byte flag )
    {
        moduleStatus |= flag;
    }
    /**
     * Like setStatusFlag, nothing is published until commitStatusFlags.
     */
    protected void removeStatusFlag( byte flag )
    {
        moduleStatus &= ~flag;
    }
    /**
     * Writes the whole status value in one transaction. This is used by setModuleStatus and after
     * flag edits.
     */
    protected void commitStatusFlags()
    {
        stateReg.startTransaction();
        stateReg.setValue("status", moduleStatus);
        stateReg.commitTransaction();
    }

    /** Called when the module is started
     */
    public void onStart()
    {
    }

    public void onExit()
    {
    }

    /** Gets all Intent parameters if any
     * @param params Intent parameters
     */
    public void onIntentParams( Map<String,String> params)
    {
    }

    /**
     * Default ignores updates. Override to react to subscribed data changes.
     */
    @Override
    public void onDataValueUpdate(DataHandle data, DataNode node)
    {
    }

    /** Pass IDs for any timer that has expired.
     * @param timerId - name of expiring timer
     */
    public void onAppTimer( String timerId )
    {
        // Override with timed events
    }

    /** Override this method to map a requested view ID to the view ID to show
     * @param viewId of view that is about to be shown
     * @param paramStr view parameters
     * @return The view ID to show, by default the given one
     */
    public String resolveViewId(String viewId, String paramStr)
    {
        // Returning the argument unchanged keeps the requested view.
        return(viewId);
    }

    public void onViewShown( String viewId, ViewController view, String paramStr )
    {
    }

    public void onSubscribedViewShown( String viewId, ViewController view )
    {
    }

    public void onViewRemoved( String viewId, boolean finished )
    {
    }

	/** Called when a message is sent to this module
     * @param mes Data Message handle
     */
    public void onMessage( DataMessage mes )
    {
    }

    public void onLowMemory()
    {

    }

}
