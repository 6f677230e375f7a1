/*
 * Requests weather context for a fixed position. It reuses ContextProvider's start, broadcast and
 * stop handling. The only change is that the requirement is sent with a "location" parameter,
 * built from the lat and lon of the first config node.
 */
package no.fenreza.poseidon.context;

import android.content.Context;
import android.location.Location;
import android.os.RemoteException;

import java.util.HashMap;

import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataNotFoundException;
import no.fenreza.lib.dm.DataProviderException;

import org.poseidon_project.context.IContextReasoner;

/**
 * This class handles the weather data. In particular, working with the middleware
 * connection to request the weather needed.
 * 
 */
public class WeatherContext extends ContextProvider
{
  public WeatherContext(Context c, ContextBridge bridge)
  {
    // "weather" is both the requirement name and the name matched against update broadcasts.
    super("weather", c,bridge);
  }

  @Override
  protected boolean needsConfig()
  {
    return true;
  }

  @Override
  protected void addContextRequirement(IContextReasoner context, DataGroupNode configs) throws DataNotFoundException, DataProviderException
  {
    // Only the first child config is read; any further children are ignored.
    DataNode config=configs.getChildNode(0);
    HashMap<String, Object> paras = new HashMap<String, Object>();
    
    // The Location only carries the two coordinates; its provider string is left empty.
    Location loc = new Location("");
    loc.setLatitude(config.getDouble("lat"));
    loc.setLongitude(config.getDouble("lon"));
    
    paras.put("location", loc);
    try
    {
      context.addContextRequirementWithParameters(appContext.getPackageName(), "weather", paras);
    } catch (RemoteException e)
    {
      throw new DataProviderException("Exception connecting to Context service", e);
    } catch (Exception e)
    {
      throw new DataProviderException("Exception connecting to Context service", e);
    }
  }
  /**
   * Coordinates are read only when the requirement is added during onStart, so changed lat/lon
   * have no effect until the provider starts again.
   */
  @Override
  protected void onConfigUpdate(DataGroupNode configs)
  {
    
  }


}
