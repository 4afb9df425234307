package app.menu;

import android.animation.ValueAnimator;

// mode 0: repaint the owner on every frame.
// mode 1: the animated value drives the owner's progress and dot speed scale.
public final class PulseUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final LoveGlowView owner;
    public PulseUpdateListener(LoveGlowView owner, int mode) { this.mode = mode; this.owner = owner; }
    @Override public final void onAnimationUpdate(ValueAnimator va) {
        switch (mode) {
            case 0: { owner.invalidate(); break; }
            // Any mode other than 0 lands here.
            default: { owner.progress = (float) va.getAnimatedValue();
                // scale ramps from 1 to 8 as progress goes 0..1, then holds at 8 during the burst
                // past 1.
                owner.scale = 1f + 7f * Math.min(1f, owner.progress); }
        }
    }
}
