/*
 * Base of the meta descriptions: a name, cardinality bit flags and a read-only flag, with
 * createData left to subclasses.
 */
package no.fenreza.lib.dm;

public abstract class MetaNode {
	public final String name;
	/**
	 * Bit 1 means required and bit 2 means multiple; the default 1 is required and single, and 3
	 * is required and multiple.
	 */
	int cardinality = 1;
	boolean readOnly = false;

	public MetaNode(String name) {
		this.name = name;
	}

	public int getCardinality() { return cardinality; };

	public boolean isRequired() {
		return (cardinality & 1) != 0;
	}

	public boolean isMultiple() {
		return (cardinality & 2) != 0;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public abstract void createData(DataGroupNode parent, boolean createAll);
}
