/*
 * When the animation it listens to ends, runs the end action first and then returns the owning
 * view to its idle state, with progress 0 and dot speed scale 1.
 */
package app.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class PulseEndListener extends AnimatorListenerAdapter {
    public final LoveGlowView owner; public final DefaultSaveCopier endAction;
    public PulseEndListener(LoveGlowView owner, DefaultSaveCopier endAction) { this.owner = owner; this.endAction = endAction; }
    @Override public final void onAnimationEnd(Animator a) {
        endAction.run(); owner.progress = 0f; owner.scale = 1f;
    }}
