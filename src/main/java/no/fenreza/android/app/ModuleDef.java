package no.fenreza.android.app;

import java.util.ArrayList;
import java.util.List;

import no.fenreza.android.app.view.ViewDef;
import no.fenreza.lib.dm.DataModel;
import no.fenreza.lib.dm.MetaGroupNode;
import no.fenreza.lib.dm.MetaItemNode;

/**
 * The purpose of the ModuleDef class is to specify information about a specific controller.
 * The class has information about the MC class and the views affected by this controller.
 */
public class ModuleDef
{
    public final String moduleId;
    public final Class<? extends ModuleController> mclass;
    public final int stringRes;

    public String appTimerId;

    // List of views
    List<ViewDef> views;
    /**
     * Created on the first addViewSubscription. Null means no subscriptions.
     */
    List<String> viewSubscriptions;
    /**
     * Null until setConfCategory is called.
     */
    MetaGroupNode configuration;
    int color = 0;
    public String loggerName;

    // Control reference
    ModuleController controllerRef;

    /**
     * Initiate module without string resource
     * @param id Module ID
     * @param cls Controller to be invoked
     */
    public ModuleDef( String id, Class<? extends ModuleController> cls )
    {
        moduleId = id;
        mclass = cls;
        // 0 means the module has no string resource.
        stringRes = 0;
        views = new ArrayList<>();
    }

    /** The version with string resource ID
     *
     * @param id Module ID
     * @param cls The controller class reference
     * @param stringRes The string resource ID of the module
     */
    public ModuleDef(String id, Class<? extends ModuleController> cls, int stringRes )
    {
        moduleId = id;
        mclass = cls;
        this.stringRes = stringRes;
        views = new ArrayList<>();
    }

    public int getColor()
    {
        return(this.color);
    }

    /**
     * Adds a view handled by this controller
     *
     * @param viewDef view description
     * @return This ModuleDef for syntactic chaining
     */
    public ModuleDef addView(ViewDef viewDef)
    {
        views.add(viewDef);
        return(this);
    }

    /** Add a subscription for update events in a different view
     *
     * @param viewId The subscription is view-specific
     * @return This
     */
    public ModuleDef addViewSubscription(String viewId)
    {
        if(viewSubscriptions == null)
            viewSubscriptions = new ArrayList<>();
        viewSubscriptions.add(viewId);

        return(this);
    }

    public void setConfCategory( String catName )
    {
        // Replaces any earlier category together with its items.
        configuration = new MetaGroupNode(catName);
    }

    public String getConfCategory()
    {
        return(configuration == null ? null : configuration.name);
    }

    public void addConfItem(MetaItemNode confItem)
    {
        // setConfCategory must be called first, otherwise configuration is null and this throws
        // NullPointerException.
        configuration.putNode(confItem);
    }

    public void addConfToModel( DataModel model )
    {
        // Adds nothing when no category was set.
        if( configuration != null)
            model.addMetaNode(null, configuration);
    }

    /** Provide a short custom name for logging facility
     *
     * @param name of logger to set up
     * @return This ModuleDef for syntactic chaining
     */
    public ModuleDef setLoggerName(String name)
    {
        this.loggerName = name;
        return(this);
    }

    public boolean hasView(String viewId)
    {
        boolean found = false;
        for( ViewDef v : views )
        {
            // Stops at the first match. Every ViewDef must have a non-null viewId, and a null
            // argument never matches.
            if( v.viewId.equals(viewId))
            {
                found = true;
                break;
            }
        }
        return(found);
    }

    public boolean subscribesToView(String viewId)
    {
        // View subscriptions
        if(viewSubscriptions != null)
        {
            for(String id : viewSubscriptions)
            {
                if(id.equals(viewId))
                    return(true);
            }
        }
        return(false);
    }

    public void setController(ModuleController mc)
    {
        // Null until a controller is set.
        this.controllerRef = mc;
    }

    public ModuleController getController()
    {
        return(controllerRef);
    }

    public ViewDef getView( String viewId )
    {
        // With duplicate view IDs, the first one added wins. Returns null when none matches.
        ViewDef vdef = null;
        for( ViewDef v : views )
        {
            if( v.viewId.equals(viewId))
            {
                vdef = v;
                break;
            }
        }
        return (vdef);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Gives e.g. "Name: main - Views: {list edit }", with a space after every view ID.
        sb.append("Name: ").append(moduleId);
        sb.append(" - Views: {");
        for (ViewDef v : views)
        {
            sb.append(v.viewId);
            sb.append(' ');
        }
        sb.append('}');
        return (sb.toString());
    }
}
