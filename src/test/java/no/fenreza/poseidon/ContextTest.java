package no.fenreza.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Reminders, event start with instructions, and the context reasoner, on the demo calendar. */
@RunWith(RobolectricTestRunner.class)
public class ContextTest {

	/**
	 * Job 9: the demo's reminder of "Go to the day centre" (30 s after the start) and the start of "Buy groceries" (at
	 * the next whole minute), in either order; then the day centre's time left, instruction steps and trip to its location.
	 */
	@Test
	public void reminderEventStartAndInstructions() throws Exception {
		Launch.Ui ui = StartTest.start();
		ui.command("click session_demo");
		StartTest.menu(ui);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		String reminder = null;
		boolean started = false;
		for (int i = 0; i < 4 && (reminder == null || !started); i++) {
			ui.until(() -> dialog() != null);
			String text = ui.allText();
			if (text.contains("Reminder")) {
				reminder = text;
				ui.command("back");
			} else {
				assertTrue(text, text.contains("Buy groceries") && text.contains("OK"));
				started = true;
				ui.command("click ok");
			}
		}
		assertTrue(reminder, started && reminder.contains("Go to the day centre") && reminder.contains("Pack your bag before you leave."));
		assertTrue(shadowOf(tts).getSpokenTextList().contains("Go to the day centre. Pack your bag before you leave."));
		ui.command("tap Calendar");
		ui.command("tap Go to the day centre");
		ui.command("click event_bar");
		assertEquals("Now", ((TextView) ui.find("minutes")).getText().toString()); // less than two minutes to go
		ui.command("back");
		ui.command("click event_extra");
		for (String step : new String[] { "Take your backpack", "Pack your lunch", "Fill your water bottle", "Take your keys" }) {
			assertTrue(dialogText(ui), dialogText(ui).contains(step));
			assertNotNull(((ImageView) ui.find("event_image")).getDrawable());
			ui.command("click next");
		}
		assertTrue(dialogText(ui), dialogText(ui).contains("Start the trip from Home to Shop?"));
	}

	/** Job 16: the reasoner gets the user and the weather requirement, and a weather update shows the Asset's message. */
	@Test
	public void weatherUpdateShowsWeatherView() throws Exception {
		Launch.Ui ui = StartTest.start();
		ui.command("click session_demo");
		StartTest.menu(ui);
		assertEquals("demo", Launch.reasoner.userId);
		reminder(ui);
		Location at = (Location) Launch.reasoner.requirements.get("no.fenreza.poseidon/weather").get("location");
		assertEquals(59.8279, at.getLatitude(), 1e-6);
		ui.command("broadcast org.poseidon_project.context.CONTEXT_UPDATE context_name=weather,context_value=WEATHER_COLD");
		assertTrue(Launch.reasoner.requirements.isEmpty());
		ui.command("back");
		// The first event's start, if it came meanwhile, comes before the weather.
		while (dialogText(ui).contains("Buy groceries")) ui.command("click ok");
		assertTrue(dialogText(ui), dialogText(ui).contains("It is cold today, wear a warm jacket"));
		StringBuilder sent = new StringBuilder();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (i.getAction().equals("org.poseidon_project.context.EXTERNAL_CONTEXT_UPDATE")) sent.append(i.getStringExtra("context_name")).append(' ');
		assertTrue(sent.toString(), sent.toString().contains("AppView") && sent.toString().contains("CalReminder"));
	}

	/**
	 * Waits for the reminder of the demo's "Go to the day centre" (due after 30 s) and returns its text, acknowledging
	 * the start of "Buy groceries" (within a minute) if that comes first.
	 */
	static String reminder(Launch.Ui ui) throws Exception {
		ui.until(() -> dialog() != null);
		while (!ui.allText().contains("Reminder")) {
			assertTrue(ui.allText(), ui.allText().contains("Buy groceries") && ui.allText().contains("OK"));
			ui.command("click ok");
			ui.until(() -> dialog() != null);
		}
		return ui.allText();
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	static String dialogText(Launch.Ui ui) {
		return dialog() == null ? "" : ui.allText();
	}
}
