package no.fenreza.lib.dl;

/**
 * Interface definition for a data element that is probably stored in our DataLayer Database.
 *
 * @param T The concrete subclass to compare to, to avoid type problems.
 */
public interface DataItem<T> extends Comparable<T>
{
	/**
	 * Used to match items by id; updateData associates new values with stored items by this id.
	 */
	public long getId();
}
