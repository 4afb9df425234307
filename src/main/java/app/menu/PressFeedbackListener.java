package app.menu;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch feedback with a mode-based dispatch.
 * 1 = shrinks the view slightly while pressed
 * Always returns false, so clicks still fire.
 */
public final class PressFeedbackListener implements View.OnTouchListener {
	public final int mode;

	public PressFeedbackListener(int mode) {
		this.mode = mode;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (mode == 1) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN -> view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(80).start();
				case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
				default -> {
				}
			}
		}
		return false;
	}
}
