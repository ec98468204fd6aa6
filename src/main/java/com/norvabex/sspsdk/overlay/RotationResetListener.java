/*
 * Puts a view's rotation back to zero if its animator is cancelled; a normal end leaves the
 * rotation where the animation left it.
 */
package com.norvabex.sspsdk.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class RotationResetListener extends AnimatorListenerAdapter {

    final View view;

    RotationResetListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        view.setRotation(0.0f);
    }
}
