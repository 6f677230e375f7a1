/*
 * Turns a queue of tracker events into one JSON observation-set document for an HTTP POST, and
 * turns the JSON reply back into a data tree. The constructor sets the transaction up as a POST
 * with an application/json content type and prepares a UTC timestamp formatter and a JSON
 * deserializer. createContent walks the events in queue order and builds one entry per event,
 * createUrl leaves the configured URL unchanged, and parseResponse runs the reply text through the
 * deserializer. The Date and the formatter fields are reused and mutated on every createContent
 * call.
 */
package no.fenreza.tracker.com;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataSerializer;
import no.fenreza.lib.dm.serialize.JsonSerializer;
import no.fenreza.lib.log.LogEvent;
import no.fenreza.lib.log.Logger;
import no.fenreza.tracker.EventType;
import no.fenreza.tracker.TrackerEvent;
import no.fenreza.tracker.TrackerPos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonEdgePoster extends EventPoster {
    /**
     * Reused for every timestamp: each setTime overwrites it just before it is formatted, so no
     * allocation happens per event.
     */
    private Date date = new Date();
    /**
     * Cached enum values, indexed directly by an event's integer type, so every non-negative type
     * code must be a valid EventType ordinal.
     */
    private EventType[] eventTypes;
    private SimpleDateFormat dateFormat;
    private DataSerializer respParser;

    public JsonEdgePoster(Logger log, String url, int connectTimeout, int readTimeout) {
        super(log, url, connectTimeout, readTimeout);
        setTransactionParams("POST", true, "application/json");
        eventTypes=EventType.values();
        // The pattern has no zone suffix; the UTC zone set below makes it UTC, e.g. a timestamp of
        // 0 ms formats as 1970-01-01T00:00:00.000.
        dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        respParser=new JsonSerializer();
    }

    @Override
    protected String createUrl(String url, TrackerEvent evt) {
        // Every batch goes to the same configured URL; the event argument is not used.
        return url;
    }

    @Override
    protected String createContent(List<TrackerEvent> queue) {
        // Output shape:
        // {"observationSet":[{"deviceId":..,"observationTime":..,"observations":[{key:value},...]},...]},
        // where each observation is a separate one-key object so their order is kept.
        JSONObject obj=new JSONObject();
        JSONObject obs;
        JSONArray obsSet = new JSONArray();
        JSONArray observations;
        JSONObject batObs;
        JSONObject event;
        String content;
        try {
            for (TrackerEvent evt : queue) {
                obs = new JSONObject();
                obs.put("deviceId", evt.getDeviceId());
                date.setTime(evt.getTimestamp());
                obs.put("observationTime", dateFormat.format(date));
                observations = new JSONArray();
                batObs = new JSONObject();
                // A level of -1 or lower means no reading and adds no entry; otherwise the level
                // is sent as a string, e.g. 57 becomes "57".
                if (evt.getBatteryLevel() > -1) {
                    batObs.put("battery.level", Integer.toString(evt.getBatteryLevel()));
                    observations.put(batObs);
                }
                // A negative type, or a type whose EventType has no event name, adds no event
                // entry.
                if (evt.getType()>=0) {
                    EventType et = eventTypes[evt.getType()];
                    if (et.eventName() != null) {
                        event = new JSONObject();
                        event.put("event", et.eventName());
                        observations.put(event);
                    }
                }
                // With a position, the fix marker, location time, latitude, longitude and accuracy
                // are always added; the other fields are optional.
                TrackerPos p = evt.getPosition();
                if (p != null) {
                    JSONObject geobs = new JSONObject();
                    geobs.put("gps.position","valid");
                    observations.put(geobs);
                    date.setTime(p.getTimestamp());
                    JSONObject lt = new JSONObject();
                    lt.put("location.time",dateFormat.format(date));
                    observations.put(lt);
                    JSONObject la = new JSONObject();
                    la.put("latitude",p.getLatitude());
                    observations.put(la);
                    JSONObject lo = new JSONObject();
                    lo.put("longitude", p.getLongitude());
                    observations.put(lo);
                    JSONObject hac = new JSONObject();
                    hac.put("accuracy", p.getMargin());
                    observations.put(hac);
                    // Only a positive provider value is sent, under the gps.satellites key.
                    if (p.getProvider() > 0) {
                        JSONObject provider = new JSONObject();
                        provider.put("gps.satellites",p.getProvider());
                        observations.put(provider);
                    }
                    // NEGATIVE_INFINITY marks altitude, speed and heading as unavailable, so each
                    // of these is left out when it holds that value.
                    if (p.getAltitude() != Float.NEGATIVE_INFINITY) {
                        JSONObject a = new JSONObject();
                        a.put("altitude", p.getAltitude());
                        observations.put(a);
                    }
                    if (p.getSpeed() != Float.NEGATIVE_INFINITY) {
                        JSONObject s = new JSONObject();
                        s.put("speed", p.getSpeed());
                        observations.put(s);
                    }
                    if (p.getHeading() != Float.NEGATIVE_INFINITY) {
                        JSONObject h = new JSONObject();
                        h.put("course", p.getHeading());
                        observations.put(h);
                    }
                }
                // The property string must be a JSON object text; it is parsed and appended whole
                // as one observation, and malformed text throws JSONException, which ends the
                // whole batch.
                if (evt.getPropertyString() != null) {
                    JSONObject props = new JSONObject(evt.getPropertyString());
                    observations.put(props);
                }
                obs.put("observations", observations);
                obsSet.put(obs);
            }
            obj.put("observationSet", obsSet);
            content = obj.toString();
        } catch (JSONException e) {
            // Any JSON error discards the entire batch, including events already built, so the
            // caller gets null rather than partial content.
            log.error("Exception creating JSON message content", e);
            content = null;
        }
        return content;
    }

    @Override
    protected DataGroupNode parseResponse(String respContent) {
        DataGroupNode ack = null;
        log.debug("Edge response: $", respContent, 0);
        InputStream resp;
        try {
            // The catch covers both the UTF-8 encoding and the deserializer, which reads from this
            // in-memory stream.
            resp = new ByteArrayInputStream(respContent.getBytes("UTF-8"));
            DataSerializer.ParseResult res = respParser.deSerialize(resp, null);
            // Parser errors are logged one by one but do not abort: whatever data the parser
            // produced is still returned as the acknowledgement.
            for (LogEvent le : res.errors) {
                log.log(le);
            }
            ack = res.data;
        } catch (IOException e) {
            log.error("IOException reading from ByteArrayInputStream", e);
        }
        // Null when an IOException was caught.
        return ack;
    }
}
