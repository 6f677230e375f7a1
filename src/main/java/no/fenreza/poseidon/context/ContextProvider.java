/*
 * Supplies one named context value from the context middleware as data. On start it publishes
 * "waiting", asks the reasoner held by ContextBridge to add a requirement for this context under
 * the app's package name, and then listens for CONTEXT_UPDATE broadcasts. When a broadcast names
 * this context, it stores the value and the time of receipt. On stop it unregisters the receiver
 * and removes the requirement. The contextBR field records whether there is anything for onStop to
 * undo.
 */
package no.fenreza.poseidon.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;

import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataNotFoundException;
import no.fenreza.lib.dm.DataProvider;
import no.fenreza.lib.dm.DataProviderException;

import org.poseidon_project.context.IContextReasoner;

/**
 * This class handles the Context data. In particular, working with the middleware
 * connection to request the context needed.
 * 
 */
public class ContextProvider extends DataProvider
{
  /**
   * One name serves as the provider id, the requirement key sent to the middleware, and the name
   * matched against incoming broadcasts.
   */
  protected final String contextName;
  protected Context appContext;
  protected ContextBridge contextBridge;
  /**
   * Non-null only from the end of a successful onStart until onStop runs.
   */
  protected BroadcastReceiver contextBR = null;

  public ContextProvider(String contextName, Context c, ContextBridge bridge)
  {
    super(contextName);
    this.contextName = contextName;
    appContext = c;
    contextBridge = bridge;
  }

  @Override
  protected boolean needsConfig()
  {
    // Generic contexts send no parameters; WeatherContext overrides this to true because it reads
    // coordinates from configs.
    return false;
  }

  /**
   * Override this to add any custom parameters
   * 
   * @param context the context middleware service
   * @param configs the provider configuration
   * @throws DataNotFoundException if required configuration is missing
   * @throws DataProviderException if the middleware could not be contacted
   */
  protected void addContextRequirement(IContextReasoner context, DataGroupNode configs) throws DataNotFoundException, DataProviderException
  {
    try
    {
      // The requirement is keyed by the package name and context name; onStop removes it with the
      // same pair.
      context.addContextRequirement(appContext.getPackageName(), contextName);
    } catch (RemoteException e)
    {
      throw new DataProviderException("Exception connecting to Context service", e);
    } catch (Exception e)
    {
      throw new DataProviderException("Exception connecting to Context service", e);
    }
  }


  @Override
  protected void onStart(DataGroupNode configs) throws DataNotFoundException, DataProviderException
  {
    startTransaction();
    // Readers see this placeholder until the first matching update broadcast arrives.
    setValue("context_value", "waiting");
    commitTransaction();

    IContextReasoner context = contextBridge.getContextService();
    // Null when the bridge's service connection has not completed or has been dropped. Start then
    // fails before any receiver exists, so contextBR stays null and onStop does nothing.
    if (context == null)
    {
      throw new DataProviderException("No connection to context service");
    } else
    {
      addContextRequirement(context,configs);
    }

    IntentFilter filter = new IntentFilter("org.poseidon_project.context.CONTEXT_UPDATE");
    contextBR = new BroadcastReceiver()
    {

      @Override
      public void onReceive(Context context, Intent intent)
      {
        Bundle bundle = intent.getExtras();
        // Broadcasts without extras carry no context name and are skipped.
        if (bundle == null)
        {
          return;
        }
        String contextName = bundle.getString("context_name");
        // Every provider receives the same broadcast and filters by name, ignoring case, so
        // "Weather" matches the provider named "weather".
        if (contextName != null && contextName.equalsIgnoreCase(ContextProvider.this.contextName))
        {
          startTransaction();
          ContextProvider.this.setValue("context_value", bundle.getString("context_value"));
          // The timestamp is local receipt time, committed in the same transaction as the value.
          ContextProvider.this.setValue("context_time", System.currentTimeMillis());
          commitTransaction();
        }
      }
    };
    appContext.registerReceiver(contextBR, filter);
  }

  @Override
  protected void onConfigUpdate(DataGroupNode configs)
  {

  }

  @Override
  protected void onStop() throws DataProviderException
  {
    if (contextBR != null)
    {
      // The receiver is removed and the field cleared before the remote call, so a failure below
      // leaves no receiver behind and a second onStop does nothing.
      appContext.unregisterReceiver(contextBR);
      contextBR = null;
      IContextReasoner context = contextBridge.getContextService();
      if (context == null)
      {
        throw new DataProviderException("No connection to context service");
      } else
      {
        try
        {
          context.removeContextRequirement(appContext.getPackageName(), contextName);
        } catch (RemoteException e)
        {
          throw new DataProviderException("Exception connecting to Context service", e);
        }
      }
    }
  }

}
