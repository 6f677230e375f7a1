package no.fenreza.poseidon;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.android.app.view.ViewManagerImpl;
import no.fenreza.lib.dm.DataHandle;
import stubcalendar.CalendarProviderStandIn;

import org.poseidon_project.context.IContextReasoner;

/**
 * Starts the app under Robolectric (its host here), as Android would from the launcher (or, with
 * -Dboot=true, by the device's boot broadcast), then runs the commands of -Dcmds (separated by
 * ';'): click ID[#n], longclick ID, tap TEXT, type ID TEXT (#n for the n-th text field), choose
 * TEXT, time ID H:MM, remind MINUTES TITLE, back, wait MS, shot FILE, text, broadcast ACTION
 * name=value,... -Dset="path=value;..." writes settings into the app's properties first;
 * -Dlog=true (the default with -Dboot) prints the app's log.
 */
public class Launch {

	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(Run.class);
		r.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void run() throws Exception {
			FenrezaApp app = (FenrezaApp) RuntimeEnvironment.getApplication();
			settings(app, System.getProperty("set", ""));
			host(app);
			Ui ui = new Ui(app);
			if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;
			if (Boolean.getBoolean("boot")) {
				ui.command("broadcast " + Intent.ACTION_BOOT_COMPLETED);
			} else {
				ui.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
				ui.text();
				ui.shot(System.getProperty("shot", "target/screen.png"));
			}
			for (String cmd : System.getProperty("cmds", "").split(";")) {
				cmd = cmd.trim();
				if (!cmd.isEmpty()) {
					System.out.println("> " + cmd);
					ui.command(cmd);
				}
			}
		}
	}

	/** The context reasoner that the host serves to the app's bind. */
	public static IContextReasoner.Local reasoner;

	/**
	 * What the device gives every app: a fresh process, the sticky battery state, contacts, some
	 * uptime, playable sounds, a speech voice for its engine (SpeechEngineShadow), a calendar
	 * provider (stand-in) with a syncing calendar account, the context reasoner service.
	 */
	public static void host(FenrezaApp app) {
		try { // MesBox keeps the channels of earlier app starts in this JVM statically
			java.lang.reflect.Field f = no.fenreza.android.data.mesbox.MesBox.class.getDeclaredField("chCount");
			f.setAccessible(true);
			f.setInt(null, 0);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		Robolectric.setupContentProvider(stubcontacts.StandInContacts.class, android.provider.ContactsContract.AUTHORITY);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		Account acc = new Account(CalendarProviderStandIn.ACCOUNT_NAME, CalendarProviderStandIn.ACCOUNT_TYPE);
		shadowOf(AccountManager.get(app)).addAccount(acc);
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(CalendarContract.AUTHORITY, acc.type, true, true) });
		ContentResolver.setSyncAutomatically(acc, CalendarContract.AUTHORITY, true);
		ContentResolver.addPeriodicSync(acc, CalendarContract.AUTHORITY, new Bundle(), 3600);
		ComponentName cn = new ComponentName("org.poseidon_project.context", "org.poseidon_project.context.ContextService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
		shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(IContextReasoner.class.getName()));
		reasoner = new IContextReasoner.Local();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(IContextReasoner.class.getName()).setComponent(cn), cn, reasoner);
		ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.getDefault());
	}

	/** Writes settings (path=value pairs) into the app's persistent properties. */
	static void settings(FenrezaApp app, String set) {
		DataHandle h = app.getPropertyManager().getRootHandle();
		h.startTransaction(null, null);
		for (String kv : set.split(";")) {
			int eq = kv.indexOf('=');
			if (eq > 0) h.setData(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
		}
		h.commitTransaction();
	}

	/** Drives the app's current screen as a user would. */
	public static class Ui {
		final FenrezaApp app;

		public Ui(FenrezaApp app) {
			this.app = app;
		}

		Activity top;

		public Activity activity() {
			if (top != null && !top.isFinishing()) return top;
			return ((ViewManagerImpl) app.getViewManager()).getCurrentActivity();
		}

		final List<ActivityController<? extends Activity>> running = new ArrayList<>();

		/** Starts an activity of this app as Android would. */
		public Activity start(Intent intent) throws Exception {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			running.add(c);
			top = c.get();
			idle(300);
			return top;
		}

		final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

		/** As Android would: stops and starts the app's own services that it asked for, creating each once. */
		void followServices() throws Exception {
			for (;;) {
				Intent stop = shadowOf(app).getNextStoppedService();
				Intent in = stop != null ? stop : shadowOf(app).getNextStartedService();
				if (in == null) return;
				if (in.getComponent() == null || !in.getComponent().getPackageName().equals(app.getPackageName())) continue; // another app's
				String cls = in.getComponent().getClassName();
				ServiceController<? extends Service> s = services.get(cls);
				if (stop == null) {
					if (s == null) services.put(cls, s = Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), in).create());
					System.out.println("service started: " + cls + " " + in.getAction());
					s.withIntent(in).startCommand(0, 0);
				} else if (s != null) { // a service that is not running stays stopped
					services.remove(cls).destroy();
					System.out.println("service stopped: " + cls);
				}
				idle(300);
			}
		}

		/** As Android would: destroys the activities that finished, starts the one the app asked for. */
		void follow() throws Exception {
			followServices();
			for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
				if (c.get().isFinishing()) {
					c.pause().stop().destroy();
					running.remove(c);
				}
			}
			Intent next = shadowOf(app).peekNextStartedActivity();
			if (next == null || next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) return;
			start(shadowOf(app).getNextStartedActivity());
			text();
		}

		/** The id of the view in the main frame. */
		public String viewId() {
			return ((no.fenreza.android.app.system.MainActivity) activity()).getCurrentView(null).getViewId();
		}

		/** The showing dialog's window, or else the activity's. */
		View root() {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) return d.getWindow().getDecorView();
			return activity().getWindow().getDecorView();
		}

		/** Lets the main looper, timers and background threads run for ms, the app's clock moving as much. */
		public void idle(long ms) throws InterruptedException {
			for (long t = 0; t < ms; t += 50) {
				ShadowLooper.idleMainLooper(Math.min(ms - t, 50), java.util.concurrent.TimeUnit.MILLISECONDS);
				Thread.sleep(50);
			}
			ShadowLooper.idleMainLooper();
		}

		/** A condition for until. */
		public interface Condition {
			boolean holds() throws Exception;
		}

		/** Runs the looper as idle does until the condition holds; fails after 60 s with what was on screen. */
		public void until(Condition c) throws Exception {
			long end = System.currentTimeMillis() + 60000;
			while (!c.holds()) {
				if (System.currentTimeMillis() > end) throw new AssertionError("not so after 60 s; on screen:\n" + allText());
				idle(100);
			}
		}

		public void command(String cmd) throws Exception {
			String[] w = cmd.split(" ", 2);
			String arg = w.length > 1 ? w[1] : "";
			switch (w[0]) {
			case "click": find(arg).performClick(); break;
			case "longclick": find(arg).performLongClick(); break;
			case "tap": tap(arg); break;
			case "choose": choose(arg); break;
			case "time": { // time ID H:MM sets a TimePicker
				String[] a = arg.split(" ", 2), hm = a[1].split(":");
				TimePicker t = (TimePicker) find(a[0]);
				t.setHour(Integer.parseInt(hm[0]));
				t.setMinute(Integer.parseInt(hm[1]));
				break;
			}
			case "remind": { // remind MINUTES TITLE: a reminder on the device calendar's event, as the calendar app adds one
				String[] a = arg.split(" ", 2);
				ContentResolver cr = app.getContentResolver();
				Uri all = CalendarContract.Instances.CONTENT_URI.buildUpon().appendPath("0").appendPath(Long.toString(Long.MAX_VALUE)).build();
				ContentValues v = new ContentValues();
				try (Cursor c = cr.query(all, new String[] { CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE }, null, null, null)) {
					while (c.moveToNext()) if (a[1].equals(c.getString(1))) v.put(CalendarContract.Reminders.EVENT_ID, c.getLong(0));
				}
				if (v.size() == 0) throw new IllegalStateException("no event " + a[1]);
				v.put(CalendarContract.Reminders.MINUTES, Integer.parseInt(a[0]));
				v.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
				cr.insert(CalendarContract.Reminders.CONTENT_URI, v);
				break;
			}
			case "type": {
				String[] a = arg.split(" ", 2);
				((EditText) find(a[0])).setText(a.length > 1 ? a[1] : "");
				break;
			}
			case "back": {
				Dialog d = ShadowDialog.getLatestDialog();
				if (d != null && d.isShowing()) d.onBackPressed();
				else {
					activity().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
					activity().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
				}
				break;
			}
			case "broadcast": { // broadcast ACTION name=value,... (string extras), as the host would send it
				String[] a = arg.split(" ", 2);
				Intent in = new Intent(a[0]);
				if (a.length > 1) for (String kv : a[1].split(",")) in.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
				app.sendBroadcast(in);
				break;
			}
			case "wait": idle(Long.parseLong(arg)); return;
			case "shot": shot(arg); return;
			case "text": text(); return;
			default: throw new IllegalArgumentException("unknown command: " + cmd);
			}
			idle(300);
			follow();
		}

		/** The visible view with the id name, "#n" for the n-th of several; "#n" alone is the n-th visible text field. */
		public View find(String spec) {
			String[] p = spec.split("#");
			int id = app.getResources().getIdentifier(p[0], "id", app.getPackageName());
			List<View> all = new ArrayList<>();
			collect(root(), v -> p[0].isEmpty() ? v instanceof EditText : v.getId() == id && id != 0, all);
			int n = p.length > 1 ? Integer.parseInt(p[1]) : 1;
			if (all.size() < n) throw new IllegalStateException("no view " + spec);
			return all.get(n - 1);
		}

		/** Clicks the clickable view (or list row) that shows the text. */
		public void tap(String text) {
			List<View> all = new ArrayList<>();
			collect(root(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()), all);
			if (all.isEmpty()) throw new IllegalStateException("no text " + text);
			View v = all.get(0);
			while (v != null) {
				if (v.isClickable()) {
					v.performClick();
					return;
				}
				if (v.getParent() instanceof android.widget.AdapterView) {
					android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
					int pos = list.getPositionForView(v);
					list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
					return;
				}
				v = v.getParent() instanceof View ? (View) v.getParent() : null;
			}
			throw new IllegalStateException("not clickable: " + text);
		}

		/** Selects the item that shows the text in a visible Spinner, as picking it from its list does. */
		public void choose(String text) {
			List<View> all = new ArrayList<>();
			collect(root(), v -> v instanceof Spinner, all);
			for (View v : all) {
				Spinner s = (Spinner) v;
				for (int i = 0; i < s.getCount(); i++) {
					if (text.equals(String.valueOf(s.getItemAtPosition(i)))) {
						s.setSelection(i);
						return;
					}
				}
			}
			throw new IllegalStateException("no choice " + text);
		}

		/** Prints the visible text, each with the id name of its view. */
		public void text() {
			if (activity() == null) {
				System.out.println("== no activity");
				return;
			}
			List<View> all = new ArrayList<>();
			collect(root(), v -> v instanceof TextView && ((TextView) v).getText().length() > 0, all);
			System.out.println("== screen " + activity().getClass().getSimpleName());
			for (View v : all) {
				String name = v.getId() > 0xffffff ? app.getResources().getResourceEntryName(v.getId()) : "-";
				System.out.println("[" + name + "] " + ((TextView) v).getText());
			}
		}

		public String allText() {
			StringBuilder sb = new StringBuilder();
			List<View> all = new ArrayList<>();
			collect(root(), v -> v instanceof TextView, all);
			for (View v : all) sb.append(((TextView) v).getText()).append('\n');
			return sb.toString();
		}

		public void shot(String file) throws Exception {
			View v = root();
			Bitmap bm = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(bm));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + file);
		}

		static void collect(View v, java.util.function.Predicate<View> p, List<View> out) {
			if (v.getVisibility() != View.VISIBLE) return;
			if (p.test(v)) out.add(v);
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), p, out);
			}
		}
	}
}
