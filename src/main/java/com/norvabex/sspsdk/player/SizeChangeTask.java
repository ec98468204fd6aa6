/*
 * Applies a reported video width and height to the owning player's texture view, and does nothing
 * when that view is absent.
 */
package com.norvabex.sspsdk.player;

class SizeChangeTask implements Runnable {

    final PlayerHolder owner;
    final int width;
    final int height;

    SizeChangeTask(PlayerHolder owner, int width, int height) {
        this.owner = owner;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        if (owner.video.textureView != null) {
            owner.video.textureView.setVideoSize(width, height);
        }
    }
}
