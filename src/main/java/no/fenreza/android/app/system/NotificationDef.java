/*
 * Holds a notification's label resource plus an optional sound URI, vibration pattern, LED colour
 * and timing, insistent flag and view id; code in the same package reads the fields directly.
 */
package no.fenreza.android.app.system;

public class NotificationDef {
	
	int labelRes;
	
	String soundUri = null;
	long[] vibrate = null;
	int ledARGB = 0, ledOnMS = 0, ledOffMS = 0;
	boolean insistent = false;
	
	String viewId = null;
	
	public NotificationDef(int labelRes) {
		this.labelRes = labelRes;
	}
	
	public void setSound(String soundUri) {
		this.soundUri = soundUri;
	}
	
	public void setVibrate(long[] vibrate) {
		this.vibrate = vibrate;
	}
	
	public void setLed(int ledARGB, int ledOnMS, int ledOffMS) {
		this.ledARGB = ledARGB;
		this.ledOnMS = ledOnMS;
		this.ledOffMS = ledOffMS;
	}
	
	public void setInsistent(boolean insistent) {
		this.insistent = insistent;
	}

}
