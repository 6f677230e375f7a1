package no.fenreza.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.data.manager.BasicDataQuery;
import no.fenreza.android.data.manager.DataManager;
import no.fenreza.android.data.manager.ForegroundSubscription;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.DataSubscription;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dl.LoggedEvent;
import no.fenreza.tracker.TrackerEvent;
import no.fenreza.tracker.TrackerPos;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	/**
	 * Port 0 takes any free port; JUnit builds a new instance for each test, so each test gets its
	 * own server, stopped in stop().
	 */
	StandInServer server = StandInServer.start(0, new File("stubs/server-data"));
	/**
	 * Only keptAndRetriedWhileServerDown sets this, so it stays null in the other tests.
	 */
	StandInServer obs;

	@After
	public void stop() {
		server.stop();
		if (obs != null) obs.stop();
	}

	/** Logs in as anna with the observation server at obsPort. */
	Launch.Ui login(int obsPort) throws Exception {
		// The settings must be written before StartTest.start(), since the app reads the URLs when
		// it starts.
		StartTest.useServer(server.getPort(), obsPort);
		return StartTest.logIn(StartTest.start(), "anna", "secret");
	}

	/** The observations of all bodies received, each as one object. */
	static List<JSONObject> received(StandInServer s) throws Exception {
		List<JSONObject> all = new ArrayList<>();
		// Each body holds an observationSet array; each entry has a deviceId and an observations
		// list of small objects. Their keys are merged, and a later key overwrites an earlier one
		// of the same name. For example, [{"event":"position"},{"latitude":59.8}] becomes
		// {"event":"position","latitude":59.8,"deviceId":…}.
		for (String body : s.observations()) {
			JSONArray set = new JSONObject(body).getJSONArray("observationSet");
			for (int i = 0; i < set.length(); i++) {
				JSONObject o = new JSONObject(), e = set.getJSONObject(i);
				JSONArray l = e.getJSONArray("observations");
				for (int j = 0; j < l.length(); j++)
					for (String k : iter(l.getJSONObject(j).keys())) o.put(k, l.getJSONObject(j).get(k));
				o.put("deviceId", e.getString("deviceId"));
				all.add(o);
			}
		}
		return all;
	}

	/**
	 * Wraps an Iterator so a for-each can walk JSONObject.keys(); the Iterable works for one pass
	 * only.
	 */
	static <T> Iterable<T> iter(java.util.Iterator<T> it) { return () -> it; }

	/** Events in the tracker database, read as the app reads them. */
	static List<TrackerEvent> stored(Launch.Ui ui) throws Exception {
		DataManager db = (DataManager) ui.app.getDataLayer("TrackerDatabase");
		List<TrackerEvent> got = new ArrayList<>();
		// This is a one-element array so the callback lambda can set it.
		boolean[] read = { false };
		BasicDataQuery<TrackerEvent> q = new BasicDataQuery<>(db, "event");
		db.startSubscription(new ForegroundSubscription<TrackerEvent>(q, new DataSubscription.SubscriptionCallbacks<TrackerEvent>() {
			public void onData(DataQuery<? extends TrackerEvent> q, List<? extends TrackerEvent> d, LoggedEvent m) { got.addAll(d); read[0] = true; }
			// A database error fails the test at once instead of leaving ui.until to wait.
			public void onError(DataQuery<? extends TrackerEvent> q, LoggedError e) { throw new AssertionError(e.getException()); }
			public void onStatusUpdate(DataQuery<? extends TrackerEvent> q, int s) {}
		}, -1L));
		// The subscription is cancelled after the first delivery, so the returned list holds that
		// single read.
		ui.until(() -> read[0]);
		db.cancelSubscription(q);
		return got;
	}

	/** Waits until the stand-in received an observation with the key and value. */
	static JSONObject await(Launch.Ui ui, StandInServer s, String key, Object value) throws Exception {
		List<JSONObject> match = new ArrayList<>();
		ui.until(() -> {
			// opt gives null for a missing key, so such an observation never matches. equals also
			// compares types: "1" matches only a string, and 60.5 matches only a Double. The list
			// is not cleared between polls, but only its first entry is returned.
			for (JSONObject o : received(s)) if (value.equals(o.opt(key))) match.add(o);
			return !match.isEmpty();
		});
		return match.get(0);
	}

	int com(Launch.Ui ui, String key) {
		// Returns -1 when the state holds no such key.
		return ui.app.getStateManager().getRootHandle().getInt("posTrack/com/" + key, -1);
	}

	/** Logged in, the device's position, battery and log events reach the observation server, and its ack goes back. */
	@Test
	public void positionsPosted() throws Exception {
		// The observation URL points at the same server.
		Launch.Ui ui = login(server.getPort());
		JSONObject p = await(ui, server, "event", "position");
		assertEquals("a1b2c3d4-0001", p.get("deviceId"));
		// The battery level arrives as the string "80", not a number.
		assertEquals("80", p.get("battery.level"));
		assertEquals("valid", p.get("gps.position"));
		assertEquals(59.8279, p.getDouble("latitude"), 0.001);
		assertEquals(10.4349, p.getDouble("longitude"), 0.001);
		assertEquals("a1b2c3d4-0001", await(ui, server, "PosLog", "LoggedIn").get("deviceId"));
		await(ui, server, "ack", "1");
	}

	/** With the mock off, the device's GPS positions are the ones posted. */
	@Test
	public void devicePositionsPosted() throws Exception {
		Launch.settings((FenrezaApp) RuntimeEnvironment.getApplication(), "posTrack/mock/mock=false");
		Launch.Ui ui = StartTest.menu(login(server.getPort()));
		LocationManager lm = (LocationManager) ui.app.getSystemService(Context.LOCATION_SERVICE);
		ui.until(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(60.5);
		l.setLongitude(11.25);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		assertEquals(11.25, await(ui, server, "latitude", 60.5).getDouble("longitude"), 0);
	}

	/** With the server down, events stay stored and queued, the state goes tempError then error; they are sent and deleted once it is back. */
	@Test
	public void keptAndRetriedWhileServerDown() throws Exception {
		// The server is started and stopped at once, so the port is free and nothing answers on
		// it.
		obs = StandInServer.start(0, new File("stubs/server-data"));
		int port = obs.getPort();
		obs.stop();
		Launch.Ui ui = login(port);
		List<TrackerEvent> positions = new ArrayList<>();
		ui.until(() -> {
			// stored() is read again on every poll. The wait ends once a type 0 event is stored
			// and stateId reads 4.
			for (TrackerEvent te : stored(ui)) if (te.getType() == 0) positions.add(te);
			return !positions.isEmpty() && com(ui, "stateId") == 4;
		});
		TrackerEvent pos = positions.get(0);
		assertEquals(7, pos.getSendStatus());
		// Each retry comes a minute later.
		ui.until(() -> {
			// Each poll moves the main looper 61 s, just past the one-minute retry spacing, so one
			// retry can fire per poll.
			ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
			return com(ui, "stateId") == 5;
		});
		assertEquals(11, com(ui, "status"));
		// The server is restarted on the same port so that the URL the app was given reaches it.
		obs = StandInServer.start(port, new File("stubs/server-data"));
		// One more 61 s step lets the next retry fire.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		await(ui, obs, "latitude", pos.getPosition().getLatitude());
		await(ui, obs, "PosLog", "LoggedIn");
		// Once they are sent, no events remain stored.
		assertEquals(0, stored(ui).size());
	}

	/** With persistence 3, sent positions stay stored as sent (19), and read back as they were posted. */
	@Test
	public void keptWhereSettingSays() throws Exception {
		Launch.Ui ui = login(server.getPort());
		await(ui, server, "event", "position");
		Launch.settings(ui.app, "posTrack/gateway/persistNotrack=3;posTrack/geoPos/int=1000");
		List<TrackerEvent> kept = new ArrayList<>();
		ui.until(() -> {
			// stored() returns the whole table each time, so the list is rebuilt on each poll.
			kept.clear();
			kept.addAll(stored(ui));
			return !kept.isEmpty() && kept.stream().allMatch(te -> te.getSendStatus() == 19);
		});
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		// The format is fixed to UTC, so the text matches the posted location.time on any machine;
		// a timestamp of 0 gives "1970-01-01T00:00:00.000".
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (TrackerEvent te : kept) {
			assertEquals(0, te.getType());
			assertEquals(19, te.getSendStatus());
			TrackerPos p = te.getPosition();
			JSONObject o = await(ui, server, "latitude", p.getLatitude());
			assertEquals(o.getDouble("longitude"), p.getLongitude(), 0);
			assertEquals(o.getDouble("accuracy"), p.getMargin(), 0);
			assertEquals(o.getDouble("speed"), p.getSpeed(), 0);
			assertEquals(o.getDouble("course"), p.getHeading(), 0);
			assertEquals(o.getString("location.time"), f.format(new Date(p.getTimestamp())));
			assertEquals(Float.NEGATIVE_INFINITY, p.getAltitude(), 0);
		}
		assertTrue(kept.size() > 0);
	}
}
