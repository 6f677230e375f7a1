package no.fenreza.lib.dm;

import java.util.ArrayList;
import java.util.List;

/**
 * For reading and modifying data nodes relative to a context group node.
 * Modifications are queued as updates in the data model and require an open
 * transaction.
 */
public class DataHandle
{
   /**
    * For implementing classes that receive data events when a data value is
    * added, updated or removed.
    */
   public static interface DataUpdateSubscriber
   {
      /**
       * Called when a subscribed data value is modified.
       * @param data handle to the data model
       * @param update the node that has been modified
       */
      public void onDataValueUpdate (DataHandle data, DataNode update);
   }

   /**
    * For implementing a callback that triggers when a transaction has
    * finished. Used with
    * {@link DataHandle#startTransaction(DataUpdateSubscriber, TransactionCommitCallback)}.
    */
   public static interface TransactionCommitCallback
   {
      /**
       * Called when the transaction has finished.
       * @param success true only if the transaction completed successfully.
       */
      public void onCommitDone (boolean success);
   }

   
   /**
    * Both constructors here leave contextPath ending in '/'. getGlobalDataPath and
    * DataProvider.init rely on this when they append a relative name directly, e.g. ":/sys/" +
    * "val" gives ":/sys/val".
    */
   final DataModel model;
   final String contextPath;
   final DataGroupNode contextNode;
   
   
   /**
    * Prefixes a path starting with '/' with ':'. Other non-empty paths are
    * returned unchanged.
    * @param path the expression to evaluate, null or empty returns the root path.
    * @return the normalized path expression
    */
   public static String normalizePath(String path)
   {
      // Relative names come back without ':', which lets callers tell them apart from global
      // paths. For example "/a/b" becomes ":/a/b", but "a/b" stays "a/b".
      if(path == null || path.length() == 0)
         path = ":/";
      else if(path.charAt(0) != ':')
      {
         if(path.charAt(0) == '/')
            path = ":" + path;
      }

      return path;
   }
   
   /**
    * Turns the given path into a global path starting with ':'. Paths not
    * starting with ':' or '/' are taken as relative to the root.
    * 
    * Returns root path if the input is null or 0 length.
    * @param path the name (or an absolute or relative path) to evaluate
    * @return the global path expression
    */
   public static String normalizeGlobalPath(String path)
   {
      // Unlike normalizePath, relative names here are anchored at the root, so "a/b" becomes
      // ":/a/b".
      if(path == null || path.length() == 0)
         path = ":/";
      else if(path.charAt(0) != ':')
      {
         if(path.charAt(0) == '/')
            path = ":" + path;
         else
            path = ":/" + path;
      }

      return path;
   }
   
   
   /**
    * The caller must pass a node already resolved from path, and a path ending in '/'. Nothing is
    * checked here.
    */
   DataHandle(DataModel model, DataGroupNode contextNode, String path)
   {
      this.model = model;
      this.contextNode = contextNode;
      this.contextPath = path;
   }
   
   
   /**
    * Returns a handle to the given context node in the data model.
    * @param contextPath the data path of the context group node
    * @throws DataNotFoundException if the contextPath did not resolve to
    * a group node
    */
   public DataHandle(DataModel model, String contextPath) throws DataNotFoundException
   {
      this.model = model;
      
      // A null or empty path maps to the root ":/", which already ends in '/'.
      if(contextPath == null || contextPath.length() == 0)
         this.contextPath = ":/";
      else
      {
         StringBuilder sb = new StringBuilder();

         // A path starting with ':' is taken verbatim. Only the trailing '/' below is added.
         if(contextPath.charAt(0) == ':')
            sb.append(contextPath);
         else if(contextPath.charAt(0) == '/')
            sb.append(':').append(contextPath);
         else if(contextPath.startsWith("instance("))
         {
            // "instance(...)" form: the part inside the parentheses is used
            int endIndex = contextPath.indexOf(')');
            // This expects a ')' in the string. The text from index 10 up to the first ')' becomes
            // the path, and anything after the ')' is appended.
            sb.append(':').append(contextPath.substring(10, endIndex));
            sb.append(contextPath.substring(endIndex + 1));
         }
         else
            sb.append(":/").append(contextPath);

         // Every stored context path ends in '/', so "sys" becomes ":/sys/".
         if (!contextPath.endsWith("/"))
            sb.append('/');  // all group node names must end with '/'

         this.contextPath = sb.toString();
      }
      
      // Only the first match is used. getGroupSelf returns null for a value node, so a path that
      // hits a value node also throws.
      List<DataNode> n = model.data.getNodes(this.contextPath);
      this.contextNode = n.size() > 0 ? n.get(0).getGroupSelf(null) : null;
      if (this.contextNode == null)
         throw new DataNotFoundException("No group node found for path "
               + this.contextPath);
      
   }
   
   /**
    * Returns a new handle for an absolute path or a path relative to this
    * handle's context.
    * @param contextPath an absolute path or a relative name
    * @return a handle, or null if the path did not resolve to a group node
    */
   public DataHandle getDataHandle(String contextPath)
   {
      // Unlike the constructor, this returns null instead of throwing. The '/' is added only after
      // resolving, so "cfg" under ":/sys/" gives a handle at ":/sys/cfg/".
      String p = getGlobalDataPath(contextPath);
      List<DataNode> n = model.data.getNodes(p);
      DataGroupNode dgn = n.size() > 0 ? n.get(0).getGroupSelf(null) : null;
      return dgn != null ?
            p.endsWith("/") ? new DataHandle(model, dgn, p) 
            : new DataHandle(model, dgn, p + "/")
            : null;
   }
   
   protected String getGlobalDataPath(String contextPath)
   {
      // Null or empty input means this handle's own context path. A relative name is appended to
      // contextPath, which ends in '/'.
      if(contextPath == null || contextPath.length() == 0)
         contextPath = this.contextPath;
      else if(contextPath.charAt(0) != ':')
      {
         if(contextPath.charAt(0) == '/')
            contextPath = ":" + contextPath;
         else
            contextPath = this.contextPath +  contextPath;
      }
         
      
      return contextPath;
   }
   
   /**
    * Adds a notification hook for the given data location.
    * @param contextPath the name (or an absolute or relative path) to evaluate
    * @param sub the implementing class that will receive update notifications.
    */
   public void addDataSubscriber(String contextPath, DataUpdateSubscriber sub)
   {
      // Subscriptions are always registered with global paths, so relative names are resolved
      // against this context before the call.
      model.addDataSubscriber(getGlobalDataPath(contextPath), null, null, sub);
   }
   
   /**
    * Removes a notification hook for a data location.
    * @param contextPath the name (or an absolute or relative path) to evaluate
    * @param sub the subscriber to remove
    */
   public void removeDataSubscriber(String contextPath, DataUpdateSubscriber sub)
   {
      model.removeDataSubscriber(getGlobalDataPath(contextPath), sub);
   }
   
   /**
    * Removes the subscriber from all locations.
    * @param sub the subscriber to remove
    */
   public void removeDataSubscriber(DataUpdateSubscriber sub)
   {
      // A null path removes the subscriber from every location.
      model.removeDataSubscriber(null, sub);
   }
   
   /**
    * Activates the named {@link DataProvider} for the given subscriber.
    * @param sub the subscriber activating the provider
    * @param name the name of the data provider
    * @param cfg the configuration to apply to the provider
    * @return the result of {@link DataModel#activateProvider}
    */
   public boolean activateProvider(DataUpdateSubscriber sub, String name,
         DataNode cfg)
   {
      return model.activateProvider(sub, name, cfg);
   }
   
   /**
    * Deactivates the named {@link DataProvider} for the given subscriber.
    * @param sub the subscriber that activated the provider
    * @param name the name of the provider
    */
   public void deactivateProvider(DataUpdateSubscriber sub, String name)
   {
      model.deactivateProvider(sub, name);
   }
   
   /**
    * Adds a processor to the data model.
    * @param proc the processor to add
    * @param keys the paths that trigger the processor
    */
   public void addProcessor(DataModel.DataProcessor proc, List<String> keys)
   {
      // Every key is turned into a global path before registration. A null keys list throws before
      // anything is added.
      List<String> lp = new ArrayList<String>(keys.size());
      
      for(String k: keys)
         lp.add(getGlobalDataPath(k));
      model.addProcessor(proc, lp);
   }
   
   /*===================================
    * Data model modification methods
    *===================================*/
   
       
   /**
    * Starts a new data model transaction with an owner and a commit callback.
    * @param owner the subscriber owning the transaction
    * @param callback notified when the transaction has ended
    */
   public void startTransaction(DataUpdateSubscriber owner,
         TransactionCommitCallback callback)
   {
      // The false flag marks an ordinary transaction. DataProvider.startTransaction passes true
      // for its own.
      model.startTransaction(owner, callback, false);
   }
   /**
    * Starts a new data model transaction without owner or callback.
    */
   public void startTransaction()
   {
      model.startTransaction(null, null, false);
   }
   
   /**
    * Commit the current transaction to the data model.
    */
   public void commitTransaction()
   {
      model.commitTransaction();
   }
   
   /**
    * Cancel the current transaction.
    */
   public void cancelTransaction()
   {
      model.cancelTransaction();
   }
   
   /*==================
    * Data setters
    *==================*/
   
   /**
    * Queues an update of a value in the context node.
    * @param name the name of a data value node at context location
    * @param value the new value to set
    */
   public void setValue(String name, Object value)
   {
      // name is a plain node name under the context node. The false flag sets it apart from the
      // path form used by setData.
      if(name == null)
         throw new TransactionException("setValue name can't be null");

      model.addDataUpdate(model.new DataUpdate(contextNode, name, false, value));
   }
   
   
   /**
    * Queues an update of the value at the given path.
    * @param contextPath an absolute or relative path to the value
    * @param value the new value to set
    */
   public void setData(String contextPath, Object value)
   {
      if(contextPath == null || contextPath.length() == 0)
         throw new TransactionException("setData path can't null/empty");

      // After normalizing, a leading ':' means a global path, which is resolved from the model
      // root. Anything else is resolved from the context node.
      String p = normalizePath(contextPath);
      if(p.charAt(0) == ':')
         model.addDataUpdate(model.new DataUpdate(model.data, p, true, value));
      else
         model.addDataUpdate(model.new DataUpdate(contextNode, p, true, value));
   }
   
   /*===================
    * Node modifiers
    *===================*/
   
   /**
    * Queues a DataNode structure to add to the data model at the context
    * node.
    * @param newNode the node to add. Can not be null.
    */
   public void addNode(DataNode newNode)
   {
      if(newNode == null)
         throw new TransactionException("addLocalNode newNode can't be null");

      // The true flag makes this an add, while mergeNodes passes false to merge into existing
      // nodes.
      model.addDataUpdate(model.new DataUpdate(contextNode, newNode, true));
   }

   /**
    * Queues a DataNode structure to merge into the data model at the
    * context node.
    * @param newNode the node to merge. Can not be null.
    */
   public void mergeNodes(DataNode newNode)
   {
      if(newNode == null)
         throw new TransactionException("mergeLocalNode newNode can't be null");
      model.addDataUpdate(model.new DataUpdate(contextNode, newNode, false));
   }
   
   /**
    * Queues removal of the nodes of the given name in the context node.
    * @param name the name of a value/group node to remove
    */
   public void removeNode(String name)
   {
      if(name == null)
         throw new TransactionException("removeLocalNodes name can't be null");
      
      // DELETE_MARKER as the value queues removal rather than an update.
      model.addDataUpdate(model.new DataUpdate(contextNode, name, false,
         DataModel.DELETE_MARKER));
   }

   /**
    * Queues removal of the data at an absolute or relative path.
    * @param contextPath the name (or an absolute or relative path) to remove
    */
   public void removeData(String contextPath)
   {
      if(contextPath == null || contextPath.length() == 0)
         throw new TransactionException("removeData path can't null/empty");

      // This uses the same global-or-relative split as setData, with DELETE_MARKER as the value.
      String p = normalizePath(contextPath);
      
      if(p.charAt(0) == ':')
         model.addDataUpdate(model.new DataUpdate(model.data, p, true,
            DataModel.DELETE_MARKER));
      else
         model.addDataUpdate(model.new DataUpdate(contextNode, p, true,
            DataModel.DELETE_MARKER));
   }
   
   /**
    * Returns the group node relative path expressions are resolved against.
    * @return the node this handle points to
    */
   public DataGroupNode getContextNode()
   {
      return contextNode;
   }
   
   /*=============================================
    * Data query and item getters
    *=============================================*/
   
   
   /**
    * Returns the nodes that match the given path expression.
    * @param contextPath the name (or an absolute or relative path) to evaluate;
    * null or empty returns the context node
    * @return the list of matching nodes, empty if none were found, not null.
    */
   public List<DataNode> getNodes(String contextPath)
   {
      // A new list is built on every call. Null or empty input yields a single-element list
      // holding the context node.
      List<DataNode> nodes = new ArrayList<DataNode>();
      
      if(contextPath == null || contextPath.length() == 0)
         nodes.add(contextNode);
      else
      {
         String p = normalizePath(contextPath);
         if(p.charAt(0) == ':')
            model.data.getNodes(nodes, new DataPath(p));
         else
            contextNode.getNodes(nodes, new DataPath(p));
      }
      
      return nodes;
   }
   
   /**
    * Returns clones of the nodes matching the given path expression.
    * @param contextPath the name (or an absolute or relative path) to evaluate
    * @param modifiedOnly passed on to {@link DataNode#cloneNode(boolean)}
    * @return the list of cloned nodes, or null if modifiedOnly is true and
    * none of the matching nodes is modified.
    */
   public List<DataNode> getClonedNodes(String contextPath, boolean modifiedOnly)
   {
      List<DataNode> nodes = getNodes(contextPath);
      List<DataNode> result = new ArrayList<DataNode>(nodes.size());
   
      // Only each node's own modified field is checked, not isModifiedRecursive. With modifiedOnly
      // set, an empty match also returns null, while without it an empty list is returned.
      if(modifiedOnly)
      {
         boolean mod = false;
         
         for(DataNode n : nodes)
            if(n.modified)
               mod = true;
         if(!mod)
            return null;
      }
         
      for(DataNode n : nodes)
         result.add(n.cloneNode(modifiedOnly));
      
      return result;
   }
   
   /**
    * Returns the first group node in the path result.
    * @param contextPath the name (or an absolute or relative path) to evaluate
    * @return the group node of the first search result, or null if the search
    * result is empty or if the first item is not a group node.
    */
   public DataGroupNode getGroupNode(String contextPath)
   {
      List<DataNode> nodes = getNodes(contextPath);
      // A first match that is a value node gives null, even when later matches are group nodes.
      return nodes.size() == 0 ? null : nodes.get(0).getGroupSelf(null);
   }
   
   /**
    * Returns the boolean value of the first search result, or the default
    * value if the result is empty or the first node is not a value node.
    * 
    * @param contextPath an absolute or relative path to evaluate
    * @param defaultValue the value returned if no value was found
    * @return the value found or the default
    */
   public boolean getBoolean(String contextPath, boolean defaultValue)
   {
      List<DataNode> nodes = getNodes(contextPath);
      
      if(nodes.size() != 0)
      {
         // Only the first match counts. A group node as first match yields the default.
         DataValueNode item = nodes.get(0).getValueSelf(null);
         if(item != null)
            defaultValue = item.getBoolean(defaultValue);
      }
      
      return defaultValue;
   }

   /**
    * Returns the int value of the first search result, or the default
    * value if the result is empty or the first node is not a value node.
    * @param contextPath an absolute or relative path to evaluate
    * @param defaultValue the value returned if no value was found
    * @return the value found or the default
    * @see #getBoolean(String, boolean)
    */
   public int getInt(String contextPath, int defaultValue)
   {
      List<DataNode> nodes = getNodes(contextPath);
      
      if(nodes.size() != 0)
      {
         DataValueNode item = nodes.get(0).getValueSelf(null);
         if(item != null)
            defaultValue = item.getInt(defaultValue);
      }
      
      return defaultValue;
   }
 
   /**
    * Returns the long value of the first search result, or the default
    * value if the result is empty or the first node is not a value node.
    * @param contextPath an absolute or relative path to evaluate
    * @param defaultValue the value returned if no value was found
    * @return the value found or the default
    * @see #getBoolean(String, boolean)
    */
   public long getLong(String contextPath, long defaultValue)
   {
      List<DataNode> nodes = getNodes(contextPath);
      if(nodes.size() != 0)
      {
         DataValueNode item = nodes.get(0).getValueSelf(null);
         if(item != null)
            defaultValue = item.getLong(defaultValue);
      }
      
      return defaultValue;
   }
    
   /**
    * Returns the float value of the first search result, or the default
    * value if the result is empty or the first node is not a value node.
    * @param contextPath an absolute or relative path to evaluate
    * @param defaultValue the value returned if no value was found
    * @return the value found or the default
    * @see #getBoolean(String, boolean)
    */
   public float getFloat(String contextPath, float defaultValue)
   {
      List<DataNode> nodes = getNodes(contextPath);
      
      if(nodes.size() != 0)
      {
         DataValueNode item = nodes.get(0).getValueSelf(null);
         if(item != null)
            defaultValue = item.getFloat(defaultValue);
      }
      
      return defaultValue;
   }
   
   /**
    * Returns the string value of the first search result, or the default
    * value if the result is empty or the first node is not a value node.
    * 
    * @param contextPath an absolute or relative path to evaluate
    * @param defaultValue the value returned if no value was found
    * @return the value found or the default
    * @see #getBoolean(String, boolean)
    */
   public String getString(String contextPath, String defaultValue)
   {
      List<DataNode> nodes = getNodes(contextPath);
      
      if(nodes.size() != 0)
      {
         DataValueNode item = nodes.get(0).getValueSelf(null);
         if(item != null)
            defaultValue = item.getStr(defaultValue);
      }
      
      return defaultValue;
   }
}
