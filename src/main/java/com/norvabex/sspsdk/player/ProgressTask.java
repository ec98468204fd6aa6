/*
 * On each run, posts updateProgress to the player view's message queue, so the progress work runs
 * on the UI thread.
 */
package com.norvabex.sspsdk.player;

import java.util.TimerTask;

class ProgressTask extends TimerTask {

    final TextureVideoPlayer player;

    ProgressTask(TextureVideoPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {

        player.post(new Runnable() {
            @Override
            public void run() {
                player.updateProgress();
            }
        });
    }
}
