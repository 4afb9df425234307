package app.menu;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** Rounded-rectangle outline, 12 dp radius, that clips the trailer to TrailerOverlay's frame. */
public final class ClipOutlineProvider extends ViewOutlineProvider {
	public final TrailerLayout host;

	public ClipOutlineProvider(TrailerLayout host) {
		this.host = host;
	}

	@Override
	public void getOutline(View view, Outline outline) {
		outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 12 * host.density);
	}
}
