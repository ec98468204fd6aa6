/*
 * Fades the owning card's view in. When the transition starts, an alpha animation runs from fully
 * transparent (0) to opaque (1).
 */
package com.norvabex.sspsdk.overlay;

import android.animation.ObjectAnimator;
import android.transition.Transition;

import com.norvabex.sspsdk.ad.transition.TransitionListenerBase;

/** The listener for fade in transition. */
class AlphaTransitionListener extends TransitionListenerBase {

    final TrueViewCard owner;

    /**
     * @param owner: owner card.
     */
    AlphaTransitionListener(TrueViewCard owner) {
        this.owner = owner;
    }

    @Override
    public void onTransitionStart(Transition transition) {
        // Runs alongside the transition rather than after it, because it is started from the start
        // callback.
        final long duration = 500L; // millisecond

        ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(owner.cardView, "alpha", 0.0f, 1.0f);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setTarget(owner.cardView);
        fadeAnimation.start();
    }
}
