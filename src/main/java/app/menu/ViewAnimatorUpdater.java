package app.menu;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Animator update listener with a mode-based dispatch; the target view is cast by each mode.
 * 0 = sets WaveSunView's warmth
 * otherwise = sets OptionSelector's progress and redraws it
 */
public final class ViewAnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {
	public final int mode;
	public final View target;

	public ViewAnimatorUpdater(View target, int mode) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator anim) {
		switch (mode) {
			case 0 -> {
				var view = (WaveSunView) target;
				// The animator must yield Float values, as ValueAnimator.ofFloat does; any other
				// type fails this cast.
				view.warmth = (float) anim.getAnimatedValue();
			}
			default -> {
				var view = (OptionSelector) target;
				// Progress alone does not repaint, so the view is invalidated on every frame.
				view.progress = (float) anim.getAnimatedValue();
				view.invalidate();
			}
		}
	}
}
