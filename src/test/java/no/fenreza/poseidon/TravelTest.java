package no.fenreza.poseidon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.data.filesync.FileSyncDef;
import no.fenreza.android.util.FileUtils;
import no.fenreza.lib.log.Flog;
import no.fenreza.lib.log.Logger;
import no.fenreza.poseidon.control.PoseidonController;
import no.fenreza.poseidon.travel.PosTravelHandler;
import no.fenreza.tracker.Position;
import no.fenreza.tracker.nav.NavigationListener;
import no.fenreza.tracker.nav.NavigationStrategy;
import no.fenreza.tracker.nav.RouteState;
import no.fenreza.tracker.nav.TransitStrategy;
import no.fenreza.tracker.nav.WalkStrategy;
import no.fenreza.tracker.route.Leg;
import no.fenreza.tracker.route.Place;
import no.fenreza.tracker.route.Route;
import stubserver.StandInServer;

/** Route file sync, trips, navigation with the mock position provider, deviation and feedback. */
@RunWith(RobolectricTestRunner.class)
public class TravelTest {

	StandInServer server;
	final FenrezaApp app = (FenrezaApp) RuntimeEnvironment.getApplication();

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	/** Route files come from the file server; a file whose md5 changed is fetched again, a stray one deleted. */
	@Test
	public void routeFilesSynced() throws Exception {
		Path data = Files.createTempDirectory("server-data");
		for (Path p : Files.walk(new File("stubs/server-data").toPath()).toArray(Path[]::new))
			Files.copy(p, data.resolve(new File("stubs/server-data").toPath().relativize(p).toString()),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Launch.Ui ui = login(data.toFile(), "");
		ui.command("tap Planned trips");
		assertTrue(ui.allText().contains("Walk to the bus stop"));
		assertTrue(ui.allText().contains("Walk to the kiosk"));
		File kiosk = data.resolve("files/route/walk-kiosk.json").toFile();
		File local = new File(FileUtils.getExternalFilePath(app) + "/route/walk-kiosk.json");
		assertArrayEquals(Files.readAllBytes(kiosk.toPath()), Files.readAllBytes(local.toPath()));

		Files.write(kiosk.toPath(), new String(Files.readAllBytes(kiosk.toPath()), StandardCharsets.UTF_8)
				.replace("Walk to the kiosk", "Walk to the new kiosk").getBytes(StandardCharsets.UTF_8));
		File stray = new File(local.getParentFile(), "old-route.json");
		Files.write(stray.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
		ui.command("click home");
		ui.command("tap Planned trips");
		ui.until(() -> ui.allText().contains("Walk to the new kiosk"));
		assertArrayEquals(Files.readAllBytes(kiosk.toPath()), Files.readAllBytes(local.toPath()));
		assertFalse(stray.exists());
	}

	/** A listed file whose name points outside the storage folder is refused for good; the next file still comes. */
	@Test
	public void fileOutsideFolderRefused() throws Exception {
		Launch.Ui ui = login(new File("stubs/server-data"), "");
		File local = new File(FileUtils.getExternalFilePath(app) + "/media/stop.png");
		ui.until(() -> (app.getStateManager().getRootHandle().getInt("poseidonCtrl/file/status", 0) & 12) == 12); // media synced
		assertTrue(local.delete());
		FileSyncDef outside = new FileSyncDef(), stop = new FileSyncDef();
		outside.setFile("../stop.png");
		stop.setFile("stop.png");
		((PoseidonController) app.getModuleController("poseidonCtrl")).getFileManager().onFileList(Arrays.asList(outside, stop));
		ui.until(local::exists);
		assertFalse(new File(FileUtils.getExternalFilePath(app) + "/stop.png").exists());
	}

	/** A route file that waits while the network is down is fetched as soon as the network is back, not after the retry interval. */
	@Test
	public void routeFileFetchedWhenNetworkBack() throws Exception {
		Launch.Ui ui = login(new File("stubs/server-data"), "");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		File local = new File(FileUtils.getExternalFilePath(app) + "/route/walk-kiosk.json");
		assertTrue(local.delete());
		ui.command("tap Planned trips");
		ui.idle(2000);
		assertFalse(local.exists());
		shadowOf(cm).setActiveNetworkInfo(up);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		byte[] served = Files.readAllBytes(new File("stubs/server-data/files/route/walk-kiosk.json").toPath());
		ui.until(() -> local.exists() && Arrays.equals(served, Files.readAllBytes(local.toPath())));
	}

	/** A planned trip is followed to its end by the mock provider, step by step; the feedback is sent as an event. */
	@Test
	public void tripNavigatedToEnd() throws Exception {
		Launch.Ui ui = trips(";posTrack/mock/mockspeed=5;posTrack/mock/devChance=0");
		row(ui, "Walk to the kiosk").performClick();
		ui.idle(300);
		assertEquals("tripView", ui.viewId());
		assertTrue(ui.allText().contains("Trip starts at Home"));
		ui.tap("Start");
		Set<String> steps = new LinkedHashSet<>();
		ui.until(() -> {
			if (ui.viewId().equals("stepInfo")) steps.add(instruction(ui));
			return ui.allText().contains("Maybe");
		});
		// Each step shown is one of the route's, in the route's order; a busy machine may show a step too briefly to be seen.
		List<String> route = Arrays.asList("Walk north along the path", "Turn right and walk to the kiosk");
		assertFalse(steps.isEmpty());
		int at = -1;
		for (String step : steps) {
			assertTrue(steps.toString(), route.indexOf(step) > at);
			at = route.indexOf(step);
		}
		assertTrue(contexts().contains("NavEnd=true"));
		ui.command("click yes");
		ui.until(() -> String.join("", server.observations()).contains("Feedback"));
		assertTrue(String.join("", server.observations()).contains("good"));
	}

	/** Walking another way (south, the route goes north) raises the deviation prompt; "Stop the trip" stops it. */
	@Test
	public void deviationPrompt() throws Exception {
		Launch.Ui ui = trips(";posTrack/mock/mockspeed=5;posTrack/mock/devChance=0");
		row(ui, "Walk to the kiosk").performClick();
		ui.idle(300);
		ui.tap("Start");
		ui.idle(300);
		Leg away = new Leg();
		away.setMode("WALK");
		away.setStartPoint(new Place(59.8279, 10.4349, 0));
		away.setEndPoint(new Place(59.8249, 10.4349, 0));
		Route route = new Route();
		route.setLegs(Collections.singletonList(away));
		((PoseidonController) app.getModuleController("poseidonCtrl")).getPosMockProvider().setRoute(route);
		ui.until(() -> ui.allText().contains("Do you need help?"));
		assertTrue(ui.allText().contains("Call for help"));
		ui.command("tap Stop the trip");
		assertTrue(contexts().contains("NavEnd=false"));
	}

	/** A trip to one of the Asset's destinations (no start point) is asked for as a new route; with no planner it has no route. */
	@Test
	public void destinationTrip() throws Exception {
		Launch.Ui ui = login(new File("stubs/server-data"), "");
		PosTravelHandler travel = (PosTravelHandler) app.getModuleController("travel");
		ui.until(() -> travel.getTrip("Library") != null);
		travel.requestTrip("Library");
		ui.idle(300);
		assertTrue(ui.allText().contains("Find a route to Library"));
		ui.command("tap OK");
		assertTrue(ui.allText().contains("No route found"));
		ShadowDialog.getLatestDialog().cancel();
		ui.command("click home");
		ui.command("tap Planned trips");
		assertEquals("planList", ui.viewId());
	}

	/** A position at the path end four minutes late is time deviation 1; critical comes only ten minutes later. */
	@Test
	public void lateAtPathEndIsNotCritical() {
		long now = System.currentTimeMillis();
		Leg leg = new Leg();
		leg.setStartPoint(new Place(59.8279, 10.4349, 0));
		leg.setEndPoint(new Place(59.8289, 10.4349, 0));
		leg.setStartTime(now - 300000);
		leg.setEndTime(now - 240000);
		Route route = new Route();
		route.setLegs(Collections.singletonList(leg));
		NavigationListener none = new NavigationListener() {
			public void onPathUpdate(int legIndex, int pathIndex, double progressToNext, float distToLegEnd) {}
			public void onStepUpdate(int legIndex, int stepIndex, String instructions, int pathStart, int pathEnd) {}
			public void onRouteCompleted() {}
			public void onDeviationChange(int time, int space, String msg) {}
		};
		Logger log = Flog.getLogger("nav");
		for (NavigationStrategy s : new NavigationStrategy[] { new WalkStrategy(log, app, none, null), new TransitStrategy(log, app, none, null) }) {
			s.setRoute(new RouteState(route, log));
			s.activate();
			s.setPosition(new Position(59.8291, 10.4349, now)); // 22 m past the end
			ShadowLooper.idleMainLooper();
			assertEquals(s.getClass().getSimpleName(), 1, s.getTimeDeviation());
		}
	}

	Launch.Ui login(File data, String set) throws Exception {
		server = StandInServer.start(0, data);
		StartTest.useServer(server.getPort(), server.getPort());
		Launch.settings(app, set);
		Launch.Ui ui = StartTest.menu(StartTest.logIn(StartTest.start(), "anna", "secret"));
		PosTravelHandler travel = (PosTravelHandler) app.getModuleController("travel");
		ui.until(() -> travel.getTrip("Walk to the bus stop") != null && travel.getTrip("Walk to the kiosk") != null); // route files synced
		return ui;
	}

	/** Logs in with the settings and opens the planned trips. */
	Launch.Ui trips(String set) throws Exception {
		Launch.Ui ui = login(new File("stubs/server-data"), set);
		ui.command("tap Planned trips");
		return ui;
	}

	/** Context updates broadcast by the app, as name=value. */
	List<String> contexts() {
		List<String> out = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.hasExtra("context_name")) out.add(i.getStringExtra("context_name") + "=" + i.getExtras().get("context_value"));
		return out;
	}

	/** The step instruction in the main frame. */
	String instruction(Launch.Ui ui) {
		List<View> all = new ArrayList<>();
		int id = app.getResources().getIdentifier("instruction", "id", app.getPackageName());
		Launch.Ui.collect(ui.activity().getWindow().getDecorView(), v -> v.getId() == id, all);
		return ((TextView) all.get(0)).getText().toString();
	}

	/** The row of a list that shows the text; rows take their own clicks. */
	static View row(Launch.Ui ui, String text) {
		List<View> all = new ArrayList<>();
		Launch.Ui.collect(ui.root(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()), all);
		View v = all.get(0);
		while (!v.isClickable()) v = (View) v.getParent();
		return v;
	}
}
