package com.norvabex.sspsdk.ad;

import com.norvabex.sspsdk.IQYNative;

/**
 * Tells the app's listener that the reward response held no ad when the scheduler runs it.
 */
class RewardEmptyTask implements Runnable {
    final IQYNative.RewardVideoAdListener listener;

    RewardEmptyTask(IQYNative.RewardVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onError(5, "has empty ad.");
    }
}
