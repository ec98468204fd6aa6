/*
 * Applies each frame of a float ValueAnimator as the card's layout height. It truncates the
 * animated value to an int and reassigns the layout params so the new height takes effect.
 */
package com.norvabex.sspsdk.overlay;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    final RewardVideoCard owner;

    HeightUpdateListener(RewardVideoCard owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        ViewGroup.LayoutParams layoutParams = owner.getLayoutParams();
        layoutParams.height = ((Float) animation.getAnimatedValue()).intValue();
        owner.setLayoutParams(layoutParams);
    }

}
