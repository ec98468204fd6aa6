/*
 * Stand-in for the maker's ad-network SDK (com.norvabex.unionsdk), which can't be had: not the
 * real thing. It holds only the members the SDK calls and lets its ad-network path run.
 */
package com.norvabex.unionsdk;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A native ad drawn by the host's own views: the host registers them, and the ad reports the
 * container's show and the clicks on them to its listener.
 */
public class QiNativeAd {
    private static final String TAG = "QiNativeAd";

    final int adnType;
    final QiSlot slot;
    private AdEventListener listener;
    private boolean shown;
    private final CustomizeVideo customizeVideo = new VideoReporter();

    QiNativeAd(int adnType, QiSlot slot) {
        this.adnType = adnType;
        this.slot = slot;
    }

    public interface AdEventListener {
        void onAdClicked(View view, QiNativeAd ad);

        void onAdButtonClick(View view, QiNativeAd ad);

        void onAdShow(QiNativeAd ad);

        void onAdVideoStatusChanged(int status, long position, long duration, String error, QiNativeAd ad);

        void onAdStatusChanged(int status, QiNativeAd ad);
    }

    /** Playback reports of a video that the host plays itself. */
    public interface CustomizeVideo {
        void reportVideoStart();

        void reportVideoAutoStart();

        void reportVideoFinish();

        void reportVideoError(long position, int what, int extra);

        void reportVideoStartError(int what, int extra);

        void reportVideoBreak(long position);
    }

    public void registerViewForInteraction(final ViewGroup container, List<View> clickViews,
            List<View> downloadViews, View dislikeView, AdEventListener listener) {
        this.listener = listener;
        bindClicks(clickViews, false);
        bindClicks(downloadViews, true);
        if (container.isAttachedToWindow()) {
            container.post(new Runnable() {
                @Override
                public void run() {
                    reportShow();
                }
            });
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    reportShow();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private void bindClicks(List<View> views, final boolean button) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            if (view == null) {
                continue;
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdEventListener l = listener;
                    if (l == null) {
                        return;
                    }
                    if (button) {
                        l.onAdButtonClick(v, QiNativeAd.this);
                    } else {
                        l.onAdClicked(v, QiNativeAd.this);
                    }
                }
            });
        }
    }

    private void reportShow() {
        AdEventListener l = listener;
        if (l != null && !shown) {
            shown = true;
            l.onAdShow(this);
        }
    }

    /** The stand-in downloads nothing. */
    public int getApkDownloadProgress() {
        return 0;
    }

    public CustomizeVideo getCustomizeVideo() {
        return customizeVideo;
    }

    public void destroy() {
        listener = null;
    }

    private final class VideoReporter implements CustomizeVideo {
        private void report(String event) {
            Log.d(TAG, adnType + "/" + slot.codeId + ": " + event);
        }

        @Override
        public void reportVideoStart() {
            report("start");
        }

        @Override
        public void reportVideoAutoStart() {
            report("auto start");
        }

        @Override
        public void reportVideoFinish() {
            report("finish");
        }

        @Override
        public void reportVideoError(long position, int what, int extra) {
            report("error at " + position + " (" + what + "," + extra + ")");
        }

        @Override
        public void reportVideoStartError(int what, int extra) {
            report("start error (" + what + "," + extra + ")");
        }

        @Override
        public void reportVideoBreak(long position) {
            report("break at " + position);
        }
    }
}
