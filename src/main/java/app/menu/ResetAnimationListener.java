/*
 * Hands a type-1 TaskRunnable holding this listener to the view's postDelayed, so the reset runs
 * on the view's thread and reaches warmth through owner.
 */
package app.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Resets WaveSunView's warmth 1.5 s after the animation ends. */
public final class ResetAnimationListener extends AnimatorListenerAdapter {
	public final WaveSunView owner;

	public ResetAnimationListener(WaveSunView owner) {
		this.owner = owner;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		owner.postDelayed(new TaskRunnable(1, this), 1500);
	}
}
