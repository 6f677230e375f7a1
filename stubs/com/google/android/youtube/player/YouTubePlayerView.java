// Stand-in for the YouTube Android Player API view: hands out a stand-in player and draws its video id and state.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class YouTubePlayerView extends View implements YouTubePlayer.Provider {
    final YouTubePlayer player = new YouTubePlayer(this);
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public YouTubePlayerView(Context context) { super(context); }

    /** Answers on the main thread after this call returns; the key is not checked. */
    public void initialize(String key, YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationSuccess(this, player, false));
    }

    @Override
    protected void onDraw(Canvas c) {
        c.drawColor(0xff000000);
        int s = player.position() / 1000;
        paint.setColor(0xffffffff);
        paint.setTextSize(16 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
        c.drawText((player.videoId == null ? "-" : player.videoId) + "  " + (player.playing ? "playing" : "paused")
            + String.format("  %d:%02d", s / 60, s % 60), getWidth() / 2f, getHeight() / 2f, paint);
    }
}
