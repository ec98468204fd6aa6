/*
 * Runs off the UI thread to grab a frame near time zero from the banner's video URL. It shrinks
 * the frame so its longer side is at most 512 pixels, then posts the result, which may be null, to
 * an ImageUpdateTask on the scheduler.
 */
package com.norvabex.sspsdk.player;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.norvabex.sspsdk.thread.ThreadPools;

import java.util.Hashtable;

class FrameExtractTask implements Runnable {

    final BannerVideoView banner;

    FrameExtractTask(BannerVideoView banner) {
        this.banner = banner;
    }

    @Override
    public void run() {
        String videoUrl = banner.videoUrl;
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network schemes use the overload that takes a header map (here empty); any other
            // string is passed as a local path.
            if (videoUrl.startsWith("http://") || videoUrl.startsWith("https://") || videoUrl.startsWith("widevine://")) {
                retriever.setDataSource(videoUrl, new Hashtable<String, String>());
            } else {
                retriever.setDataSource(videoUrl);
            }
            bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            // Errors from release are only printed, so a frame that was already extracted is still
            // delivered.
            try {
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int max = Math.max(width, height);
            // Example: 1920x1080 gives scale 512/1920 ≈ 0.267, so the bitmap becomes 512x288;
            // frames up to 512 pixels keep their size.
            if (max > 512) {
                float scale = 512f / max;
                int w = Math.round(scale * width);
                int h = Math.round(scale * height);
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
        }
        if (banner != null) {
            // A null bitmap is posted as well, so the session's thumbnail still gets set.
            ThreadPools.scheduler().execute(new ImageUpdateTask(banner, bitmap));
        }
    }
}
