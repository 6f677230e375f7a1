package no.fenreza.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import no.fenreza.android.app.system.FenrezaApp;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
	static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start(0, new File("stubs/server-data"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Demo mode: the day view lists today's demo events, not yesterday's. */
	@Test
	public void demoEventsListedForDay() throws Exception {
		Launch.Ui ui = StartTest.start();
		ui.command("click session_demo");
		StartTest.menu(ui);
		// The first demo event starts at the next whole minute; its start dialog may come before or after the tap.
		if (ContextTest.dialog() != null) ui.command("click ok");
		ui.command("tap Calendar");
		if (ContextTest.dialog() != null) ui.command("click ok");
		assertEquals("Cal_DateView", ui.viewId());
		String text = ui.allText();
		assertTrue(text, text.contains("Buy groceries"));
		assertFalse(text, text.contains("Visit Anna"));
	}

	/** Logged in: a new event goes into the device calendar and shows in the day view. */
	@Test
	public void newEventSavedAndShown() throws Exception {
		Launch.Ui ui = calendar();
		ui.command("click new_event");
		ui.command("type event_title Dentist");
		ui.command("click event_from");
		ui.command("time timepicker 10:30");
		ui.command("click ok");
		ui.command("click ok");
		ui.until(() -> ui.viewId().equals("Cal_DateView") && ui.allText().contains("Dentist"));
		assertTrue(ui.allText().contains("10:30"));
		assertEquals("Dentist@" + (today(10) + 1800000), events());
	}

	/** Logged in: an event that ends exactly where the day begins is yesterday's; one that starts there is today's. */
	@Test
	public void eventsAtDayStart() throws Exception {
		Launch.Ui ui = calendar(event("Night shift", today(0) - 3600000, today(0)), event("Wake-up call", today(0), today(0)));
		String text = ui.allText();
		assertTrue(text, text.contains("Wake-up call"));
		assertFalse(text, text.contains("Night shift"));
	}

	/** Logged in: an edited event is written back and shows with its new title; a typed description outlasts a time change. */
	@Test
	public void editedEvent() throws Exception {
		ContentValues dentist = event("Dentist", today(10), today(11));
		dentist.put(CalendarContract.Events.DESCRIPTION, "Bring the card");
		Launch.Ui ui = calendar(dentist);
		ui.command("tap Dentist");
		ui.command("click edit");
		ui.command("type event_title Dentist visit");
		ui.command("type event_desc Bring the letter");
		ui.command("click event_from");
		ui.command("time timepicker 10:00");
		ui.command("click ok");
		assertEquals("Bring the letter", ((TextView) ui.find("event_desc")).getText().toString());
		ui.command("click ok");
		ui.until(() -> ui.allText().contains("Dentist visit"));
		assertEquals("Dentist visit@" + today(10), events());
	}

	/** Logged in: delete asks first; yes removes the event from the calendar and the view. */
	@Test
	public void deletedEvent() throws Exception {
		Launch.Ui ui = calendar(event("Dentist", today(10), today(11)));
		ui.command("tap Dentist");
		ui.command("click delete");
		assertTrue(ui.allText().contains("Delete Dentist?"));
		ui.command("tap Yes");
		ui.until(() -> !ui.allText().contains("Dentist"));
		assertEquals("", events());
	}

	/** An event without a title, then without a time, is refused with its text; nothing is stored. */
	@Test
	public void eventWithoutTitleOrTimeRefused() throws Exception {
		Launch.Ui ui = calendar();
		ui.command("click new_event");
		ui.command("click ok");
		assertTrue(ui.allText().contains("Enter a title"));
		ui.until(() -> ContextTest.dialog() == null);
		ui.command("type event_title Dentist");
		ui.command("click ok");
		assertTrue(ui.allText().contains("Set a start or end time"));
		ui.until(() -> ContextTest.dialog() == null);
		assertEquals("Cal_EditView", ui.viewId());
		assertEquals("", events());
	}

	/** Logged in: a reminder that the device's calendar app put on an event shows at its time, and is spoken. */
	@Test
	public void deviceReminderShownAndSpoken() throws Exception {
		StartTest.useServer(server.getPort(), server.getPort());
		Launch.Ui ui = StartTest.start();
		long start = System.currentTimeMillis() + 630000; // its reminder, ten minutes before, is due in 30 s
		ui.app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event("Dentist", start, start + 3600000));
		ui.command("remind 10 Dentist");
		StartTest.menu(StartTest.logIn(ui, "anna", "secret"));
		ui.until(() -> ContextTest.dialog() != null && ui.allText().contains("Reminder"));
		assertTrue(ui.allText().contains("Dentist"));
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().contains("Dentist"));
	}

	/** Starts the app with the events in the device calendar, logs in as anna, opens the calendar, until the last event shows. */
	static Launch.Ui calendar(ContentValues... events) throws Exception {
		FenrezaApp app = (FenrezaApp) RuntimeEnvironment.getApplication();
		StartTest.useServer(server.getPort(), server.getPort());
		Launch.Ui ui = StartTest.start();
		for (ContentValues v : events) app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
		StartTest.menu(StartTest.logIn(ui, "anna", "secret")).command("tap Calendar");
		ui.until(() -> events.length == 0 || ui.allText().contains(events[events.length - 1].getAsString(CalendarContract.Events.TITLE)));
		return ui;
	}

	static ContentValues event(String title, long start, long end) {
		ContentValues v = new ContentValues();
		v.put(CalendarContract.Events.CALENDAR_ID, 1);
		v.put(CalendarContract.Events.TITLE, title);
		v.put(CalendarContract.Events.DTSTART, start);
		v.put(CalendarContract.Events.DTEND, end);
		return v;
	}

	static long today(int hour) {
		Calendar c = new GregorianCalendar();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The device calendar's events as title@start, one a line. */
	static String events() {
		StringBuilder sb = new StringBuilder();
		android.net.Uri all = CalendarContract.Instances.CONTENT_URI.buildUpon().appendPath("0").appendPath(Long.toString(Long.MAX_VALUE)).build();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(all, new String[] { "title", "begin" }, null, null, null)) {
			while (c.moveToNext()) sb.append(sb.length() > 0 ? "\n" : "").append(c.getString(0)).append('@').append(c.getLong(1));
		}
		return sb.toString();
	}
}
