package no.fenreza.lib.dm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *   MetaGroupNode cannot hold data, and therefore need not implement the DataNode interface.
 *   
 *   MetaGroupNode extends MetaNode so that objects of this class can be stored
 *   in the node structure individually like MetaItemNodes.
 */

public class MetaGroupNode extends MetaNode implements Iterable<MetaNode> {
	/**
	 * Order is insertion order. A replacement keeps the slot of the node it replaces.
	 */
	List<MetaNode> childNodes;

	public MetaGroupNode(String name) {
		super(name);
		childNodes = new ArrayList<>();
	}

	public MetaGroupNode(String name, int cardinality) {
		super(name);
		this.cardinality = cardinality;
		childNodes = new ArrayList<>();
	}

	@Override
	public Iterator<MetaNode> iterator() {
		return childNodes.iterator();
	}
	
	/**
	 * Put a MetaItemNode or MetaGroupNode or any other instance derived from MetaNode into this group node. 
	 * If a node with the same name exists, it is replaced. Otherwise a new node is appended.
	 */
	public MetaGroupNode putNode(MetaNode node) {
		for (int i = 0; i < childNodes.size(); ++i) {
			if (childNodes.get(i).name.equals(node.name)) {
				childNodes.set(i,  node);
				return this;
			}
		}
		// node name does not exist, so put it as last		
		childNodes.add(node);
		return this;
	}
	
	public MetaNode getNode(String nodeName) {
		for (MetaNode node : childNodes) {
			if (node.name.equals(nodeName)) {
				return node;
			}
		}
		return null;
	}
	
	/**
	 * Walks the path one name at a time and descends only through groups. A missing name yields
	 * null, as does a path with no names.
	 */
	public MetaNode findNode(String path) {
		DataPath dp = new DataPath(path);
		MetaNode m = null;
		// assume we are at the meta group node
		MetaGroupNode parent = this;
		while (dp.moreLeft() && parent != null) {
			m = parent.getNode(dp.getFrontName());
			if (m instanceof MetaGroupNode)
				parent = (MetaGroupNode) m;
			else
				parent = null;
		}
		return dp.moreLeft() ? null : m;
	}
	
	/**
	 * Removes only the first node with that name and returns it, or returns null.
	 */
	public MetaNode removeNode(String nodeName) {
		for (int i = 0; i < childNodes.size(); ++i) {
			if (childNodes.get(i).name.equals(nodeName))
				return childNodes.remove(i);
		}
		return null;
	}

	/**
	 * The root group is always built, whatever its cardinality. Children follow their own rules.
	 */
	public DataGroupNode createData(boolean createAll) {
		DataGroupNode result = new DataGroupNode(this);
		for (MetaNode m : childNodes) {
			m.createData (result, createAll);
		}
		return result;
	}

	@Override
	public void createData(DataGroupNode parent, boolean createAll) {
		// An optional group is skipped entirely, with all its children, unless createAll is set.
		if (isRequired() || createAll) {
			DataGroupNode group = new DataGroupNode(this);
			for (MetaNode m : childNodes) {
				m.createData(group, createAll);
			}
			parent.addNodeRaw(group);
		}
	}

}
