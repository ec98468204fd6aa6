/*
 * Loads one image on whatever thread runs the task, trying the memory cache, then the disk cache,
 * then a download. All three are keyed by the URL's MD5 hex digest. Each path ends in one callback
 * call on that same thread, with null when the download also fails.
 */
package com.norvabex.sspsdk.component.imageview;

import android.graphics.Bitmap;

import com.norvabex.sspsdk.util.CommonUtils;

class BitmapLoadTask implements Runnable {
    final ImageCache cache;
    final String url;
    final ImageCache.BitmapCallback callback;
    final int width;
    final int height;

    BitmapLoadTask(ImageCache cache, String url, ImageCache.BitmapCallback callback, int width, int height) {
        this.cache = cache;
        this.url = url;
        this.callback = callback;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        final String md5 = CommonUtils.md5Hex(url);
        Bitmap bm = cache.getFromMemory(md5);
        if (bm != null) {
            callback.onBitmapLoaded(bm);
            return;
        }

        bm = cache.getFromDisk(md5, width, height);
        if (bm != null) {
            callback.onBitmapLoaded(bm);
            return;
        }

        bm = ImageCache.fetchBitmap(cache, md5, url, width, height);
        callback.onBitmapLoaded(bm);
    }
}
