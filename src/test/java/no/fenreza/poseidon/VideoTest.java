package no.fenreza.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.fenreza.android.app.system.FenrezaApp;
import no.fenreza.poseidon.video.VideoActivity;
import no.fenreza.poseidon.video.YoutubeActivity;
import stubserver.StandInServer;

/** Job 13: the video list, YouTube and local playback, the mobile-network refusal. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	StandInServer server;
	FenrezaApp app;

	@Before
	public void setUp() {
		server = StandInServer.start(0, new File("stubs/server-data"));
		app = (FenrezaApp) RuntimeEnvironment.getApplication();
		StartTest.useServer(server.getPort(), server.getPort());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The file server's list shows both entries; the local one opens VideoActivity with the synced file. */
	@Test
	public void listFromServerPlaysLocalFile() throws Exception {
		Launch.Ui ui = videos(true, "The bus stop");
		assertTrue(ui.allText().contains("Buying a bus ticket"));
		ui.until(() -> (app.getStateManager().getRootHandle().getInt("poseidonCtrl/file/status", 0) & 12) == 12); // media synced
		row(ui, "The bus stop").performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(new File(next.getStringExtra("file")).isFile());
		assertFalse(Robolectric.buildActivity(VideoActivity.class, next).setup().get().isFinishing());
	}

	/** The demo list's YouTube entry plays in YoutubeActivity; its play button pauses and resumes, exit leaves. */
	@Test
	public void youtubePlayedAndPaused() throws Exception {
		Launch.Ui ui = videos(false, "Making coffee");
		row(ui, "Making coffee").performClick();
		Activity yt = Robolectric.buildActivity(YoutubeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ImageButton play = yt.findViewById(R.id.play);
		ui.until(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.video_pause);
		play.performClick();
		assertEquals(R.drawable.video_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertEquals(R.drawable.video_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		yt.findViewById(R.id.exit).performClick();
		assertTrue(yt.isFinishing());
	}

	/** On the mobile network (Robolectric's default) without video/mobileStreaming, YouTube is refused. */
	@Test
	public void mobileNetworkRefusesStreaming() throws Exception {
		Launch.Ui ui = videos(true, "Buying a bus ticket");
		Launch.settings(app, "video/mobileStreaming=false");
		row(ui, "Buying a bus ticket").performClick();
		ui.idle(300);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(ui.allText().contains(app.getString(R.string.povid_nowifi)));
	}

	/** Logs in as anna (or starts the demo) and opens the video list, until it shows the title. */
	Launch.Ui videos(boolean server, String title) throws Exception {
		Launch.Ui ui = StartTest.start();
		if (server) StartTest.logIn(ui, "anna", "secret");
		else ui.command("click session_demo");
		StartTest.menu(ui).command("tap Videos");
		assertEquals("videoList", ui.viewId());
		ui.until(() -> ui.allText().contains(title));
		return ui;
	}

	/** The list row showing the title (rows take the click, not the list). */
	static View row(Launch.Ui ui, String title) {
		List<View> all = new ArrayList<>();
		Launch.Ui.collect(ui.root(), v -> v instanceof TextView && title.contentEquals(((TextView) v).getText()), all);
		return (View) all.get(0).getParent();
	}
}
