// Stand-in for the YouTube Android Player API player: keeps video id, position and play state, calls the
// listener as a player would. No network, no decoding.
package com.google.android.youtube.player;

import android.os.SystemClock;
import android.view.View;

public class YouTubePlayer {
    public interface Provider {}

    public enum PlayerStyle { CHROMELESS }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    public interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    final View view;
    PlayerStyle style;
    PlaybackEventListener listener;
    String videoId;
    boolean playing;
    int base;
    long since;

    YouTubePlayer(View view) { this.view = view; }

    int position() { return playing ? base + (int) (SystemClock.uptimeMillis() - since) : base; }

    public void setPlayerStyle(PlayerStyle style) { this.style = style; }

    public void setPlaybackEventListener(PlaybackEventListener l) { listener = l; }

    /** Starts the video from the beginning. */
    public void loadVideo(String id) { videoId = id; playing = false; base = 0; play(); }

    public void play() {
        since = SystemClock.uptimeMillis();
        playing = true;
        view.postInvalidate();
        listener.onPlaying();
    }

    public void pause() {
        base = position();
        playing = false;
        view.postInvalidate();
        listener.onPaused();
    }

    public void seekToMillis(int ms) {
        base = Math.max(0, ms);
        since = SystemClock.uptimeMillis();
        view.postInvalidate();
        listener.onSeekTo(base);
    }

    public void seekRelativeMillis(int ms) { seekToMillis(position() + ms); }

    public boolean isPlaying() { return playing; }
}
