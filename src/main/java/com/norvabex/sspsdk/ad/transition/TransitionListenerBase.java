package com.norvabex.sspsdk.ad.transition;

import android.transition.Transition;

/**
 * Transition listener with empty callbacks; subclasses override the ones they need.
 */
public abstract class TransitionListenerBase implements Transition.TransitionListener {

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
