package no.fenreza.lib.dm;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for providers of a data branch in the data model. A provider
 * is started when it gets its first subscriber and stopped when the last
 * subscriber is removed.
 */
public abstract class DataProvider
{
   String path;
   private List<DataHandle.DataUpdateSubscriber> subscribers;
   private DataHandle data = null;
   /**
    * Configs are kept at the same index as their subscriber in subscribers.
    */
   private DataGroupNode configs = null;  // holds one config per subscriber

   private boolean inTrans = false;
   final String name;
   
   /**
    * Creates a named data provider.
    * @param name the name of the provider
    */
   public DataProvider(String name)
   {
      this.name = name;
   }
   
   
   /**
    * Returns the name of the data provider.
    * @return the provider name
    */
   public String getName()
   {
      return name;
   }
   
   /**
    * Creates the provider's group node if missing and sets up the subscriber
    * and config lists, taking them over from an old provider if given.
    * @param contextHandle the handle to add the provider branch to
    * @param oldProvider the provider being replaced, or null
    */
   void init(DataHandle contextHandle, DataProvider oldProvider)
   {
      DataGroupNode dgn = contextHandle.getGroupNode(name);
      if(dgn == null)
      {
         // The group node is created in a transaction that is opened and committed right here.
         contextHandle.startTransaction();
         contextHandle.addNode(new DataGroupNode(name));
         contextHandle.commitTransaction();
      }
      
      // This relies on contextPath ending in '/', so ":/prov/" + "gps" gives ":/prov/gps".
      this.path = contextHandle.contextPath + name;
      
      if(oldProvider == null)
      {
         subscribers = new ArrayList<DataHandle.DataUpdateSubscriber>(5);
         
         if(needsConfig())
            configs = new DataGroupNode("");
      }
      else
      {
         // take over the state of the old provider
         subscribers = oldProvider.subscribers;
         configs = oldProvider.configs;
      }
   }


   /**
    * Adds a subscriber. Starts the provider on the first subscriber,
    * otherwise reports a config update if configs are used.
    * @param model the data model
    * @param subscr the subscriber
    * @param config the configuration, required if the provider needs config
    */
   void addSubscr(DataModel model, DataHandle.DataUpdateSubscriber subscr,
         DataNode config) throws DataNotFoundException, DataProviderException
   {
      // The config is appended before the subscriber, so both land at the same index. A missing
      // config throws before anything is registered.
      if(configs != null)
      {
         if(config == null)
            throw new NullPointerException("DataProvider needs configuration");
         
         configs.addNodeRaw(config);
      }
      
      model.addDataSubscriber(path, null, null, subscr);
      
      subscribers.add(subscr);
      // onStart runs only for the first subscriber. Later ones only trigger onConfigUpdate, and
      // only when configs are used.
      if(subscribers.size() == 1)
      {
         // A handle kept from an earlier run is reused. removeSubscr clears it on stop, so a fresh
         // start looks it up again.
         boolean started = false;
         try
         {
            if(data == null)
               data = model.getDataHandle(path);
            
            if(data == null)
               throw new TransactionException(
                  "Could not find data node for DataProvider " + name);
            
            onStart(configs);
            started = true;
         }
         finally
         {
            if(!started)
            {
               subscribers.remove(subscribers.size() - 1);
               if(configs != null)
                  configs.childNodes.remove(configs.childNodes.size() - 1);
               model.removeDataSubscriber(path, subscr);
            }
         }
      }
      else if(configs != null)
         onConfigUpdate(configs);
   }
   
   /**
    * Removes a subscriber together with its config. Stops the provider when
    * the last subscriber is removed.
    * @param model the data model
    * @param subscr the subscriber
    */
   void removeSubscr(DataModel model, DataHandle.DataUpdateSubscriber subscr)
   throws DataProviderException
   {
      if(configs != null)
      {
         int index = -1;
         // Matching uses equals. An unknown subscriber leaves both lists unchanged.
         for(int i = 0; i < subscribers.size(); i++)
            if(subscribers.get(i).equals(subscr))
            {
               index = i;
               break;
            }

         // configs are kept at the same index as their subscriber
         if(index > -1)
         {
            configs.childNodes.remove(index);
            subscribers.remove(index);
         }
      }
      else
         subscribers.remove(subscr);

      model.removeDataSubscriber(path, subscr);
      
      // data is cleared on stop, so the provider's setters do nothing until it starts again.
      if(subscribers.size() == 0)
      {
         onStop();
         commitTransaction();
         data = null;
      }
      else if(configs != null)
         onConfigUpdate(configs);
   }

   /**
    * Starts the provider again if it has subscribers.
    * @param model the data model
    */
   public void restart(DataModel model)
         throws DataNotFoundException, DataProviderException
   {
      if(subscribers.size() > 0)
      {
         if(data == null)
            data = model.getDataHandle(path);
         
         if(data == null)
            throw new TransactionException(
               "Could not find data node for DataProvider " + name);

         // onStart is called again without a preceding onStop.
         onStart(configs);
      }
   }


   /**
    * Commits any open transaction, stops the provider if active and
    * clears its state.
    * @throws DataProviderException from {@link #onStop()}
    */
   void clear() throws DataProviderException
   {
      if(subscribers != null)
      {
         // An open provider transaction is committed before onStop runs.
         if(inTrans)
            data.commitTransaction();
         inTrans = false;
         
         if(subscribers.size() > 0)
            onStop();
         
         configs = null;
         // After this, activationCount returns 0.
         subscribers = null;
         data = null;
      }
   }
   
   /**
    * Returns the number of subscribers of this provider.
    * @return the subscriber count, 0 if cleared
    */
   public int activationCount()
   {
      return subscribers == null ? 0 : subscribers.size();
   }

   /**
    * Called when the provider gets its first subscriber.
    * @param cfg the configs of all subscribers, or null if no config is needed
    */
   protected abstract void onStart(DataGroupNode cfg)
         throws DataNotFoundException, DataProviderException;


   /**
    * Called when the last subscriber is removed or the provider is cleared.
    */
   protected abstract void onStop() throws DataProviderException;

   /**
    * Called when the set of configs changes while the provider is running.
    * @param cfg the configs of all subscribers
    */
   protected abstract void onConfigUpdate(DataGroupNode cfg);
   
   /**
    * @return true if the provider needs a configuration per subscriber
    */
   protected abstract boolean needsConfig();
   
   
   /*===========================
    * Data modification methods
    *===========================*/
   

   /**
    * Starts a data provider transaction.
    * @throws TransactionException if a provider transaction is already open
    */
   protected void startTransaction()
   {
      // Before the provider has a handle, this does nothing, and the setters below are then also
      // silently skipped.
      if(data != null)
      {
         if(inTrans)
            throw new TransactionException("DataProvider already has open transaction");
         data.model.startTransaction(null, null, true);
         inTrans = true;
      }
   }
   
   /**
    * Sets a value in the provider's branch.
    * @param name the value node name
    * @param value the value to set
    * @throws TransactionException if no provider transaction is open
    */
   protected void setValue(String name, Object value)
   {
      if(data != null)
      {
         if(!inTrans)
            throw new TransactionException("No open DataProvider transaction");
         data.setValue(name, value);
      }
   }
   

   /**
    * Adds the given node to the provider's branch.
    * @param newNode the node to add
    * @throws TransactionException if no provider transaction is open
    */
   protected void addNode(DataNode newNode)
   {
      if(data != null)
      {
         if(!inTrans)
            throw new TransactionException("No open DataProvider transaction");
         data.addNode(newNode);
      }
   }

   /**
    * Removes the named node from the provider's branch.
    * @param name the name of the node to remove
    * @throws TransactionException if no provider transaction is open
    */
   protected void removeNode(String name)
   {
      if(data != null)
      {
         if(!inTrans)
            throw new TransactionException("No open DataProvider transaction");
         data.removeNode(name);
      }
   }

   /**
    * Commits the open provider transaction, if any.
    */
   protected void commitTransaction()
   {
      if(inTrans && data != null)
      {
         // The flag is cleared before committing, so if the commit throws, a new startTransaction
         // is still allowed.
         inTrans = false;
         data.commitTransaction();
      }
   }
}
