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

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Reminders, event start with instructions, and the context reasoner, on the demo calendar. */
@RunWith(RobolectricTestRunner.class)
public class ContextTest {

	/** Job 9: the demo's reminder, then its events' starts, the instruction steps and the trip to the event's location. */
	@Test
	public void reminderEventStartAndInstructions() throws Exception {
		Launch.Ui ui = StartTest.start();
		ui.command("click session_demo");
		ui.idle(3000);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the device's speech engine is ready
		while (dialog() != null) ui.command("click ok"); // the first event may already have started
		ui.command("click event_bar");
		assertEquals("Now", ((TextView) ui.find("minutes")).getText().toString());
		ui.command("back");
		String reminder = reminder(ui);
		assertTrue(reminder, reminder.contains("Go to the day centre") && reminder.contains("Pack your bag before you leave."));
		assertTrue(shadowOf(tts).getSpokenTextList().contains("Go to the day centre. Pack your bag before you leave."));
		ui.command("back");
		// The next event's start replaces the first event's if that is still showing.
		assertTrue(waitFor(ui, "Show me how", 190000).contains("Go to the day centre"));
		ui.command("click ok");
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
		ui.idle(3000);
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
		String text;
		while (!(text = waitFor(ui, "", 60000)).contains("Reminder")) {
			assertTrue(text, text.contains("Buy groceries") && text.contains("OK"));
			ui.command("click ok");
		}
		return text;
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	static String dialogText(Launch.Ui ui) {
		return dialog() == null ? "" : ui.allText();
	}

	/** Runs the main looper in step with the wall clock, which the calendar reads, until a dialog shows the text. */
	static String waitFor(Launch.Ui ui, String text, long ms) throws InterruptedException {
		long last = System.currentTimeMillis(), end = last + ms;
		while (dialog() == null || !dialogText(ui).contains(text)) {
			assertTrue("no dialog with " + text, last < end);
			Thread.sleep(100);
			long now = System.currentTimeMillis();
			ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
			last = now;
		}
		return dialogText(ui);
	}
}
