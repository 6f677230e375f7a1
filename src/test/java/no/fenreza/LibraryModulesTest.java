/*
 * Robolectric tests that run LibraryExampleApp, log in in demo or device mode, open a view, and
 * check its text, the intents it starts and its toasts. start does the shared setup and leaves the
 * requested view showing. set writes one persistent setting in a transaction, and row finds the
 * clickable row around a label. Each test waits with ui.until for expected text, or with
 * ui.idle(300), before it asserts.
 */
package no.fenreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import no.fenreza.lib.dm.DataHandle;
import no.fenreza.poseidon.Launch;
import no.fenreza.poseidon.PoseidonAct;

/** The library modules as LibraryExampleApp registers them: contacts and tracker control. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryExampleApp.class)
public class LibraryModulesTest {
	/**
	 * Set by start, which every test calls first.
	 */
	LibraryExampleApp app;

	/** The demo contacts list, favourites first; a tap on a contact starts the call. */
	@Test
	public void demoContactListAndCall() throws Exception {
		Launch.Ui ui = start(true, "ContactsView");
		ui.until(() -> ui.allText().contains("Call Day centre"));
		// startsWith fixes the order: the title, then Anna Berg and Tom Hansen, come before Day
		// centre.
		assertTrue(ui.allText().startsWith("Contacts\nCall Anna Berg\nCall Tom Hansen\n"));
		// The click goes to the row, because row returns the label's parent view.
		row(ui.activity().getWindow().getDecorView(), "Call Day centre").performClick();
		// Takes the activity intent the click started, then checks its call action and its tel:
		// URI.
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+44 20 7946 0003", call.getDataString());
	}

	/** The device's contacts with a number; the main-contact view shows with no main contact set, then with one, then none again. */
	@Test
	public void deviceContactsAndMainContact() throws Exception {
		Launch.Ui ui = start(false, "ContactsView");
		ui.until(() -> ui.allText().contains("Call Ola Dahl"));
		String text = ui.allText();
		assertTrue(text.contains("Call Eva Lund") && text.contains("Call Ola Dahl"));
		// A device contact without a phone number must not be listed.
		assertFalse(text.contains("No Number"));
		app.getViewManager().requestView("MainContactView");
		ui.idle(300);
		assertEquals("MainContactView", ui.viewId());
		set("contact/mainconstr", "+44 20 7946 0102");
		ui.idle(300);
		// Setting mainconstr to Ola Dahl's number makes him the main contact, so the call label
		// shows his name.
		assertEquals("Call Ola Dahl", ((TextView) ui.find("contact_call")).getText().toString());
		set("contact/mainconstr", "+44 20 7946 0999");
		ui.idle(300);
		// +44 20 7946 0999 matches no contact, so the label is cleared to "".
		assertEquals("", ((TextView) ui.find("contact_call")).getText().toString());
	}

	/** The control view's switch: refused without a gateway id, then tracking on and off; the debug form shows the state. */
	@Test
	public void trackerControlOnAndOff() throws Exception {
		Launch.Ui ui = start(true, "trackCtrlView");
		ui.command("click trctr_switch");
		// Without ttrack/gateway/uuid the switch stays off and the noconfig toast is shown.
		assertFalse(((CheckBox) ui.find("trctr_switch")).isChecked());
		assertEquals(app.getString(no.fenreza.poseidon.R.string.trctr_control_noconfig), ShadowToast.getTextOfLatestToast());
		set("ttrack/gateway/uuid", "dev-1");
		ui.command("click trctr_switch");
		assertTrue(((CheckBox) ui.find("trctr_switch")).isChecked());
		// After switching on, the persistent tcontrol/state must read 9; the default 0 is returned
		// only if the value is absent.
		assertEquals(9, app.getPersistentProperties().getInt("tcontrol/state", 0));
		ui.command("click trctr_switch");
		assertFalse(((CheckBox) ui.find("trctr_switch")).isChecked());
		app.getViewManager().requestView("trackDebugView");
		ui.idle(300);
		// After switching off, the debug form lists the state as "off".
		assertTrue(ui.allText().contains("State\noff\n"));
	}

	Launch.Ui start(boolean demo, String view) throws Exception {
		app = (LibraryExampleApp) RuntimeEnvironment.getApplication();
		// The app is hosted and PoseidonAct set up before login, and the view is requested only
		// after login.
		Launch.host(app);
		Robolectric.buildActivity(PoseidonAct.class).setup();
		app.login(demo);
		Launch.Ui ui = new Launch.Ui(app);
		app.getViewManager().requestView(view);
		ui.idle(300);
		return ui;
	}

	void set(String path, String value) {
		DataHandle h = app.getPersistentProperties();
		// The value is applied on commit, which is when subscribers such as the main-contact view
		// are told.
		h.startTransaction(null, null);
		h.setData(path, value);
		h.commitTransaction();
	}

	/** The row holding the text view that shows text. */
	static View row(View v, String text) {
		// Searches depth-first; the first TextView whose text equals text gives its parent, and
		// null means no match. contentEquals compares characters, so styled text still matches.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (View) v.getParent();
		// A view that is not a ViewGroup fails the instanceof test and ends the loop at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = row(((ViewGroup) v).getChildAt(i), text);
			if (r != null) return r;
		}
		return null;
	}
}
