/*
 * Plays a local video file passed as the "file" extra, with standard media controls, both when the
 * activity is created and when a new intent reaches the running activity. Without a file, playback
 * stops and the activity finishes.
 */
package no.fenreza.poseidon.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import no.fenreza.poseidon.R;

/**
 * Activity to show embedded video stored as local file
 */
public class VideoActivity extends Activity {

    private VideoView video;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.povid_video_act);

        // The media controller is anchored to the video view so its controls appear over it.
        video = (VideoView)findViewById(R.id.video);
        MediaController vc = new MediaController(this);
        vc.setAnchorView(video);
        video.setMediaController(vc);

        String file = null;
        Bundle e = getIntent().getExtras();
        if (e != null) {
            file = e.getString("file");
        }
        if (file != null) {
            video.setVideoPath(file);
            video.start();
        }
        else {
            stopPlaying();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        String file = null;
        Bundle e = intent.getExtras();
        if (e != null) {
            file = e.getString("file");
        }
        // A new file replaces whatever is currently playing.
        if (file != null) {
            video.setVideoPath(file);
            video.start();
        }
        else {
            stopPlaying();
        }
    }

    /**
     * Called when no file is given: playback stops, then the activity closes.
     */
    public void stopPlaying() {
        video.stopPlayback();
        finish();
    }

}
