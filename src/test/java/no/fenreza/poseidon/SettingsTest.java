package no.fenreza.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import no.fenreza.android.app.system.FenrezaApp;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	FenrezaApp app = (FenrezaApp) RuntimeEnvironment.getApplication();
	StandInServer server;

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	/** The login screen's Settings: closed unedited nothing is saved; the server address is edited and saved, the prompt shows. */
	@Test
	public void settingsEditedAndSaved() throws Exception {
		Launch.Ui ui = StartTest.start();
		ui.command("click action_settings");
		ui.command("back");
		assertEquals("posLoginView", ui.viewId());
		assertFalse(ui.allText().contains("Settings saved"));
		ui.command("click action_settings");
		assertEquals("configView", ui.viewId());
		ui.tap("Status");
		List<View> edits = new ArrayList<>();
		Launch.Ui.collect(ui.root(), v -> v instanceof EditText, edits);
		((EditText) edits.get(0)).setText("http://10.0.0.1/web/");
		ui.command("back");
		ui.command("tap Save");
		assertTrue(ui.allText().contains("Settings saved"));
		assertEquals("http://10.0.0.1/web/", app.getPersistentProperties().getString("finditCtrl/url", null));
		File f = new File(app.getFilesDir(), "AppProp.json");
		assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("http://10.0.0.1/web/"));
	}

	/** The device's boot starts only the service, which ends, until the settings form's boot toggle is saved; then it starts the app with no screen. */
	@Test
	public void bootStartFollowsSetting() throws Exception {
		Launch.host(app);
		Launch.Ui ui = new Launch.Ui(app);
		ui.command("broadcast " + Intent.ACTION_BOOT_COMPLETED);
		assertTrue(ui.services.isEmpty());
		assertNull(app.getModuleController("poseidonCtrl"));
		ui.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		ui.command("click action_settings");
		ui.command("tap Status");
		ui.command("click form_check#2");
		ui.command("back");
		ui.command("tap Save");
		ui.command("back");
		ui.command("click action_system");
		ui.command("tap Exit");
		assertNull(app.getModuleController("poseidonCtrl"));
		ui.command("broadcast " + Intent.ACTION_BOOT_COMPLETED);
		assertNotNull(app.getModuleController("poseidonCtrl"));
		assertNull(ui.activity());
	}

	/** Factory reset on the settings form restores the defaults and prompts. */
	@Test
	public void resetToDefaults() throws Exception {
		Launch.settings(app, "finditCtrl/url=http://10.0.0.2/");
		Launch.Ui ui = StartTest.start();
		ui.command("click action_settings");
		ui.command("tap Factory reset");
		assertTrue(ui.allText().contains("Factory settings restored"));
		assertEquals("https://server.example/web/", app.getPersistentProperties().getString("finditCtrl/url", null));
	}

	/** The system form from the login screen shows its tables; its Settings action opens the settings. */
	@Test
	public void systemFormOpensSettings() throws Exception {
		Launch.Ui ui = StartTest.start();
		ui.command("click action_system");
		assertEquals("posSystemView", ui.viewId());
		ui.command("tap Settings");
		assertEquals("configView", ui.viewId());
	}

	/** Preferences: tracking off; the high contrast theme restarts the GUI in that style and goes to the server. */
	@Test
	public void preferences() throws Exception {
		Launch.Ui ui = login();
		Activity first = ui.activity();
		ui.command("tap Preferences");
		ui.command("click trswitch");
		ui.command("choose High contrast");
		ui.command("click ok");
		assertFalse(app.getPersistentProperties().getBoolean("finditCtrl/sendPos", true));
		assertTrue(first.isFinishing());
		assertTrue(ui.activity() != first);
		TypedValue tv = new TypedValue();
		ui.activity().getTheme().resolveAttribute(R.attr.HeadingColor, tv, true);
		assertEquals(0xffffff00, tv.data);
		ui.until(() -> {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/api3/101/asset/1001").openConnection();
			c.setRequestProperty("X-Auth-Token", "tok-anna-7f3a");
			return new String(c.getInputStream().readAllBytes(), "UTF-8").contains("\"name\":\"theme\",\"value\":\"hc\"");
		});
	}

	/** Money training is installed and gets the account token; the shopping app is not: its prompt shows. */
	@Test
	public void outsideApps() throws Exception {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "de.fraunhofer.igd.poseidon.moneyhandling";
		ri.activityInfo.name = "Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ri.activityInfo.packageName), ri);
		Launch.Ui ui = login();
		ui.command("tap Money training");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ri.activityInfo.packageName, started.getComponent().getPackageName());
		assertEquals("tok-anna-7f3a", started.getStringExtra("authentication_token"));
		ui.command("tap Shopping");
		assertTrue(ui.allText().contains("This app is not installed"));
	}

	/** A data URI without path segments, then one with key=value segments and the ViewId extra, then an SMS whose first item has no '='. */
	@Test
	public void startIntents() throws Exception {
		Launch.host(app);
		ActivityController<PoseidonAct> act = Robolectric.buildActivity(PoseidonAct.class, new Intent(Intent.ACTION_VIEW, Uri.parse("pos://start"))).setup();
		act.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pos://start/track=1/url=x"))
				.putExtra(app.getPackageName() + ".ViewId", "configView"));
		act.newIntent(new Intent("no.fenreza.sms").putExtra("smsbody", "Hello,track=1"));
		Launch.Ui ui = new Launch.Ui(app);
		ui.idle(300);
		assertEquals("configView", ui.viewId());
	}

	Launch.Ui login() throws Exception {
		server = StandInServer.start(0, new File("stubs/server-data"));
		StartTest.useServer(server.getPort(), server.getPort());
		return StartTest.menu(StartTest.logIn(StartTest.start(), "anna", "secret"));
	}
}
