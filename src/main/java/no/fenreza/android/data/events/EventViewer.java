package no.fenreza.android.data.events;

import java.util.Calendar;

/**
 * Adding the first viewer to a viewpoint activates it, and removing the last one deactivates it.
 */
public interface EventViewer {

	/**
	 * Callback when the data status of a Viewpoint changes.
	 */
	public void onDataStatus(String id, int state);
	
	/**
	 * Callback when viewable data is changed for a Viewpoint. 
	 */
	public void onViewpointUpdate(String id);
	
	/**
	 * Callback when internal time is updated, on Viewpoint activation
	 * and on each timer tick.
	 */
	public void onTimeUpdate(Calendar cal);
	
}
