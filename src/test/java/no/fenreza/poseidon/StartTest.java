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
}
