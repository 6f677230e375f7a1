package no.fenreza.poseidon.context;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.log.Flog;

import org.poseidon_project.context.IContextReasoner;

/**
 * This class handles the connection to the Contextd middleware.
 * 
 */
public class ContextBridge
{
  private FenrezaApp app;
  private IContextReasoner contextService = null;

  public ContextBridge(FenrezaApp fenrezaApp)
  {
    app = fenrezaApp;
    DataHandle dm = app.getStateManager().getRootHandle();
    Intent serviceIntent = new Intent(IContextReasoner.class.getName());
    serviceIntent = createExplicitFromImplicitIntent(app, serviceIntent);
    if (serviceIntent != null)
    {
      Flog.info("Binding to context middleware service");
      boolean ok = app.bindService(serviceIntent, middlewareConnection, Context.BIND_AUTO_CREATE);
      if (ok) 
      {
        Flog.info("Binding to context middleware service");
      } else
      {
        Flog.warn("Could not bind to context middleware");
        dm.startTransaction();
        dm.setData("context/status", 11);
        dm.commitTransaction();
      }
    } else
    {
      Flog.warn("Context middleware not found");
      dm.startTransaction();
      dm.setData("context/status", 0);
      dm.commitTransaction();
    }
  }



  /*
   * Connection handling
   */
  private ServiceConnection middlewareConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName className, IBinder remoteBinder)
    {
      contextService = IContextReasoner.Stub.asInterface(remoteBinder);
      DataHandle dm = app.getStateManager().getRootHandle();
      dm.startTransaction();
      dm.setData("context/status", 15);
      dm.commitTransaction();
    }


    public void onServiceDisconnected(ComponentName wrappedService)
    {
      contextService = null;
      DataHandle dm = app.getStateManager().getRootHandle();
      dm.startTransaction();
      dm.setData("context/status", 0);
      dm.commitTransaction();
    }
  };


  IContextReasoner getContextService()
  {
    return contextService;
  }


  public void registerUser(String userId)
  {
    if (contextService != null)
    {
      try
      {
        contextService.registerUserIdentifier(userId);
      } catch (RemoteException e)
      {
        Flog.error("Error contacting context middleware", e);
      }
    }
  }



  public void postContext(String name, String type, long value)
  {
    Flog.info("Sending context intent " + name);
    Intent intent = new Intent("org.poseidon_project.context.EXTERNAL_CONTEXT_UPDATE");
    intent.putExtra("context_name", name);
    intent.putExtra("context_value_type", type);
    intent.putExtra("context_value", value);
    app.sendBroadcast(intent);
  }
  
  public void postContext(String name, String type, String value)
  {
    Flog.info("Sending context intent " + name);
    Intent intent = new Intent("org.poseidon_project.context.EXTERNAL_CONTEXT_UPDATE");
    intent.putExtra("context_name", name);
    intent.putExtra("context_value_type", type);
    intent.putExtra("context_value", value);
    app.sendBroadcast(intent);
  }

  public void postContext(String name, String type, boolean value)
  {
    Flog.info("Sending context intent " + name);
    Intent intent = new Intent("org.poseidon_project.context.EXTERNAL_CONTEXT_UPDATE");
    intent.putExtra("context_name", name);
    intent.putExtra("context_value_type", type);
    intent.putExtra("context_value", value);
    app.sendBroadcast(intent);
  }



  /**
   * Given an implicit intent, create the corresponding executable explicit intent,
   * i.e.: set the component name. Returns null if the explicit intent can't be
   * created (service is not found, etc.)
   * 
   * @param context context used to look up the package manager
   * @param implicitIntent intent with only an action name
   * @return the explicit intent, or null if not exactly one service matches
   */
  public static Intent createExplicitFromImplicitIntent(Context context,
      Intent implicitIntent)
  {
    PackageManager pm = context.getPackageManager();
    // Retrieve all services that can match the given intent
    List<ResolveInfo> resInfo = pm.queryIntentServices(implicitIntent, 0);
    // Make sure only one match was found
    if (resInfo == null || resInfo.size() != 1) { return null; }
    // Get component info and create ComponentName
    ResolveInfo serviceInfo = resInfo.get(0);
    String packageName = serviceInfo.serviceInfo.packageName;
    String className = serviceInfo.serviceInfo.name;
    ComponentName component = new ComponentName(packageName, className);
    // Create a new intent. Use the old one for extras and such reuse
    Intent explicitIntent = new Intent(implicitIntent);
    // Set the component to be explicit
    explicitIntent.setComponent(component);
    return explicitIntent;
  }


}
