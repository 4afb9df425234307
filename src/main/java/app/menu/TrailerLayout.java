/*
 * Hosts a looping, muted video behind a TrailerOverlay and clips itself to the outline given by a
 * ClipOutlineProvider. startTrailer swaps in a new MediaPlayer that prepares in the background and
 * reports size, readiness and errors through listeners that hold this layout; releasePlayer stops
 * and frees it. applyVideoTransform crops the video to fill the TextureView and runs again on
 * every resize.
 */
package app.menu;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.solsarex.port.LauncherActivity;

public final class TrailerLayout extends FrameLayout {
    public final float density;
    public final TextureView textureView;
    public MediaPlayer player;
    public int videoWidth;
    public int videoHeight;
    public boolean paused = true;

    public TrailerLayout(LauncherActivity context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;

        textureView = null;
        addView(new TrailerOverlay(this, context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOutlineProvider(new ClipOutlineProvider(this));
        setClipToOutline(true);
    }

    public void setListener(TrailerListener listener) {
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        applyVideoTransform();
    }

    // Scales the video so it fills the view, cropping whatever overflows.
    public final void applyVideoTransform() {
        TextureView view = textureView;
        if (view == null)
            return;
        int w = view.getWidth();
        int h = view.getHeight();
        if (w == 0 || h == 0 || videoWidth == 0 || videoHeight == 0)
            return;
        // The larger ratio makes the video cover both axes. Example: a 1000x500 view and a
        // 1920x1080 video give max(0.521, 0.463) = 0.521.
        float scale = Math.max((float) w / videoWidth, (float) h / videoHeight);
        Matrix matrix = new Matrix();
        // TextureView stretches its content to the view, so these factors are relative to that
        // stretch. In the example they are 1.0 and 1.125, so 12.5% of the height overflows and is
        // cropped evenly around the center pivot.
        matrix.setScale(scale * videoWidth / w, scale * videoHeight / h, w / 2f, h / 2f);
        view.setTransform(matrix);
    }

    public final void startTrailer() {
        // Freeing any earlier player first means the field holds at most one player.
        releasePlayer();
        try {
            MediaPlayer mp = new MediaPlayer();
            // Assigned at once so the release in the catch, or a later one, reaches this player.
            player = mp;
            // The descriptor closes when this block exits, which MediaPlayer allows once
            // setDataSource has returned.
            try (AssetFileDescriptor fd = getResources().openRawResourceFd(0)) {
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            mp.setSurface(null);
            mp.setLooping(true);
            mp.setVolume(0, 0);
            mp.setOnVideoSizeChangedListener(new VideoSizeListener(this));
            mp.setOnPreparedListener(new TrailerPreparedListener(this));
            mp.setOnErrorListener(new TrailerErrorListener(this));
            // Returns at once; readiness and failures arrive later through the listeners set
            // above.
            mp.prepareAsync();
        } catch (Exception e) {
            Log.w("naruto", "trailer: " + e.getMessage());
            releasePlayer();
        }
    }

    public final void releasePlayer() {
        if (player != null) {
            // stop throws IllegalStateException in states where stopping is not allowed, such as
            // before preparation finishes. The exception is swallowed so release and clearing the
            // field still run.
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
    }

    // Replaces the alpha channel of color with alpha clamped to [0, 1].
    public static int withAlpha(int color, float alpha) {
        // Out-of-range alpha is clamped and then truncated. For example, 0.55 gives (int) 140.25 =
        // 140 and 1.7 gives 255. The result replaces the top byte and keeps the RGB bits.
        int a = (int) (Math.max(0f, Math.min(1f, alpha)) * 255);
        return (a << 24) | (color & 0x00FFFFFF);
    }
}
