package app.menu;

import android.media.MediaPlayer;

public final class TrailerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final TrailerLayout trailer;

    public TrailerPreparedListener(TrailerLayout trailer) {
        this.trailer = trailer;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        // Playback begins on prepare only while the trailer is not paused.
        if (!trailer.paused) mp.start();
    }
}
