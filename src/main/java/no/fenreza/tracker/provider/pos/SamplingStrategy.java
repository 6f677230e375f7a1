/*
 * Tracks the state of one position sampling run as a bitmask and reports it to a SamplingListener
 * under a fixed id. activate and deactivate bracket the run and call the subclass hooks doStart
 * and doStop. While the run is active, onLocation, onStatus and onTimeout update the bits and
 * notify the listener only when the status byte has changed; onLocation also forwards every
 * position. The late flag is set by a timeout and cleared by the next location, and until then it
 * keeps the optimal bit off.
 */
package no.fenreza.tracker.provider.pos;

import android.location.Location;
import android.os.Handler;

import no.fenreza.lib.util.ServiceStatus;

public abstract class SamplingStrategy {
	
	public interface SamplingListener {
		public void onPosition(int i, Location p, boolean optimal);
		public void onStatus(int i, byte s);
	}
	
	protected byte status = 0; // bitmap 1=ok, 2=started, 4=optimal, 8=error, 16=paused
	/**
	 * -1 means no snapshot has been taken yet; onStatus then uses the current status as its
	 * comparison base.
	 */
	protected byte oldStatus = -1;
	protected float wantedAcc;
	protected boolean late;
	protected long interval;
	protected long intMargin;
	final int id;
	final APIListener posAPI;
	final SamplingListener listener;
	final Handler handler;
	
	public SamplingStrategy(int id, APIListener posAPI, SamplingListener listener) {
		this.id = id;
		this.posAPI = posAPI;
		this.listener = listener;
		this.handler = new Handler();
	}
	
	public void activate(long interval, long intMargin, float wantedAcc) {
		// A second activate while started is ignored, so interval, margin and accuracy keep their
		// first values until deactivate.
		if ((status & 0x02) != 0) return;
		this.interval = interval;
		this.intMargin = intMargin;
		this.wantedAcc = wantedAcc;
		this.oldStatus = status;
		status |= 0x02; 	// started
		status |= 0x10;  	// paused
		status &= ~0x01; 	// not ok
		status &= ~0x08; 	// no errors
		this.late = false;
		
		// The listener always gets a report from the onStatus call below, because oldStatus was
		// captured before the started bit was set and onStatus never touches that bit.
		doStart();
		onStatus(posAPI.status);
	}
	
	public void deactivate() {
		// Only a started run is stopped; the optimal and error bits survive deactivation, and the
		// listener is told without any change check.
		if ((status & 0x02) == 0) return;
		doStop();
		status &= ~0x02; 	// not started
		status &= ~0x10;	// not paused
		status &= ~0x01; 	// not ok
		listener.onStatus(id, status);
	}
	
	public byte getStatus() {
		return status;
	}
	
	public boolean isActive() {
		return (status & 0x02) != 0;
	}
	
	/***************************************************
	 * EVENTS 
	 ***************************************************/
	
	protected void onLocation(Location loc) {
		// A fix is optimal only when no timeout has passed since the last fix and its accuracy is
		// at most wantedAcc; for example, with wantedAcc 20 an accuracy of 15 is optimal and 25 is
		// not.
		boolean optimal = (!late && loc.getAccuracy() <= wantedAcc);
		oldStatus = status;
		// doLocation runs before the bits change, so the subclass still sees the previous status.
		doLocation(optimal);
		late = false;
		if (optimal) status |= 0x04; else status &= ~0x04; 	// optimal pos?
		status &= ~0x08; 						 			// no error
		status |= 0x01;				      				 	// ok
		if (oldStatus != status)
			listener.onStatus(id, status); 
		listener.onPosition(id, loc, optimal);
	}
	
	protected void onStatus(int s) {
		if (oldStatus == -1) oldStatus = status;
		if (s == ServiceStatus.STATUS_CAT_FULLY_FUNCTIONAL && !late) status |= 0x04; else status &= ~0x04;
		if (s == ServiceStatus.STATUS_CAT_ERROR) {
			status |= 0x08; 			// error
			status |= 0x01;
		} else if (s == ServiceStatus.STATUS_CAT_PARTIALLY_FUNCTIONAL) {
			status &= ~0x08; 			// no error!
		}
		if (status != oldStatus) listener.onStatus(id, status);
	}
	
	protected void onTimeout() {
		// The optimal and error bits are cleared together, and only when optimal was set, so an
		// error without optimal stays.
		late = true;
		oldStatus = status;
		if ((status & 0x04) != 0) {
			status &= ~0x04; // no longer optimal
			status &= ~0x08; // no longer error
		}
		if (status != oldStatus) listener.onStatus(id, status);
	}
	
	protected abstract void doStart();
	protected abstract void doStop();
	protected abstract void doLocation(boolean optimal);
}
