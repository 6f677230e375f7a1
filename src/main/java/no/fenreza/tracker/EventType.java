package no.fenreza.tracker;

/**
 * Each type carries the string name of the event.
 */
public enum EventType {
	/** GPS position received */
	NEWPOS("position"),
	/** GPS signal lost */
	POS_TIMEOUT("gpsSignalLost"),
	/** Tracking started */
	START_TRACK("startedTracking"),
	/** Tracking ended */
	STOP_TRACK("stoppedTracking"),
	/**
	 * Types with a null name return null from eventName(), so callers must handle null.
	 */
	PAUSE_TRACK(null),
	RESUME_TRACK(null),
	
	HEARTBEAT("heartbeat"),
	SERVER_ACK(null),
	
	/** Battery level low */
	LOWBAT("lowBattery"),
	/** Charger plugged into device */
	POWER_CON("chargerOn"),
	/** Charger plugged out of device */
	POWER_DECON("chargerOff"),
	BUTTON_PRESSED("buttonPressed"),
	WIFI(null),
	RFID(null),
	BEACON(null),
	QR_CODE(null),
	MOVING("motion"),
	STATIONARY("stationary"),
	FALL("fall"),
	ROUTE_DEVIATION(null),
	BLOOD_PRESSURE(null),
	WEIGHT(null);
	
	private final String eventName;
	EventType(String eventStr) {
		this.eventName = eventStr;
	}
	public String eventName() {
		this.ordinal();
		return this.eventName;
	}
}
