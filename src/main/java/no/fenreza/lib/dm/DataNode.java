package no.fenreza.lib.dm;

import java.util.List;

/**
 * Base class for node structure elements.
 */
public abstract class DataNode
{
   /**
    * Handler interface for processing the nodes of a branch, see
    * {@link DataNode#process(no.fenreza.lib.dm.DataNode.Traverser)}.
    */
   public static interface Traverser
   {
      /**
       * Process the given group node. 
       * @param group the group node that is currently being traversed
       * @return the processing result
       */
      public boolean processGroup(DataGroupNode group);
      
      /**
       * Process the given value node. 
       * @param item the value node that is currently being traversed
       * @return the processing result
       */
      public boolean processItem(DataValueNode item);
   }
   
   /*===================
    * Instance data
    *===================*/

   /**
    * The node local name.
    */
   public final String name;
   
   /**
    * The modified state of the node.
    */
   protected boolean modified = false;
   
   /**
    * When set, direct modification through {@link #setValue(String, Object)}
    * is not allowed.
    */
   protected boolean writeLock = false;
   
   /*===============
    * Constructor
    *===============*/

   public DataNode(String n)
   {
      // The name is fixed for the node's lifetime, since the field is final.
      name = n;
   }

   /*====================
    * Misc. inspectors
    *====================*/
   
   /**
    * Returns the name of the node to identify it.
    * @return the node name
    */
   public String getName()
   {
      return name;
   }
   
   /**
    * Returns the current modified state of the node.
    * @return the current modified state
    * @see #isModifiedRecursive()
    */
   public boolean isModified()
   {
      return modified;
   }
   
   /**
    * Checks if the node is marked as modified. The default implementation is
    * the same as {@link #isModified()}.
    * @return true if this node has been modified
    */
   public boolean isModifiedRecursive()
   {
      // Subclasses with children may override this. The base version looks only at this node's
      // flag.
      return modified;
   }
   
   /**
    * Resets the modified state for a data node.
    */
   public void clearModified()
   {
      // This goes through setModified, so an override of setModified also sees clears.
      setModified(false);
   }

   /**
    * Sets the modified state.
    * @param mod the dirty flag
    */
   void setModified(boolean mod)
   {
      modified = mod;
   }
   

   /**
    * Returns this node if it is a value node; the default returns null.
    * @param name unused by the default implementation
    * @return the value node, or null
    */
   DataValueNode getValueSelf(String name)
   {
      // This serves as a typed cast. DataHandle and DataProvider detect the node kind by checking
      // this for null.
      return null;
   }
   
   /**
    * Returns this node if it is a group node; the default returns null.
    * @param name unused by the default implementation
    * @return the group node, or null
    */
   DataGroupNode getGroupSelf(String name)
   {
      // A null result here is how callers such as the DataHandle constructor reject a path that
      // does not lead to a group node.
      return null;
   }
   
   /**
    * Sets the write lock that blocks direct modification of the node.
    * @param lock the new lock state
    */
   void setWriteLock(boolean lock)
   {
      writeLock = lock;
   }

   
   /**
    * Returns the child nodes matching the given name and predicate. The
    * default implementation returns null.
    * @param name the child node name
    * @param predicate the predicate to match
    * @return the matching child nodes, null by default
    */
   public List<DataNode> getChildNodes(String name, DataPredicate predicate)
   {
      // Callers must expect null from node types that have no children.
      return null;
   }
   
   /**
    * The default adds nothing, so for node types that do not override this, path lookups below
    * them stay empty.
    */
   void getNodes(List<DataNode> result, DataPath path)
   {
   }

   /**
    * Checks if any node matches the given predicate.
    * @param predicate an expression to test on
    * @return true if any nodes were found
    */
   abstract boolean contains(DataPredicate predicate);

   
   /**
    * Processes the node with the given {@link DataNode.Traverser}.
    * @param proc the Traverser doing the processing
    * @return the processing result
    */
   public abstract boolean process(Traverser proc);

   /*======================
    * Internal modifiers
    *======================*/

   /**
    * Sets the value of the named node.
    * @param name the value node name
    * @param value the value to set
    * @return the result of the set operation
    * @throws TransactionException if the node is write locked
    */
   public boolean setValue(String name, Object value)
   {
      // not allowed to set data directly from a node if write locked
      if(writeLock)
         throw new TransactionException("Can't modify DataNode directly");

      // The write lock guards only this public entry point. setValueImpl itself does not check it,
      // and this path always passes isDeep as false.
      return setValueImpl(name, value, false);
   }


   /**
    * Clones the current data node.
    * @param mod whether only modified nodes are cloned
    * @return the clone
    */
   public abstract DataNode cloneNode(boolean mod);

   /*======================
    * Conversion operators
    *======================*/

   /**
    * Get node with the given name as a Boolean (if found).
    * @param name the node name to evaluate
    * @return the associated boolean value
    * @throws DataNotFoundException if the node was not found
    */
   public abstract boolean getBoolean(String name)
      throws DataNotFoundException;

   /**
    * Get node with the given name as a Boolean, or return the given default
    * if the node does not exist.
    * @param name the node name/path to evaluate
    * @param deffa the failsafe return
    * @return the associated boolean value, or the default value
    */
   public abstract boolean getBoolean(String name, boolean deffa);

   /**
    * Get node with the given name as a Double (if found).
    * @param name the node name to evaluate
    * @return the associated double value
    * @throws DataNotFoundException if the node was not found
    */
   public abstract double getDouble(String name)
      throws DataNotFoundException;

   /**
    * Get node with the given name as a Double, or return the given default
    * if the node does not exist.
    * @param name the node name/path to evaluate
    * @param defa the failsafe return
    * @return the associated double value, or the default value
    */
   public abstract double getDouble(String name, double defa);

   /**
    * Get node with the given name as a Float (if found).
    * @param name the node name to evaluate
    * @return the associated float value
    * @throws DataNotFoundException if the node was not found
    */
   public abstract float getFloat(String name)
      throws DataNotFoundException;

   /**
    * Get node with the given name as a Float, or return the given default
    * if the node does not exist.
    * @param name the node name/path to evaluate
    * @param defa the failsafe return
    * @return the associated float value, or the default value
    */
   public abstract float getFloat(String name, float defa);

   /**
    * Get node with the given name as an Integer, or return the given default
    * if the node does not exist.
    * @param name the node name to evaluate
    * @param defa the failsafe return
    * @return the associated int value, or the default value
    */

   public abstract int getInt(String name, int defa);

   /**
    * Get node with the given name as a Long (if found).
    * @param name the node name to evaluate
    * @return the associated long value
    * @throws DataNotFoundException if the node was not found
    */
   public abstract long getLong(String name)
      throws DataNotFoundException;

   /**
    * Get node with the given name as a Long, or return the given default
    * if the node does not exist.
    * @param name the node name/path to evaluate
    * @param defa the failsafe return
    * @return the associated long value, or the default value
    */
   public abstract long getLong(String name, long defa);

   /**
    * Get node with the given name as a String (if found).
    * @param name the node name to evaluate
    * @return the associated value
    * @throws DataNotFoundException if the node was not found
    */
   public abstract String getString(String name)
      throws DataNotFoundException;

   /**
    * Get node with the given name as a String, or return the given default
    * if the node does not exist.
    * @param name the node name to evaluate
    * @param defa the failsafe return
    * @return the associated value, or the default value
    */
   public abstract String getString(String name, String defa);
   
   
   /*==========================
    * Meta-data related methods
    *==========================*/

   /**
    * Returns true if the node is valid.
    * @return the validity state
    */
   public abstract boolean isValid();
   
   /**
    * Returns the meta-data for this node.
    * @return the meta-data node
    */
   public abstract MetaNode getMetaNode();
   
   /**
    * Sets the meta-data of this node.
    * @param meta the meta-data to bind to this node
    * @return the result of the operation
    */
   abstract boolean setMetaImpl(MetaNode meta);

   
   /**
    * Sets the value of the named node.
    * @param name the name of the item to set
    * @param value the new value
    * @param isDeep implementation specific flag
    * @return the result of the operation
    */
   abstract boolean setValueImpl(String name, Object value, boolean isDeep);
}
