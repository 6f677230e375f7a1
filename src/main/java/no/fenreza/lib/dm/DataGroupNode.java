/*
 * Keeps an ordered list of child nodes and, optionally, a meta group node that says which children
 * are allowed, required or repeatable. Reads go through getChildNodes and the path lookups, which
 * match children by name and then by an index or expression predicate. The typed getters return
 * the first child that yields a value node for the name. Writes go through the *Impl methods,
 * which honour the meta node's readOnly flag unless called as internal, enforce cardinality and
 * set the modified flag on this node and on new children. The writeLock flag is pushed down to
 * every child, and addNode and addNodeRaw throw while it is set.
 */
package no.fenreza.lib.dm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Group node in a data tree, holding a list of child nodes
 */
public class DataGroupNode extends DataNode {

    /**
     * Schema for this group. When null, any child may be added and isValid only checks the
     * children recursively.
     */
    MetaGroupNode meta = null;
    /**
     * Children in insertion order. Several may share a name, and index predicates count positions
     * among same-named children only.
     */
    List<DataNode> childNodes = new ArrayList<DataNode>();
    
    /**
     * Empty constructor
     */
    public DataGroupNode()
    {
       super("");
    }
 
    /**
     * Constructor with node name
     * @param name Node name
     */
    public DataGroupNode(String name)
    {
       super(name);
    }
 
    /**
     * Constructor with meta group node
     * @param meta Meta group node
     */
    public DataGroupNode(MetaGroupNode meta)
    {
       // The name is read from meta before it is stored, so a null meta here fails at once.
       super(meta.name);
       this.meta = meta;
    }

    @Override
    public DataNode cloneNode(boolean modifiedOnly)
    {
       // Only the name is passed on, so the clone's meta field stays null.
       DataGroupNode cloned = new DataGroupNode(name);
       if(!modifiedOnly)
       {
          // Full clone: every child is deep-copied with modifiedOnly false, whatever its flags.
          for(DataNode n: childNodes)
             cloned.childNodes.add(n.cloneNode(false));
       }
       else
       {
          // Records names already handled as lists, so a repeated name is processed once as a
          // whole set.
          Set<String> childNames = new HashSet<String>();
          for(DataNode n: childNodes)
          {
             if(childNames.contains(n.name))
                continue;
             MetaNode met = meta==null?null:meta.getNode(n.name);
             List<DataNode> array = getChildNodes(n.name, null);
             
             // A name counts as a list when more than one child has it or the meta entry is
             // multiple. The whole list is then copied if any element is modified, so the clone
             // holds either the full list or none of it. Example: children a, b, b with only the
             // second b modified gives a clone with both b nodes in full; a is included only if it
             // is itself modified.
             if(array.size() > 1 || (met != null && met.isMultiple()))
             {
                boolean mod = false;
                for(DataNode m: array)
                {
                   if(m.modified)
                      mod = true;
                }
                if(mod)
                {
                   for(DataNode m: array)
                   {
                      cloned.childNodes.add(m.cloneNode(false));
                   }
                }
                childNames.add(n.name);
             }
             else
             {
                // A single child is copied only when its own flag is set, and the copy recurses
                // with modifiedOnly, so only changed descendants follow it.
                if(n.modified)
                   cloned.childNodes.add(n.cloneNode(true));
             }
          }
       }
       return cloned;
    }

    @Override
    public MetaNode getMetaNode()
    {
       return meta;
    }
    
    @Override
    public boolean isModifiedRecursive()
    {
       // Visits every child without stopping early. A modified descendant sets this node's own
       // flag as a side effect, and the flag then stays true until setModified(false).
       for(DataNode node: childNodes)
       {
          if(node.isModifiedRecursive())
             modified  = true;
       }
       return modified;
    }

    @Override
    void setModified(boolean mod)
    {
       // Sets or clears the flag on the whole subtree, not just this node.
       modified = mod;
       for(DataNode node: childNodes)
       {
          node.setModified(mod);
       }
    }
    
   @Override
   public boolean isValid()
   {
      // Checks the meta rules first, then recurses into the children, and returns false at the
      // first failure.
      boolean valid = false;
      if(meta != null)
      {
         for(int i=0; i < meta.childNodes.size(); i++)
         {
            MetaNode m = meta.childNodes.get(i);
            // Meta children with cardinality 2 are left out of the count check.
            if(m.cardinality == 2)
               continue;
            int count = childNodes(m.name);
            // A required entry with zero instances, or a non-multiple entry present twice, makes
            // the group invalid. Children whose names are unknown to the meta node are not counted
            // here, but they are still validated in the loop below.
            if((m.isRequired() && count == 0) ||
               (count  > 1 && !m.isMultiple()))
               return valid;
         }
      }
      
      for(DataNode node: childNodes)
      {
         if(!node.isValid())
            return valid;
      }
      
      valid = true;
      return valid;
   }

   @Override
   DataGroupNode getGroupSelf(String name)
   {
      // A null name matches any group. Otherwise the name must match exactly.
      return (name == null || name.equals(this.name)) ? this : null;
   }
   
    @Override
    void setWriteLock(boolean lock)
    {
       // Applies the lock to the entire subtree.
       writeLock = lock;
       for(DataNode n: childNodes)
          n.setWriteLock(writeLock);
    }
    
    public int childNodes()
    {
       // Total over all names, unlike the overload below that counts one name.
       return childNodes.size();
    }

    public int childNodes(String nodeName)
    {
       // Counts exact name matches. Validation, setMetaImpl and addNodeImpl all rely on this count
       // to enforce cardinality.
       int i=0;
       for(DataNode n: childNodes)
       {
          if(n.name.equals(nodeName))
             i++;
       }
       return i;
    }

    public DataNode getChildNode(int index)
    {
       // An out-of-range index returns null rather than throwing.
       if(index >= 0 && index < childNodes.size())
          return childNodes.get(index);
       return null;
    }
    
    @Override
    public List<DataNode> getChildNodes(String nodeName, DataPredicate predicate)
    {
       // Filters by name first (a null name matches all), then by predicate. A null predicate
       // keeps every match, an expression keeps children for which contains holds, and an index
       // keeps only the i-th name match, counting from 1. Example: children x, y, x with name x
       // and index 2 count x as 1 and the third child as 2, so only the third child is returned. A
       // predicate with neither an expression nor a positive index returns nothing.
       List<DataNode> result = new ArrayList<DataNode>();
       int i = 0;
       for(DataNode node: childNodes)
       {
          if(nodeName == null || nodeName.equals(node.name))
          {
             if(predicate == null)
             {
                result.add(node);
             }
             else if(predicate.hasExpression())
             {
                // Each child is tested against its own clone of the predicate, so predicate state
                // is not shared between tests.
                if(node.contains(predicate.clonePredicate()))
                   result.add(node);
             }
             else if(predicate.getIndex() > 0)
             {
                i++;
                if(predicate.getIndex() == i)
                   result.add(node);
             }
          }
       }
       return result;
    }
        
    @Override
    boolean contains(DataPredicate predicate)
    {
       boolean found = false;
       // Only the first child named by the predicate's front segment is tested, and its answer is
       // returned even if a later same-named child would match. A null or empty front name gives
       // false.
       String frontId = predicate.getFrontPathName();
       if(frontId != null && !frontId.equals(""))
       {
          for(int c=0; c<childNodes.size(); c++)
          {
             DataNode node = childNodes.get(c);
             if(frontId.equals(node.name))
                return node.contains(predicate.clonePredicate());
          }
       }
       return found;
    }
    
    public List<DataNode> getNodes(String path)
    {
       List<DataNode> result = new ArrayList<DataNode>();
       // A null or empty path gives an empty list without building a DataPath.
       if(path != null && path.length() > 0)
          getNodes(result, new DataPath(path));
       return result;
    }
    
    @Override
    void getNodes(List<DataNode> result, DataPath path)
    {
       // Resolves the first path step to the matching children. At the last step these children
       // are collected; otherwise each one descends with a cloned path, so every sibling starts
       // from the same remaining path.
       String frontName = path.getFrontName();
       String pred = path.getFrontPredicate();
       
       List<DataNode> children;
       if(pred != null && !pred.equals(""))
          children = getChildNodes(frontName, new DataPredicate(pred));
       else
          children = getChildNodes(frontName, null);
       
       for(DataNode dn: children)
       {
          if(!path.moreLeft())
             result.add(dn);
          else
             dn.getNodes(result, path.clonePath());
       }
    }

    /**
     * Appends with no meta checks, cardinality checks or flag changes, unlike addNode. It is still
     * rejected under the write lock.
     */
    public DataGroupNode addNodeRaw(DataNode node)
    {
       if(writeLock)
          throw new TransactionException("Can't modify DataNode directly");
       childNodes.add(node);
       return this;
    }

    public boolean addNode(DataNode node)
    {
       if(writeLock)
          throw new TransactionException("Can't modify DataNode directly");
       // Passes internal false, so a readOnly meta blocks the add.
       return addNodeImpl(node, false);
    }

    public boolean hasValue(String name)
    {
       DataValueNode item = null;
       // Stops at the first child whose getValueSelf returns a node for the name, so the earliest
       // match in list order wins.
       for(int i=0; i<childNodes.size() && item == null; i++)
       {
          DataNode node = childNodes.get(i);
          item = node.getValueSelf(name);
       }
       return item != null;
    }

    public Object getValue(String name) throws DataNotFoundException
    {
       DataValueNode item = null;
       for(int i=0; i<childNodes.size() && item == null; i++)
       {
          DataNode node = childNodes.get(i);
          item = node.getValueSelf(name);
       }
       // No matching child raises DataNotFoundException instead of returning null.
       if(item == null)
          throw new DataNotFoundException(name, 0);
       return item.getValue();
    }

    @Override
    public boolean getBoolean(String name) throws DataNotFoundException
    {
       // Typed getters share the same first-match scan. The one-argument forms throw
       // DataNotFoundException when nothing matches, the forms with defaultVal return it instead,
       // and the value node does the conversion.
       DataValueNode item = null;
       for(int i=0; i<childNodes.size() && item == null; i++)
       {
          DataNode node = childNodes.get(i);
          item = node.getValueSelf(name);
       }
       if(item == null)
          throw new DataNotFoundException(name, 0);
       return item.getBoolean(name);
    }
    
    @Override
    public boolean getBoolean(String name, boolean defaultVal)
    {
       DataValueNode item = null;
       for(int i=0; i<childNodes.size() && item == null; i++)
       {
          DataNode node = childNodes.get(i);
          item = node.getValueSelf(name);
       }
       return item != null?item.getBoolean(defaultVal):defaultVal;
    }

    @Override
    public int getInt(String name, int defaultVal)
    {
       DataValueNode item = null;
       for(int i=0; i<childNodes.size() && item == null; i++)
       {
          DataNode node = childNodes.get(i);
          item = node.getValueSelf(name);
       }
       return item != null?item.getInt(defaultVal):defaultVal;
    }
    
    @Override
    public long getLong(String name) throws DataNotFoundException
    {
       DataValueNode item = null;
       for(int i=0; i<childNodes.size() && item == null; i++)
       {
          DataNode node = childNodes.get(i);
          item = node.getValueSelf(name);
       }
       if(item == null)
          throw new DataNotFoundException(name, 0);
       return item.getLong(name);
    }
    
    @Override
    public long getLong(String name, long defaultVal)
    {
       DataValueNode item = null;
       for(int i=0; i<childNodes.size() && item == null; i++)
       {
          DataNode node = childNodes.get(i);
          item = node.getValueSelf(name);
       }
       return item != null?item.getLong(defaultVal):defaultVal;
    }
    
    @Override
    public float getFloat(String name) throws DataNotFoundException
    {
       DataValueNode item = null;
       for(int i=0; i<childNodes.size() && item == null; i++)
       {
          DataNode node = childNodes.get(i);
          item = node.getValueSelf(name);
       }
       if(item == null)
          throw new DataNotFoundException(name, 0);
       return item.getFloat(name);
    }
    
    @Override
    public float getFloat(String name, float defaultVal)
    {
       DataValueNode item = null;
       for(int i=0; i<childNodes.size() && item == null; i++)
       {
          DataNode node = childNodes.get(i);
          item = node.getValueSelf(name);
       }
       return item != null?item.getFloat(defaultVal):defaultVal;
    }
    
    @Override
    public double getDouble(String name) throws DataNotFoundException
    {
       DataValueNode item = null;
       for(int i=0; i<childNodes.size() && item == null; i++)
       {
          DataNode node = childNodes.get(i);
          item = node.getValueSelf(name);
       }
       if(item == null)
          throw new DataNotFoundException(name, 0);
       return item.getDouble(name);
    }
    
    @Override
    public double getDouble(String name, double defaultVal)
    {
       DataValueNode item = null;
       for(int i=0; i<childNodes.size() && item == null; i++)
       {
          DataNode node = childNodes.get(i);
          item = node.getValueSelf(name);
       }
       return item != null?item.getDouble(defaultVal):defaultVal;
    }
    
    @Override
    public String getString(String name) throws DataNotFoundException
    {
       DataValueNode item = null;
       for(int i=0; i<childNodes.size() && item == null; i++)
       {
          DataNode node = childNodes.get(i);
          item = node.getValueSelf(name);
       }
       if(item == null)
          throw new DataNotFoundException(name, 0);
       return item.getString(name);
    }
    
    @Override
    public String getString(String name, String defaultVal)
    {
       DataValueNode item = null;
       for(int i=0; i<childNodes.size() && item == null; i++)
       {
          DataNode node = childNodes.get(i);
          item = node.getValueSelf(name);
       }
       // This default form converts through getStr, not getString.
       return item != null?item.getStr(defaultVal):defaultVal;
    }

    @Override
    public boolean process(Traverser t)
    {
       // Pre-order walk: the traverser sees the group before its children. A false result from
       // processGroup or from any child stops the walk and is passed upward.
       boolean more = t.processGroup(this);
       for(int i=0; more && i<childNodes.size(); i++)
       {
          DataNode child = childNodes.get(i);
          more = child.process(t);
       }
       return more;
    }

    //************************************
    // Internal methods
    //************************************

    @Override
    boolean setMetaImpl(MetaNode meta)
    {
       boolean success = true;
       
       // A null meta clears the meta of the whole subtree as well as this node.
       if(meta == null)
       {
          for(DataNode n: childNodes)
             n.setMetaImpl(null);
          this.meta = null;
       }
       else if(meta instanceof MetaGroupNode)
       {
          // Each child receives the meta entry for its own name, which may be null for unknown
          // names. Children whose setMetaImpl returns false are dropped and the group is marked
          // modified.
          MetaGroupNode mgn = (MetaGroupNode)meta;
          Iterator<DataNode> it = childNodes.iterator();
          while(it.hasNext())
          {
             DataNode n = it.next();
             if(!n.setMetaImpl(mgn.getNode(n.name)))
             {
                it.remove();
                modified = true;
             }
          }
          // Cardinality is then enforced: a missing required entry is created through createData,
          // and a non-multiple name with several children has all of them removed. Example: meta
          // allows one id and the data holds two, so both are removed and none is recreated,
          // because the required branch only runs when the count is zero.
          for(MetaNode m: mgn.childNodes)
          {
             int count = childNodes(m.name);
             if(m.isRequired() && count == 0)
             {
                m.createData(this, false);
                modified = true;
             }
             else if(!m.isMultiple() && count > 1)
             {
                removeNodeImpl(m.name, true);
                modified = true;
             }
          }
          // Assigned last, after the children have been adjusted against mgn. A meta that is not a
          // group node leaves everything unchanged and returns false.
          this.meta = mgn;
       }
       else
          success = false;  // Not an applicable meta node!
       
       return success;
    }

    @Override
    boolean setValueImpl(String name, Object value, boolean internal)
    {
       boolean success = false;
       // Only the first child with the name is considered. If it yields no value node, as a group
       // would, the method returns false without adding anything.
       for(DataNode node : childNodes)
       {
          if(node.name.equals(name))
          {
             DataValueNode item = node.getValueSelf(name);
             if(item != null)
                success = item.setValue(value, internal);
             return success;
          }
       }
       // Reached only when no child has the name; a new value node is then added, subject to
       // addNodeImpl's rules.
       if(!success)
          success = addNodeImpl(new DataValueNode(name, value), internal);
       return success;
    }

    boolean setValuesImpl(String name, List<? extends Object> values, boolean internal)
    {
       boolean success;
       // Replaces every child of one name with one value node per list element. A readOnly group
       // refuses unless internal is set.
       if(meta != null && meta.readOnly && !internal)
          success = false;
       else
       {
          List<DataNode> nodes = getChildNodes(name, null);
          MetaNode m = meta != null ? meta.getNode(name) : null;
          if(m == null)
          {
             // Without a meta entry, differing counts remove the old nodes and append the new ones
             // at the end. Equal counts update in place by position and fall back to full
             // replacement if any old child is not a value node. Example: two tag nodes and values
             // [a, b, c] are replaced by three new nodes marked modified.
             if(nodes.size() != values.size())
             {
                removeNodeImpl(name, true);
                for(Object o: values)
                {
                   DataValueNode n = new DataValueNode(name, o);
                   n.modified = true;
                   n.writeLock = writeLock;
                   childNodes.add(n);
                }
                // For an empty list, modified is set only by removeNodeImpl, when something was
                // actually removed.
                if(values.size() > 0)
                   modified = true;
             }
             else
             {
                boolean ok = true;
                for(int i=0; i<nodes.size() && ok; i++)
                {
                   DataValueNode val = nodes.get(i).getValueSelf(null);
                   if(val != null)
                      val.setValue(values.get(i), internal);
                   else
                      ok = false;
                }
                if(!ok)
                {
                   removeNodeImpl(name, true);
                   for(Object o: values)
                   {
                      DataValueNode n = new DataValueNode(name, o);
                      n.modified = true;
                      n.writeLock = writeLock;
                      childNodes.add(n);
                   }
                   if(values.size() > 0)
                      modified = true;
                }
             }
             success = true;
          }
          else
          {
             // With a meta entry, only multi-valued item entries accept a list, and a readOnly
             // entry blocks unless internal is set.
             if(!m.isMultiple() || !(m instanceof MetaItemNode))
                success = false;
             else if(m.readOnly && !internal)
                success = false;
             else
             {
                MetaItemNode min = (MetaItemNode)m;
                if(min.type != null)
                {
                   for(Object o: values)
                   {
                      // Every non-null value must be exactly the meta type's class; a subclass
                      // fails because getClass is compared. The check runs before any node
                      // changes, so one bad value leaves the group untouched.
                      if(o != null && min.getDataType().DataClass != o.getClass())
                         return false;
                   }
                }
                // Replacement nodes take the meta item, so they carry their schema from creation.
                if(nodes.size() != values.size())
                {
                   removeNodeImpl(name, true);
                   for(Object o: values)
                   {
                      DataValueNode n = new DataValueNode(min, o);
                      n.modified = true;
                      n.writeLock = writeLock;
                      childNodes.add(n);
                   }
                   if(values.size() > 0)
                      modified = true;
                }
                else
                {
                   // NOTE: Should we also check if the values are the same?
                   for(int i=0; i<nodes.size(); i++)
                      nodes.get(i).setValueImpl(name, values.get(i), true);
                }
                success = true;
             }
          }
       }
       return success;
    }

   boolean addNodeImpl(DataNode node, boolean internal)
   {
      boolean success = false;
      // A node that already has a meta node is refused, and false is returned.
      if(node.getMetaNode() != null)
         ; // It already has a meta node assigned so we can't use it here
      else if(this.meta == null)
      {
         this.childNodes.add(node);
         node.setModified(true);
         node.setWriteLock(writeLock);
         modified = true;
         success = true;
      }
      else if(!meta.readOnly || internal)
      {
         // A name unknown to the meta is accepted as it is. A known name needs a multiple entry or
         // no existing child, and the node must accept the entry. Example: a single-valued name
         // that is already present makes the add return false.
         MetaNode m = meta.getNode(node.getName());
         if(m == null)
         {
            this.childNodes.add(node);
            node.setModified(true);
            node.setWriteLock(writeLock);
            modified = true;
            success = true;
         }
         else if(m.isMultiple() || childNodes(node.name) <= 0)
         {
            if(node.setMetaImpl(m))
            {
               this.childNodes.add(node);
               // setModified marks the whole new subtree, and the lock state is copied from this
               // group.
               node.setModified(true);
               node.setWriteLock(writeLock);
               modified = true;
               success = true;
            }
         }
      }
      return success;
   }

   /**
    * Merge in newNodes. If the node name is of a metadata node that allows multiple instances,
    * or there are several old or new nodes without metadata, all existing ones with the same
    * name are replaced. A single group node is merged recursively into the existing one.
    */
   boolean mergeNodesImpl(String name, List<DataNode> newNodes, boolean internal, boolean clone)
   {
      MetaNode m = meta==null?null:meta.getNode(name);      
      List<DataNode> nodes = getChildNodes(name, null);
      
      boolean replaceAll = false;

      // Multi-valued entries are always replaced as a set, but only internal calls may touch a
      // readOnly entry. Without meta, more than one old or new node also forces replacement.
      if(m != null && m.isMultiple())
      {
         if(m.readOnly && !internal)
            return false;
         replaceAll = true;
      }
      else if(m == null && (newNodes.size() > 1 || nodes.size() > 1))
      {
         replaceAll = true;
      }
      
      // If all old nodes can be replaced, no need to remove then add,
      // Just replace the values directly
      if(replaceAll && newNodes.size() == nodes.size())
      {
         // Equal-sized sets copy values by position and keep the existing nodes. A pair that is
         // not two value nodes falls through to removal and re-adding.
         boolean ok = true;
         for(int i=0; i<nodes.size() && ok; i++)
         {
            DataValueNode oldVal = nodes.get(i).getValueSelf(null);
            DataValueNode newVal = newNodes.get(i).getValueSelf(null);
            if(oldVal != null && newVal != null)
               oldVal.setValue(newVal.getValue(), internal);
            else
               ok = false;
         }
         if(ok)
            return true;
      }
      
      boolean success;
      
      if(replaceAll)
      {
         // Removes all same-named children, then adds the new ones with internal true. Cloning
         // keeps the caller's nodes out of this tree. A refused add makes the result false, but
         // the remaining nodes are still added.
         removeNodeImpl(name, true);
         success = true;
         for(DataNode n: newNodes)
         {
            if(clone)
               n = n.cloneNode(false);
            if(!addNodeImpl(n, true))
               success = false;
         }
      }
      else if(nodes.size() == 0 && newNodes.size() == 1)
      {
         // A value node without a value fills nothing: a missing node and a null value read the same.
         DataValueNode newVal = newNodes.get(0).getValueSelf(null);
         if(newVal != null && newVal.getValue() == null)
            return true;
         // A single new node with no old counterpart is added, honouring the caller's internal
         // flag.
         success = addNodeImpl(clone?newNodes.get(0).cloneNode(false):newNodes.get(0), internal);
      }
      else if(nodes.size() == 1 && newNodes.size() == 1)
      {
         DataValueNode oldVal = nodes.get(0).getValueSelf(null);
         DataValueNode newVal = newNodes.get(0).getValueSelf(null);
         // Two single value nodes: the new value is copied into the existing node and its setValue
         // result is returned.
         if(oldVal != null && newVal != null)
            return oldVal.setValue(newVal.getValue(), internal);
         if(oldVal == null && newVal == null)
         {
            // Two single groups merge recursively, once per distinct child name and with all new
            // instances of that name. Example: old {a=1} merged with new {a=2, b=3} updates a in
            // place and adds b.
            DataGroupNode oldGroup = (DataGroupNode)nodes.get(0);
            DataGroupNode newGroup = (DataGroupNode)newNodes.get(0);
            success = true;
            Set<String> childNames = new HashSet<String>();
            for(DataNode child: newGroup.childNodes)
            {
               if(!childNames.contains(child.name))
               {
                  boolean r = oldGroup.mergeNodesImpl(child.name, newGroup.getChildNodes(child.name, null), internal, clone);
                  if(!r)
                     success = false;
                  childNames.add(child.name);
               }
            }
         }
         else
            success = false;
      }
      else
         success = false; // Ambiguous case
      
      return success;
   }
   
   boolean setPathImpl(DataPath path, Object value, boolean internal)
   {
      String frontName = path.getFrontName();
      String pred = path.getFrontPredicate();
      
      DataNode childNode = null;
      
      boolean success; 
      // A List at the last path step sets all same-named children through setValuesImpl instead of
      // a single node.
      if(!path.moreLeft() && value != null && value instanceof List)
         success = setValuesImpl(frontName,(List<Object>)value,internal);
      else
      {
         // With a predicate, a missing match fails at once and nothing is created. Without one,
         // the first same-named child is used, and its absence leads to creation.
         if(pred != null && !pred.equals(""))
         {
            List<DataNode> children = getChildNodes(frontName, new DataPredicate(pred));
            if(children.size() <= 0)
               return false;
            childNode = children.get(0);
         }
         else
         {
            List<DataNode> children = getChildNodes(frontName, null);
            if(children.size() > 0)
               childNode = children.get(0);
         }
         
         if(childNode == null)
         {
            if(meta != null && meta.readOnly && !internal)
               success = false;
            else
            {
               // Item does not exist, so we have to build a new one
               MetaNode m = meta == null ? null : meta.getNode(frontName);
               
               boolean group;
               
               // Without meta, a non-null value at the last step gives a value node; anything else
               // gives a group, so intermediate steps and a null leaf create groups.
               if(m == null)
               {
                  // Without meta data, a value at the end of the path gives a value node
                  if(!path.moreLeft() && value != null)
                     group = false;  
                  else
                     group = true;   // Otherwise we create a group node
               }
               else if(m instanceof MetaGroupNode)
               {
                  if(!path.moreLeft() && value != null)
                     return false; // Can't assign a single value to a group node, fail

                  group = true; // Group node case is obvious
               }
               else
               {
                  if(path.moreLeft()) // Group node is required to build more of the path, fail
                     return false;
                  
                  group = false; // If no more path, we should assign a value node
               }
               
               if(group)
               {
                  DataGroupNode newNode;
                  if(m == null)
                     newNode = new DataGroupNode(frontName);
                  else
                     newNode = ((MetaGroupNode)m).createData(false);

                  newNode.setModified(true);
                  newNode.setWriteLock(writeLock);
                  childNodes.add(newNode);
                  modified = true;
                  // Creation continues down the remaining path, and each later step creates again.
                  // Example: path a/b/c with value 5 on an empty group with no meta creates group
                  // a, group b and value node c=5.
                  success = path.moreLeft() ? newNode.setPathImpl(path,value,internal): true;  
               }
               else
               {
                  DataValueNode newNode;
                  if(m == null)
                     newNode = new DataValueNode(frontName, value);
                  else
                  {
                     // Make sure we don't add a wrong type of value according to our meta data
                     MetaItemNode min = (MetaItemNode)m;
                     // The value must exactly match the item type's class, as in setValuesImpl; a
                     // null value skips the check.
                     if(min.type != null && value != null && min.type.DataClass != value.getClass())
                        return false;
                     newNode = new DataValueNode(min, value);
                  }
                  if(newNode == null)
                     success = false;
                  else
                  {
                     newNode.modified = true;
                     newNode.writeLock = writeLock;
                     childNodes.add(newNode);
                     modified = true;
                     success = true;
                  }
               }
            }
         } // end if child == null
         
         else if(path.moreLeft() && childNode instanceof DataGroupNode)
            success = ((DataGroupNode)childNode).setPathImpl(path, value, internal);
         else if(!path.moreLeft())
         {
            if(value == null)
               success = true; // What to do here?
            else
            {
               DataValueNode n = childNode.getValueSelf(null);
               success = (n == null) ? false : n.setValue(value, internal);
            }
         }
         else
            success =  false;  // Invalid path already here
      }
      return success;
   }
   
   boolean removeNodeImpl(String name, boolean internal)
   {
      boolean success;
      // Removes every child with the name and succeeds even when none is found. modified is set
      // only if something is removed.
      if(meta != null && meta.readOnly && !internal)
         success = false;
      else
      {
         Iterator<DataNode> it = childNodes.iterator();
         while(it.hasNext())
         {
            if(it.next().name.equals(name))
            {
               it.remove();
               modified = true;
            }
         }
         success = true;
      }
      return success;
   }

   boolean removePathImpl(DataPath path, boolean internal)
   {
      boolean success = true;
      String frontName = path.getFrontName();
      String pred = path.getFrontPredicate();
      DataPredicate predicate = null;
      
      if(pred != null && !pred.equals(""))
         predicate = new DataPredicate(pred);
      
      // Intermediate steps fan out to every matching group child, each with its own path copy.
      // Non-group matches are skipped, and readOnly is checked only in the group that does the
      // removal.
      if(path.moreLeft())
      {
         success = true;   // Is this good enough?
         List<DataNode> children = getChildNodes(frontName, predicate);
         for(DataNode n: children)
         {
            if(n instanceof DataGroupNode)
            {
               boolean r = ((DataGroupNode)n).removePathImpl(path.clonePath(), internal);
               if(!r)
                  success = false;  // Is this good enough?
            }
         }
      }
      else if(meta != null && meta.readOnly && !internal)
         success = false;
      else
      {
         // The index counter counts only children with the name, so index 2 removes the second x
         // even when other names sit between them. A predicate with neither an expression nor a
         // positive index removes nothing.
         int i = 0;
         Iterator<DataNode> it = childNodes.iterator();
         while(it.hasNext())
         {
            DataNode n = it.next();
            if(frontName.equals(n.name))
            {
               if(predicate == null)
               {
                  it.remove();
                  modified = true;
               }
               else if(predicate.hasExpression())
               {
                  if(n.contains(predicate.clonePredicate()))
                  {
                     it.remove();
                     modified = true;
                  }
               }
               else if(predicate.getIndex() > 0)
               {
                  i++;
                  if(predicate.getIndex() == i)
                  {
                     it.remove();
                     modified = true;
                  }
               }
            }
         }
      }
      return success;
   }
}
