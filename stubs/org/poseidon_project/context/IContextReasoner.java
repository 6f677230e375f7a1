// Stand-in for the context middleware's reasoner service interface. In-process only: no AIDL transactions.
package org.poseidon_project.context;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.LinkedHashMap;
import java.util.Map;

public interface IContextReasoner extends IInterface
{
  void registerUserIdentifier(String userId) throws RemoteException;

  void addContextRequirement(String appKey, String contextName) throws RemoteException;

  void addContextRequirementWithParameters(String appKey, String contextName, Map<String, Object> parameters) throws RemoteException;

  void removeContextRequirement(String appKey, String contextName) throws RemoteException;

  abstract class Stub extends Binder implements IContextReasoner
  {
    public Stub()
    {
      attachInterface(this, IContextReasoner.class.getName());
    }

    public static IContextReasoner asInterface(IBinder binder)
    {
      return binder == null ? null : (IContextReasoner) binder.queryLocalInterface(IContextReasoner.class.getName());
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }
  }

  /** Keeps what it is asked: the user id and the requirements, keyed "appKey/contextName", with their parameters. */
  class Local extends Stub
  {
    public String userId;
    public final Map<String, Map<String, Object>> requirements = new LinkedHashMap<String, Map<String, Object>>();

    public void registerUserIdentifier(String userId)
    {
      this.userId = userId;
    }

    public void addContextRequirement(String appKey, String contextName)
    {
      requirements.put(appKey + "/" + contextName, new LinkedHashMap<String, Object>());
    }

    public void addContextRequirementWithParameters(String appKey, String contextName, Map<String, Object> parameters)
    {
      requirements.put(appKey + "/" + contextName, new LinkedHashMap<String, Object>(parameters));
    }

    public void removeContextRequirement(String appKey, String contextName)
    {
      requirements.remove(appKey + "/" + contextName);
    }
  }
}
