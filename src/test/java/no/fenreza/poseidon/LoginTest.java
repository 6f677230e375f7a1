package no.fenreza.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	StandInServer server;

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	/** Starts the app pointed at a fresh stand-in server and presses Log in on the login screen. */
	Launch.Ui login(String user, String pass) throws Exception {
		server = StandInServer.start(0, new File("stubs/server-data"));
		StartTest.useServer(server.getPort(), server.getPort());
		return StartTest.logIn(StartTest.start(), user, pass);
	}

	/** Online login through the wait view to the main menu with the status bar; log off from the system form. */
	@Test
	public void onlineLoginToMainMenuAndLogOff() throws Exception {
		Launch.Ui ui = login("anna", "secret");
		assertEquals("posWaitView", ui.viewId());
		ui.until(() -> ui.viewId().equals("mainmenu"));
		assertTrue(ui.allText().contains("Planned trips"));
		ImageView icon = (ImageView) ui.find("status_icon");
		ui.until(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.pos_green);
		ui.command("longclick home");
		ui.command("click status_icon");
		assertEquals("posSystemView", ui.viewId());
		ui.command("tap Log off");
		assertEquals("posLoginView", ui.viewId());
	}

	@Test
	public void wrongPasswordShowsItsText() throws Exception {
		Launch.Ui ui = login("anna", "wrong");
		ui.until(() -> ui.allText().contains("Wrong user name or password"));
		assertEquals("posLoginView", ui.viewId());
	}

	/** The account's asset has no device: the login ends after the asset fetch. */
	@Test
	public void assetWithoutDeviceShowsItsText() throws Exception {
		Launch.Ui ui = login("bert", "secret");
		ui.until(() -> ui.allText().contains("No device registered for this account"));
		assertEquals("posLoginView", ui.viewId());
	}

	/** An empty password is refused by the login screen itself. */
	@Test
	public void emptyPasswordShowsItsText() throws Exception {
		Launch.Ui ui = login("anna", "");
		ui.idle(300);
		assertTrue(ui.allText().contains("Enter user name and password"));
		assertEquals("posLoginView", ui.viewId());
	}

	/** Demo login to the main menu; back there asks the demo exit prompt, whose Yes ends the app. */
	@Test
	public void demoLoginToMainMenuAndExit() throws Exception {
		Launch.Ui ui = StartTest.start();
		ui.command("click session_demo");
		ui.until(() -> ui.viewId().equals("mainmenu"));
		ui.command("back");
		// The demo's first event starts at the next whole minute; its dialog may show before or over the prompt.
		while (!ui.allText().contains("Leave the demo?")) ui.command("click ok");
		ui.command("tap Yes");
		assertNull(ui.app.getModuleController("poseidonCtrl"));
	}
}
