package no.fenreza.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.fenreza.android.app.system.FenrezaApp;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Starts the app as the launcher would; the login view shows its fields. */
	@Test
	public void startShowsLogin() throws Exception {
		Launch.Ui ui = start();
		assertTrue(ui.find("session_username") instanceof EditText);
		assertTrue(ui.find("session_password") instanceof EditText);
		assertEquals("posLoginView", ui.viewId());
	}

	static Launch.Ui start() throws Exception {
		FenrezaApp app = (FenrezaApp) RuntimeEnvironment.getApplication();
		Launch.host(app);
		Launch.Ui ui = new Launch.Ui(app);
		ui.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return ui;
	}

	/** Points the app at the stand-in server on port, observations to obsPort, before the start. */
	static void useServer(int port, int obsPort) {
		String u = "http://127.0.0.1:" + port + "/";
		Launch.settings((FenrezaApp) RuntimeEnvironment.getApplication(), "finditCtrl/url=" + u
				+ ";finditCtrl/fileServer=" + u + "fs;posTrack/com/url=http://127.0.0.1:" + obsPort + "/observation/");
	}

	/** Waits for the main menu, which follows a login. */
	static Launch.Ui menu(Launch.Ui ui) throws Exception {
		ui.until(() -> ui.viewId().equals("mainmenu"));
		return ui;
	}

	/** Types the user name and password on the login screen and presses Log in. */
	static Launch.Ui logIn(Launch.Ui ui, String user, String pass) throws Exception {
		ui.command("type session_username " + user);
		ui.command("type session_password " + pass);
		ui.find("session_login").performClick();
		return ui;
	}
}
