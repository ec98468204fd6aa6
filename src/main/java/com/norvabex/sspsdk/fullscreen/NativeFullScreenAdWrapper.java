package com.norvabex.sspsdk.fullscreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norvabex.sspsdk.IQyFullScreenAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.player2.AdPlaybackCallback;
import com.norvabex.sspsdk.player2.VideoAdView;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.util.Logger;
import com.norvabex.sspsdk.util.ViewUtils;
import com.norvabex.unionsdk.QiNativeAd;

import java.util.Map;

/**
 * Full-screen ad rendered by the SDK: the creative, an action button and a close icon, shown in a
 * full-screen dialog. The controller reports clicks and playback; for ADN ads (nativeAd set) the
 * ADN reports the impression.
 */
class NativeFullScreenAdWrapper implements IQyFullScreenAd {
    private final AdItem adInfo;
    private final QyAdSlot slot;
    private final QiNativeAd nativeAd;
    private final Context context;
    private final FullScreenAdController controller;
    private ViewGroup container;
    private VideoAdView videoView;
    private Dialog dialog;

    NativeFullScreenAdWrapper(AdItem adInfo, QyAdSlot slot, QiNativeAd nativeAd, Context context,
                              FullScreenAdController controller) {
        this.adInfo = adInfo;
        this.slot = slot;
        this.nativeAd = nativeAd;
        this.context = context;
        this.controller = controller;
    }

    /**
     * Builds the views on the main thread, then reports the result to the callback there.
     */
    void createAdLayout(final FullScreenAdListener<Boolean> callback) {
        ThreadPools.scheduler().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    buildLayout();
                    callback.onSuccess(true);
                } catch (Exception e) {
                    Logger.logError("ssp_full_screen", "createAdLayout(): ", e);
                    callback.onError(4, "create ad view error.");
                }
            }
        });
    }

    private void buildLayout() {
        container = new FrameLayout(context) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                controller.recordTouch(ev);
                return super.dispatchTouchEvent(ev);
            }
        };
        container.setBackgroundColor(Color.BLACK);

        View creative;
        if (adInfo.hasPlayableVideo()) {
            videoView = VideoAdView.create(context, adInfo, slot, true, true, new VideoCallback());
            creative = videoView;
        } else {
            QYNiceImageView imageView = new QYNiceImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.loadImage(adInfo.getCoverUrl());
            creative = imageView;
        }
        creative.setId(R.id.qy_full_screen_main_creative);
        container.addView(creative, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        DownloadButtonView button = new DownloadButtonView(context);
        button.setId(R.id.qy_full_screen_ad_button);
        button.setDefaultText(adInfo.getButtonText());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
        button.setRadius(ViewUtils.dpToPx(context, 4));
        button.setBackgroundCoverColor(ContextCompat.getColor(context, R.color.qy_trueview_dw_btn_color));
        button.setTextCoverColor(ContextCompat.getColor(context, R.color.qy_trueview_downloading_btn_color));
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                ViewUtils.dpToPx(context, 260), ViewUtils.dpToPx(context, 50),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        buttonParams.bottomMargin = ViewUtils.dpToPx(context, 48);
        container.addView(button, buttonParams);

        ImageView closeIcon = new ImageView(context);
        closeIcon.setId(R.id.qy_full_screen_ad_close_icon);
        closeIcon.setImageResource(R.drawable.qy_base_close_36_icon);
        closeIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                ViewUtils.dpToPx(context, 30), ViewUtils.dpToPx(context, 30), Gravity.TOP | Gravity.END);
        closeParams.topMargin = closeParams.rightMargin = ViewUtils.dpToPx(context, 16);
        container.addView(closeIcon, closeParams);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any click, a hit of the act config turns the first close tap into a
                // click; the next tap closes.
                if (!controller.isClicked() && adInfo.getCachedActResult("1") == 1) {
                    controller.onClick(v);
                    return;
                }
                controller.reportClose();
                destroy();
            }
        });

        controller.bindView(container);
    }

    @Override
    public void setAdInteractionListener(AdInteractionListener listener) {
        controller.setInteractionListener(listener);
    }

    @Override
    public void showAd(final Activity activity) {
        ThreadPools.scheduler().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
                    dialog.setCancelable(false);
                    dialog.setContentView(container);
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface d) {
                            if (nativeAd == null) {
                                controller.reportImpression();
                            }
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    Logger.logError("ssp_full_screen", "showAd(): ", e);
                    controller.reportError("show error:" + e.getMessage());
                }
            }
        });
    }

    @Override
    public Map<String, String> getAdExtra() {
        return adInfo.getTrackingParams();
    }

    @Override
    public void destroy() {
        if (videoView != null) {
            videoView.reset();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Passes playback events of the creative to the controller.
     */
    private class VideoCallback implements AdPlaybackCallback {
        private boolean started = false;

        @Override
        public void onPrepared(AdItem item) {
        }

        @Override
        public void onError(AdItem item, int errCode, int errPosition) {
            if (!started) {
                controller.onVideoStartError();
            }
            controller.reportError("play error:" + errCode);
        }

        @Override
        public void onCompletion(AdItem item) {
            controller.reportComplete();
        }

        @Override
        public void onBufferingUpdate(AdItem item, int percent) {
        }

        @Override
        public void onRenderStart(AdItem item) {
            if (!started) {
                started = true;
                controller.reportStart();
            }
        }

        @Override
        public void onPause(AdItem item) {
        }

        @Override
        public void onRenderResume(AdItem item) {
        }

        @Override
        public void onRelease(AdItem item, long duration, long position) {
        }

        @Override
        public void onBufferingStart(AdItem item) {
        }

        @Override
        public void onBufferingEnd(AdItem item) {
        }

        @Override
        public void onProgressUpdate(AdItem item, long duration, long position) {
            // Each tick passes the ad's duration first and the play position second.
            controller.reportPlayProgress(position);
        }
    }
}
