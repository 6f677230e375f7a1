/*
 * Hosts a chromeless YouTube player with its own exit, back-to-start, skip and play/pause buttons.
 * onCreate reads the video id from the intent extras, adds a player view and starts
 * initialization. onInitializationSuccess then stores the player and loads the id. The button
 * handlers and playback callbacks all act on that stored player and skip their action while it is
 * still null. The playing and paused callbacks swap the play button's icon.
 */
package no.fenreza.poseidon.video;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import no.fenreza.poseidon.R;

public class YoutubeActivity extends YouTubeBaseActivity
	implements View.OnClickListener, YouTubePlayer.OnInitializedListener, YouTubePlayer.PlaybackEventListener {
	String videoId = null;
	/**
	 * Stays null until onInitializationSuccess runs; every button action checks it before use.
	 */
	YouTubePlayer player = null;
	ImageButton playButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.povid_youtube_act);

		Bundle extras = getIntent().getExtras();
	    if(extras !=null) {
	        videoId = extras.getString("videoId");
	    }
	    player = null;
	    FrameLayout frame = (FrameLayout) findViewById(R.id.video);
	    YouTubePlayerView youtubePlayer = new YouTubePlayerView(this);
	    frame.addView(youtubePlayer);
	   
        // The result arrives later through onInitializationSuccess or onInitializationFailure,
        // since this activity is passed as the listener.
        youtubePlayer.initialize("YOUR_YOUTUBE_API_KEY", this);

	    findViewById(R.id.exit).setOnClickListener(this);
	    findViewById(R.id.tostart).setOnClickListener(this);
	    findViewById(R.id.back).setOnClickListener(this);
	    findViewById(R.id.forward).setOnClickListener(this);
	    playButton = (ImageButton) findViewById(R.id.play);
	    playButton.setOnClickListener(this);

	}
	
	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent. The id stored here is read
		// only in onInitializationSuccess.
		this.setIntent(intent);
		Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	        videoId = extras.getString("videoId");
	    }
	}
	

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer thePlayer, boolean wasRestored) {
		player = thePlayer;
		player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
		player.setPlaybackEventListener(this);
        // A restored player resumes its previous video; otherwise the stored id is loaded and
        // played, and with no id the player stays idle.
        if (wasRestored) {
            player.play();
        } else if (videoId != null) {
            player.loadVideo(videoId);
        }
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		final int REQUEST_CODE = 123;

	    Dialog dialog = errorReason.getErrorDialog(this, REQUEST_CODE);
	    // The dialog is shown only when the result supplies one; otherwise the failure shows
	    // nothing.
	    if (dialog != null) {
	        dialog.show();
	    }
	}

	@Override
	public void onPlaying() {
		playButton.setImageResource(R.drawable.video_pause);
	}

	@Override
	public void onPaused() {
		playButton.setImageResource(R.drawable.video_play);
	}

	@Override
	public void onStopped() {
		// When playback ends, the video is paused and rewound to zero so that the play button
		// restarts it from the beginning.
		if (player != null) {
			player.pause();
			player.seekToMillis(0);
		}
	}

	@Override
	public void onBuffering(boolean isBuffering) {
	}

	@Override
	public void onSeekTo(int newPositionMillis) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.exit) {
			this.finish();
		} else if (v.getId() == R.id.tostart) {
			if (player != null) {
				player.seekToMillis(0);
			}
		} else if (v.getId() == R.id.back) {
			if (player != null) {
				// Moves back 3000 ms (3 seconds) from the current position; the forward button
				// moves ahead by the same amount.
				player.seekRelativeMillis(-3000);
			}
		} else if (v.getId() == R.id.forward) {
			if (player != null) {
				player.seekRelativeMillis(3000);
			}
		} else if (v.getId() == R.id.play) {
			// Toggles on the player's current state; the icon change comes from the onPlaying and
			// onPaused callbacks, not from this handler.
			if (player != null && player.isPlaying()) {
				player.pause();
			} else if (player != null) {
				player.play();
			}
		}
	}
	
}
