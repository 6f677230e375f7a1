/*
 * Defines how positions, events and tracks are stored by registering one definition for each with
 * the DataManager base and then initializing it with the Android context. The position definition
 * is built first because the event definition embeds it as a nested object. initialize(c) runs
 * only after all three addDataDef calls, so every definition is known before the store is set up.
 * Each addField pairs a property name with a storage column name and a value type.
 */
package no.fenreza.tracker.db;

import android.content.Context;

import no.fenreza.android.data.manager.BasicDataDef;
import no.fenreza.android.data.manager.BasicDataDef.DataType;
import no.fenreza.android.data.manager.DataManager;
import no.fenreza.tracker.Track;
import no.fenreza.tracker.TrackerEvent;
import no.fenreza.tracker.TrackerPos;

public class TrackerDatabase extends DataManager  {
	
	public TrackerDatabase(Context c) {
		super("TrackerDatabase", 5);
		
		// The third argument equals the number of addField calls made on this definition below
		// (nine here), and the fourth equals the number of addObject calls (none here).
		BasicDataDef<TrackerPos> posdef = new BasicDataDef<TrackerPos>("position", TrackerPos.class, 9, 0, false);
		posdef.setDatabaseName("position");
		posdef.addField(null, "id", null, DataType.Long);
		posdef.addField("Timestamp", "timestamp", null, DataType.Date);
		posdef.addField("Latitude", "latitude", null, DataType.Double);
		posdef.addField("Longitude", "longitude", null, DataType.Double);
		posdef.addField("Margin", "margin", null, DataType.Float);
		posdef.addField("Provider", "provider", null, DataType.Integer);
		posdef.addField("Speed", "speed", null, DataType.Float);
		posdef.addField("Altitude", "altitude", null, DataType.Float);
		posdef.addField("Heading", "heading", null, DataType.Float);
		addDataDef(posdef);
		
		// Eight plain fields plus the one embedded position give the 8 and 1 passed here.
		BasicDataDef<TrackerEvent> eventdef = new BasicDataDef<TrackerEvent>("event", TrackerEvent.class, 8, 1, false);
		eventdef.setDatabaseName("event");
		eventdef.addField("Id", "id", null, DataType.Long);
		eventdef.addField("DeviceId", "uuid", null, DataType.String);
		eventdef.addField("Type", "type", null, DataType.Integer);
		eventdef.addField("Timestamp", "timestamp", null, DataType.Date);
		eventdef.addField("BatteryLevel", "battery", null, DataType.Integer);
		eventdef.addField("AccessLevel", "level", null, DataType.Integer);
		eventdef.addField("SendStatus", "status", null, DataType.Integer);
		eventdef.addField("PropertyString", "propStr", null, DataType.String);
		// Embeds posdef, so posdef must already be fully defined when this line runs.
		eventdef.addObject("Position", "position", null, posdef, true, false);
		addDataDef(eventdef);
		
		// Seven plain fields and no embedded objects, matching the 7 and 0.
		BasicDataDef<Track> trackdef = new BasicDataDef<Track>("track", Track.class, 7, 0, false);
		trackdef.setDatabaseName("track");
		// The start and stop events are stored as plain Long values, not as embedded event
		// objects.
		trackdef.addField("Id", "id", null, DataType.Long);
		trackdef.addField("Name", "name", null, DataType.String);
		trackdef.addField("Persistence", "persist", null, DataType.Integer);
		trackdef.addField("StartEvent", "startev", null, DataType.Long);
		trackdef.addField("StopEvent", "stopev", null, DataType.Long);
		trackdef.addField("StartTime", "starttime", null, DataType.Date);
		trackdef.addField("StopTime", "stoptime", null, DataType.Date);
		addDataDef(trackdef);
		
		initialize(c);
	}

}
