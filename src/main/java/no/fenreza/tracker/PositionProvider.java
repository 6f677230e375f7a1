package no.fenreza.tracker;

/**
 * Interface for position information providers.
 */
public interface PositionProvider {
	/**
	 * Get current position.
	 *
	 * @return position
	 */
	public TrackerPos getCurrentPos();

	/**
	 * Request latest position information.
	 */
	public void updatePosition();

	/**
	 * Add a listener for position change events.
	 *
	 * @param listener Listener to add
	 * @see PositionListener
	 */
	public void addListener(PositionListener listener);

	/**
	 * Remove a listener for position change events.
	 *
	 * @param listener Listener to remove
	 */
	public void removeListener(PositionListener listener);

	/**
	 * Copies and clears the listener list of this position provider into
	 * the supplied instance. Used when a PositionProvider is replaced.
	 *
	 * @param other Provider receiving the listeners
	 */
	public void transferListeners(PositionProvider other);

	/**
	 * Simple interface to listen to position changes.
	 */
	public interface PositionListener {
		/**
		 * Receive an updated position.
		 *
		 * @param pos New position state
		 */
		public void onPosition(TrackerPos pos);
	}
}
