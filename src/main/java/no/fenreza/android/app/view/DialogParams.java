package no.fenreza.android.app.view;

/**
 * Set of parameters to be applied to dialog instance
 */
public class DialogParams {
	int soundResource=0;
	/**
	 * Default priority; 7 or higher launches the main activity when no activity is present.
	 */
	int priority = 3;
	/**
	 * 0 disables priority reduction.
	 */
	long priRedTime = 0;
	/**
	 * Absolute epoch ms compared with System.currentTimeMillis; 0 means no timeout.
	 */
	long timeout = 0;
	/**
	 * Persistent dialogs keep their dialog objects after removal.
	 */
	boolean persistent = false;
	/**
	 * A non-queueable dialog is dropped rather than queued when outranked.
	 */
	boolean queueable = true;
	/**
	 * A locked dialog ignores the cancel flags, timeout and priority reduction.
	 */
	boolean locked = false;
	boolean cancelBack = true;
	boolean cancelInside = false;
	boolean cancelOutside = false;

	/** Set the sound resource ID */
	public void setSound (int resid) {
		soundResource = resid;
	}
	
	/**
	 * Set the dialog's message priority.
	 * @param pri Priority value.
	 */
	public void setPriority (int pri) {
		priority = pri;
	}

	/**
	 * Set the dialog's message priority and reduction time.
	 * Initiates periodic priority reduction timer.
	 * @param priority Priority value.
	 * @param reductionTime Time, in ms, between priority reductions. 
	 */
	public void setPriority (int priority, long reductionTime) {
		this.priority = priority;
		this.priRedTime = reductionTime;
	}
	
	/**
	 * Set a dialog timeout based on absolute system time (unix epoch).
	 * When the timeout is due, the current dialog is removed. If there is another dialog queued, 
	 * that will become active.
	 * The timeout does not end a lock. 
	 * @param absoluteMillis Absolute time of timeout, in epoch ms. 0 disables timeout.
	 */
	public void setAbsoluteTimeout (long absoluteMillis) {
		timeout = absoluteMillis;
	}
	
	/**
	 * Set dialog presentation flags.
	 * @param queueable True/false.
	 * @param persistent True/false.
	 * @param locked True/false.
	 */
	public void setFlags (boolean queueable, boolean persistent, boolean locked) {
		this.queueable = queueable;
		this.persistent = persistent;
		this.locked = locked;
	}
	
	/**
	 * Adjust the dialog's cancelable properties.
	 * This has no effect on a locked dialog.
	 * @param back Set on/off when user presses Back button.
	 * @param insideTouch Set on/off when user clicks inside dialog area (default false).
	 * @param outsideTouch Set on/off when user clicks outside dialog area (default false).
	 */
	public void setCancelable (boolean back, boolean insideTouch, boolean outsideTouch) {
		this.cancelBack = back;
		this.cancelInside = insideTouch;
		this.cancelOutside = outsideTouch;
	}

}
