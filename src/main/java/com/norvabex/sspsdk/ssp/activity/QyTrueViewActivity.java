/*
 * Full-screen activity that plays a reward ad with the "roll" template. It receives its inputs
 * through static state: the listener through setPendingListener, which must be called before the
 * activity is created, and the slot and ad through TrueViewRewardAd. onCreate validates these and
 * builds a TrueViewCard with this activity as its callback. The card then calls back into
 * reportAdShow, the reward verify methods, requestAd and closeAd. requestAd starts a request whose
 * AdLoadCallback reaches postAdShow. postAdShow posts to the main thread either a busy toast or a
 * ShowNextAdTask, which swaps the card and resets the impression flags.
 */
package com.norvabex.sspsdk.ssp.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.norvabex.sspsdk.IQyRewardVideoAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.adrequest.AdProvider;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.tracking.RiskControl;
import com.norvabex.sspsdk.tracking.TrackingEvent;
import com.norvabex.sspsdk.overlay.TrueViewCard;
import com.norvabex.sspsdk.overlay.TrueViewRewardAd;
import com.norvabex.sspsdk.feedback.FeedbackLogger;
import com.norvabex.sspsdk.ssp.callback.AdCallbackTag;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.type.AdType;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;
import com.norvabex.sspsdk.util.ViewUtils;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class QyTrueViewActivity extends AppCompatActivity implements AdCallbackTag {

    /**
     * Static so that it can cross from the launcher to the activity. onCreate moves it into
     * interactionListener and clears it, so each listener reaches at most one created activity.
     */
    private static IQyRewardVideoAd.IAdInteractionListener pendingListener;

    public static void setPendingListener(IQyRewardVideoAd.IAdInteractionListener listener) {
        pendingListener = listener;
    }

    /**
     * Lets reportAdShow send the impression event and onAdShow only once for each shown ad.
     * resetLoadFlags clears it when a new ad is swapped in.
     */
    private final AtomicBoolean impressionSent = new AtomicBoolean(false);
    /**
     * Bound to the main looper, so that postAdShow can run view swaps from request callbacks on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(ThreadPools.mainLooper());
    private QyAdSlot adSlot;
    /**
     * Rewards still to be granted. applyAdSettings sets it to the smaller of the ad's and the
     * slot's counts: ad 3 and slot 1 give 1. Each reward verify decrements it, and the card stays
     * skippable while it is above 0.
     */
    private int remainingRewardTimes = 1;
    private int rewardLimit = 0;
    private int orientation;
    private boolean mute;
    /**
     * Next ads shown with sequence 1 since the last reward verify. The exit dialog is enabled only
     * while this is below rewardLimit.
     */
    int nextAdShownCount = 0;
    boolean autoDownloadInLandingPage;
    /**
     * Number of ad swaps, stamped on each ad as its feedback count; it is 0 for the first ad.
     */
    int adSwitchCount = 0;
    TrueViewCard adView;
    AdItem adInfo;
    /**
     * Gates notifyImpression in onResume and ShowNextAdTask so that it is sent once per ad.
     */
    boolean hasReportedImpression = false;
    IQyRewardVideoAd.IAdInteractionListener interactionListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qy_layout_activity_trueview);

        // The listener is taken before validation, so an error found below still reaches it
        // through onAdError.
        interactionListener = pendingListener;
        pendingListener = null;
        adSlot = TrueViewRewardAd.getCurrentSlot();
        adInfo = TrueViewRewardAd.getCurrentAd();

        // The checks run in order, and only the first failing one reports its code and message. On
        // failure the activity finishes without building a card.
        boolean isInitDataSuccess = true;
        if (adInfo == null) {
            isInitDataSuccess = false;
            onAdError(14, "ad is empty when activity initData");
        } else if (adInfo.getAdType() != AdType.REWARD || !"roll".equals(adInfo.getTemplateType())) {
            isInitDataSuccess = false;
            onAdError(8, "init data type error");
        } else if (adSlot == null) {
            isInitDataSuccess = false;
            onAdError(14, "ad is empty when activity onCreate");
        } else if (AppUtils.isNullOrEmpty(adInfo.getUrl())) {
            isInitDataSuccess = false;
            onAdError(4, "creative url is null");
        }

        if (!isInitDataSuccess) {
            finish();
            return;
        }
        ViewUtils.setTransparentStatusBar(this);
        try {
            // Must run before createAdView, because the card is built from the orientation, mute
            // and reward values that it sets.
            applyAdSettings();
            adView = createAdView(adInfo);
            ViewGroup rootView = findViewById(android.R.id.content);
            rootView.setBackgroundColor(Color.BLACK);
            // The status bar was made transparent above, so in portrait the content is padded down
            // by the status bar height.
            if(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop() + ViewUtils.getStatusBarHeight(this), rootView.getPaddingRight(),
                        rootView.getPaddingBottom());
            }
            rootView.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            // Any failure while building or attaching the card is reported as an error and closes
            // the activity.
            onAdError(4, "Activity render error" + e.getMessage());
            finish();
            Logger.logError("ssp_trueview", "create", e);
        }
    }

    private void applyAdSettings() {
        // The extra defaults to 1, and 1 means portrait; any other value means landscape.
        // ActivityInfo.SCREEN_ORIENTATION_PORTRAIT is also 1, so the raw value still matches the
        // portrait check in onCreate.
        orientation = getIntent().getIntExtra("orientation", 1);
        setRequestedOrientation(orientation == 1 ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mute = adSlot.isMute();
        autoDownloadInLandingPage = adSlot.isAutoDownloadInLandingPage();
        remainingRewardTimes = Math.min(adInfo.getRewardTimes(), adSlot.getAvailableRewardTimes());
        rewardLimit = adInfo.getRewardLoadTimes();
        // The slot's auto-download flag is copied onto the ad. The first ad gets feedback count 0.
        adInfo.setEnabled(autoDownloadInLandingPage);
        adInfo.setFeedbackCount(adSwitchCount);
    }

    /**
     * Also used by ShowNextAdTask, through createAdViewFor, so each new card picks up the current
     * reward state.
     */
    private TrueViewCard createAdView(AdItem adItem) {
        if (adItem == null) {
            throw new RuntimeException("ad info is not init");
        }
        TrueViewCard trueViewView = TrueViewCard.builder()
                .setActivity(this)
                .setAd(adItem)
                .setCallback(this)
                .setStyle(orientation)
                .setMuted(mute)
                .setAdSlot(adSlot)
                .build();
        trueViewView.setSkippable(remainingRewardTimes > 0);
        // Example: with 1 reward remaining, a limit of 2 and 2 next ads already shown, the card is
        // skippable but has no exit dialog.
        trueViewView.setExitDialogEnabled(remainingRewardTimes > 0 && rewardLimit > 0 && nextAdShownCount < rewardLimit);
        return trueViewView;
    }

    @Override
    public void onClick(ClickBean clickBean) {
        if (interactionListener != null) {
            interactionListener.onAdClick();
        }
    }

    @Override
    public void reportAdShow() {
        // Only the first call for each ad gets past this point; later calls return at once.
        if(!impressionSent.compareAndSet(false, true)) return;
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        HashMap<AdDataKey, Object> trackingExtra = new HashMap<>(4);
        trackingExtra.put(AdDataKey.KEY_VIEW_COORDINATE,
                CommonUtils.describeViewRect(decorView));
        // Size given as "width_height" of the decor view, for example "1080_2340".
        trackingExtra.put(AdDataKey.KEY_AD_VIEW_RECT,
                decorView.getWidth() + "_" + decorView.getHeight());
        AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_IMPRESSION, trackingExtra);
        FeedbackLogger.getInstance().append(adInfo.getPosition(), "onAdShow()");
        if (interactionListener != null) {
            interactionListener.onAdShow();
        }
    }

    @Override
    public void reportPreRewardVerify() {
        // Without a listener nothing is built or logged.
        if (interactionListener == null) return;
        HashMap<String, Object> event = new HashMap<>(2);
        event.put("verifyType", "pre");
        Object checkInfo = adInfo.getTrackingUrl(TrackingEvent.TRACKING_INCENTIVETASK);
        event.put("checkInfo", checkInfo);
        event.put("impressionId", adInfo.getImpressionId());
        if(adInfo.getRewardAmount() > 0) {
            // The amount is sent as a string and only when it is positive; the message is sent
            // only when it is non-empty.
            event.put("rewardAmount", adInfo.getRewardAmount() + "");
        }
        if(!TextUtils.isEmpty(adInfo.getRewardMsg())) {
            event.put("rewardMsg", adInfo.getRewardMsg());
        }
        event.put("risk", RiskControl.getInstance().getRiskLevel());
        FeedbackLogger.getInstance().append("hasSendImpression:", impressionSent.get(),
                "onPreRewardVerify()", checkInfo);
        interactionListener.onRewardVerify(event);
    }

    @Override
    public void reportRewardVerify() {
        // The counter is updated and the card's flags are recomputed even when no listener is set.
        // For example, going from 1 to 0 makes the card non-skippable and turns off the exit
        // dialog.
        remainingRewardTimes--;
        nextAdShownCount = 0;
        adView.setSkippable(remainingRewardTimes > 0);
        adView.setExitDialogEnabled(remainingRewardTimes > 0 && rewardLimit > 0 && nextAdShownCount < rewardLimit);
        FeedbackLogger.getInstance().append("onRewardVerify()", "hasSendImpression:", impressionSent.get());
        if (interactionListener != null && adInfo != null) {
            HashMap<String, Object> event = new HashMap<>(4);
            // When the value is 1, the event carries the impression, video and album ids and the
            // tracking URL for server-side checking. Otherwise it carries only the amount, the
            // message and the risk level.
            if (adInfo.getVerifyByServer() == 1) {
                event.put("verifyType", "real");
                event.put("impressionId", adInfo.getImpressionId());
                event.put("videoId", adSlot.getVideoId());
                event.put("albumId", adSlot.getAlbumId());
                event.put("checkInfo", adInfo.getTrackingUrl(TrackingEvent.TRACKING_INCENTIVETASK));
                if(adInfo.getRewardAmount() > 0) {
                    event.put("rewardAmount", adInfo.getRewardAmount() + "");
                }
                if(!TextUtils.isEmpty(adInfo.getRewardMsg())) {
                    event.put("rewardMsg", adInfo.getRewardMsg());
                }
                interactionListener.onRewardVerify(event);
            } else {
                if(adInfo.getRewardAmount() > 0) {
                    event.put("rewardAmount", adInfo.getRewardAmount() + "");
                }
                if(!TextUtils.isEmpty(adInfo.getRewardMsg())) {
                    event.put("rewardMsg", adInfo.getRewardMsg());
                }
                event.put("risk", RiskControl.getInstance().getRiskLevel());
                interactionListener.onRewardVerify(event);
            }
        }
        FeedbackLogger.getInstance().logAdEvent(adInfo, AdEvent.AD_EVENT_INCENTIVETASK, null);
    }

    // 通知视频播放完毕
    @Override
    public void notifyVideoComplete() {
        // Ignored when no card was built, for example after a failed onCreate.
        if (adView == null) {
            return;
        }
        FeedbackLogger.getInstance().append("onVideoComplete:");
        if (interactionListener != null) {
            interactionListener.onVideoComplete();
        }
    }

    @Override
    public void onAdError(int errorCode, String message) {
        // Can run from onCreate before any card exists. The failure event message has the form
        // "error:<code>msg:<message>".
        FeedbackLogger.getInstance().append("onAdError:", errorCode, message);
        if (interactionListener != null) {
            interactionListener.onVideoError(errorCode, message);
        }
        FeedbackLogger.getInstance().logAdEvent(adInfo, AdEvent.AD_EVENT_FAILURE_HTTP_ERROR, "error:" + errorCode + "msg:" + message);
    }

    @Override
    public void requestAd(int adSequence) {
        // Does nothing when no slot is loaded. The adSequence travels through AdLoadCallback to
        // ShowNextAdTask, where it decides whether the new ad counts toward nextAdShownCount.
        if(adSlot != null) {

            String slotId = TrueViewRewardAd.getCurrentSlot().getCodeId() + "___" + System.currentTimeMillis();
            AdProvider.builder()
                    .setAdSlot(adSlot)
                    .setAdType(AdType.REWARD)
                    .setListener(new AdLoadCallback(this, adSequence))
                    .build()
                    .startRequest();
        }
    }

    @Override
    public void closeAd() {
        if (interactionListener != null) {
            Logger.logStackTrace("reward Ad close。");
            interactionListener.onAdClose();
        } else {
            Logger.logStackTrace("reward Ad close。 mAdInteractionListener is null");
        }
        // The card is destroyed before finish. onDestroy destroys it again if it still exists.
        if (adView != null) {
            adView.destroy();
        }
        finish();
        FeedbackLogger.getInstance().logAdEvent(adInfo, AdEvent.AD_EVENT_CLOSE, null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on each focus gain, so the navigation and status bars stay hidden when the
        // window comes back to the foreground.
        if (hasFocus) {
            try {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        try {
            // An exception from the superclass is only logged, so the card still resumes and the
            // impression is still sent.
            super.onResume();
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "onResume.", e);
        }
        if (adView != null) {
            adView.resume();
        }
        // The first resume sends the impression for the initial ad. A swapped ad gets its
        // impression in ShowNextAdTask.
        if (!hasReportedImpression) {
            AdEventDispatcher.getInstance().notifyImpression(adInfo);
            hasReportedImpression = true;
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            // The card is paused before the superclass call.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    static void postAdShow(QyTrueViewActivity activity, AdItem adItem, int adSequence) {
        // A null ad or an empty click-through URL shows the busy toast; otherwise the ad is
        // swapped in. Both run on the main thread.
        Objects.requireNonNull(activity);
        if(adItem == null || TextUtils.isEmpty(adItem.getClickThroughUrl())) {
            activity.mainHandler.post(new ShowBusyToastTask(activity));
        } else {
            activity.mainHandler.post(new ShowNextAdTask(activity, adItem, adSequence));
        }
    }

    /**
     * Gives ShowNextAdTask access to the private createAdView.
     */
    static TrueViewCard createAdViewFor(QyTrueViewActivity activity, AdItem adItem) {
        return activity.createAdView(adItem);
    }

    /**
     * Clears both impression flags so that the next ad is reported as a fresh impression.
     */
    static void resetLoadFlags(QyTrueViewActivity page) {
        page.impressionSent.set(false);
        page.hasReportedImpression = false;
    }
}
