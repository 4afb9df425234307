package app.menu;

import android.media.MediaPlayer;

/** Stores the video size and reapplies the video transform. */
public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
	public final TrailerLayout target;

	public VideoSizeListener(TrailerLayout target) {
		this.target = target;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int vw, int vh) {
		target.videoWidth = vw;
		target.videoHeight = vh;
		// Both sizes are set before the transform is reapplied, so it never sees a mix of old and
		// new values.
		target.applyVideoTransform();
	}
}
