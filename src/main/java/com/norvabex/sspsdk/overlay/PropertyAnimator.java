/*
 * Starts a one-shot float ObjectAnimator that moves a named view property from one value to
 * another over the given duration in milliseconds.
 */
package com.norvabex.sspsdk.overlay;

import android.animation.ObjectAnimator;
import android.view.View;

class PropertyAnimator {

    public static void animateProperty(View view, String propertyName, float from, float to, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, propertyName, from, to);
        animator.setDuration(duration);
        animator.setTarget(view);
        animator.start();
    }
}
