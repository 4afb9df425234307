/*
 * Logs a playback error's what and extra codes, releases the trailer's player, and returns true so
 * that MediaPlayer treats the error as handled.
 */
package app.menu;

import android.media.MediaPlayer;
import android.util.Log;

public final class TrailerErrorListener implements MediaPlayer.OnErrorListener {
    public final TrailerLayout trailer;

    public TrailerErrorListener(TrailerLayout trailer) {
        this.trailer = trailer;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w("naruto", "trailer: error " + what + "/" + extra);
        trailer.releasePlayer();
        return true;
    }
}
