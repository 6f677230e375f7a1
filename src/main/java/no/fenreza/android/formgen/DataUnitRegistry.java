/*
 * Looks up a DataUnit by its id; the factory hands it to inputs.
 */
package no.fenreza.android.formgen;

public interface DataUnitRegistry {
	public DataUnit getDataUnit(int id);
}
