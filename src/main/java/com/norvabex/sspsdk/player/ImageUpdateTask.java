/*
 * Stores the extracted frame as the session's thumbnail, even when it is null, and shows it on the
 * cover only when a bitmap exists.
 */
package com.norvabex.sspsdk.player;

import android.graphics.Bitmap;

class ImageUpdateTask implements Runnable {

    final BannerVideoView banner;
    final Bitmap bitmap;

    ImageUpdateTask(BannerVideoView banner, Bitmap bitmap) {
        this.banner = banner;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        banner.session.setThumbnail(bitmap);
        if (bitmap != null) {
            banner.coverImage.setImageBitmap(bitmap);
        }
    }
}
