/*
 * Wraps a template-rendered reward video loaded from an ad network client. The constructor
 * resolves the client by DSP name, builds a one-ad slot and loads it asynchronously. On success it
 * keeps the first ad, attaches InteractionListenerImpl and then notifies the caller's load
 * listener. showRewardVideoAd displays the ad on the main thread and marks it shown, which makes
 * isValid false from then on. InteractionListenerImpl turns network callbacks into tracking events
 * and forwards them to the app's listener. Atomic flags gate reward verification on the impression
 * and let each verification path fire only once. With server verification, a pre verification goes
 * out at once and DelayedVerifyTask sends the real one after a delay.
 */
package com.norvabex.sspsdk.overlay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyRewardVideoAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.tracking.PingbackManager;
import com.norvabex.sspsdk.tracking.RiskControl;
import com.norvabex.sspsdk.tracking.TrackingEvent;
import com.norvabex.sspsdk.feedback.FeedbackLogger;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;
import com.norvabex.unionsdk.QiAd;
import com.norvabex.unionsdk.QiClient;
import com.norvabex.unionsdk.QiClientFactory;
import com.norvabex.unionsdk.QiSlot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Template rendering implementation of reward video ad.*/
public class TemplateRewardAd extends RewardVideoAdWrapper {

    /**
     * Set only by a successful load. It is null before that and after destroy, and a null value
     * makes isValid false.
     */
    private QiAd qiAd;

    /**
     * Set by the app and possibly null, so every forward checks it first.
     */
    IQyRewardVideoAd.IAdInteractionListener interactionListener;

    public TemplateRewardAd(Context context, QyAdSlot adSlot, AdItem ad,
            final IQYNative.RewardVideoAdListener listener) {
        super(adSlot, ad);
        // Captured so that load latency can be reported with every server event, whether the load
        // succeeds or fails.
        final long startTime = System.currentTimeMillis();
        QiClient qiClient;
        // Any Throwable from the client lookup is reported as error 12 on the main thread,
        // together with a failed server event, and nothing is loaded.
        try {
            qiClient = QiClientFactory.getQiClient(ad.dspName(), context);
        } catch (Throwable e) {
            ThreadPools.scheduler().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(12,
                            CommonUtils.buildErrorMessage(ad.getDspName(), -999, "adn type not support!"));
                }
            });
            PingbackManager.getInstance().recordAdnServerEvent(ad,
                    System.currentTimeMillis() - startTime, "adn type not support!", -999, false);
            return;
        }
        // A slot orientation of 1 stays 1, and any other value becomes 2; for example, 0 maps to
        // 2.
        int orientation = adSlot.getVideoAdOrientation() == 1 ? 1 : 2;
        // Requests exactly one ad of type 4, passing the ad's markup as the token.
        QiSlot qiSlot = new QiSlot.Builder().codeId(ad.getAdnCodeId()).count(1).adType(4)
                .orientation(orientation).token(ad.getAdm()).build();
        qiSlot.setMute(adSlot.isMute());
        Logger.logMessage("ssp_reward", "loadTemplateAd(): " + "loading:" + ad.getImpressionId()
                + ", adn :" + ad.dspName());

        qiClient.loadTemplateAd(qiSlot, new QiClient.AdListener() {
            @Override
            public void onError(int i, String s) {
                String err = CommonUtils.buildErrorMessage(ad.getDspName(), i, s);
                Logger.logError("ssp_reward", "loadTemplateAd(): error, adId:"
                        + ad.getPosition() + ";" + err, null);
                // The network code and message go only into the text. The caller always receives
                // code 12.
                listener.onError(12, err);
                PingbackManager.getInstance().recordAdnServerEvent(adInfo,
                        System.currentTimeMillis() - startTime, s, i, false);
            }

            @Override
            public void onAdLoad(List<QiAd> list) {
                Logger.logError("ssp_reward", "loadTemplateAd(): success. adId: "
                        + ad.getPosition(), null);
                // An empty or null result is reported as an error before qiAd is set, so isValid()
                // stays false.
                if (list == null || list.size() <= 0) {
                    listener.onError(12, CommonUtils.buildErrorMessage(ad.getDspName(), -999, "ad list is empty"));
                    return;
                }

                qiAd = list.get(0);
                // The listener is attached before the load is announced, so a show triggered from
                // onRewardVideoAdLoad already reports events.
                qiAd.setInteractionListener(qiInteractionListener);
                listener.onRewardVideoAdLoad(TemplateRewardAd.this);
                PingbackManager.getInstance().recordAdnServerEvent(
                        adInfo, System.currentTimeMillis() - startTime, "", 0, true);
            }
        });
    }

    /** Sends the real reward verification once, after the server-side pre verification delay. */
    static void verifyReward(TemplateRewardAd ad) {
        // This flag is shared with the client-side branch of onRewardVerify, so only the first of
        // the two ever sends a verification.
        if (ad.verified.compareAndSet(false, true)) {
            HashMap<String, Object> verifyInfo = new HashMap<>(4);
            verifyInfo.put("verifyType", "real");
            verifyInfo.put("impressionId", ad.adInfo.getImpressionId());
            verifyInfo.put("videoId", ad.adSlot.getVideoId());
            verifyInfo.put("albumId", ad.adSlot.getAlbumId());
            // The reward amount is added as a string only when it is positive, and the message
            // only when it is non-empty.
            if (ad.adInfo.getRewardAmount() > 0) {
                verifyInfo.put("rewardAmount", "" + ad.adInfo.getRewardAmount());
            }
            if (!TextUtils.isEmpty(ad.adInfo.getRewardMsg())) {
                verifyInfo.put("rewardMsg", ad.adInfo.getRewardMsg());
            }
            verifyInfo.put("risk", RiskControl.getInstance().getRiskLevel());
            Logger.logError("ssp_reward", "onRewardVerify", null);
            FeedbackLogger.getInstance().append(ad.adInfo.getPosition(), "onRewardVerify()");
            // If no listener is set by the time the delay runs, the flag is still consumed, so the
            // real verification is never retried.
            if (ad.interactionListener != null) {
                ad.interactionListener.onRewardVerify(verifyInfo);
            }
        }
    }

    @Override
    public boolean showRewardVideoAd(final Activity activity) {
        // 在主线程中则直接 show
        try {
            // On the main thread the ad is shown directly, and a missing ad throws here and is
            // reported as error 13. Off the main thread, show is posted, so its exceptions are not
            // caught by this try.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                qiAd.show(activity);
            } else {
                ThreadPools.scheduler().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        qiAd.show(activity);
                    }
                });
            }
            // Marked right after dispatch, before a posted show has run, so isValid turns false
            // and the ad cannot be shown twice.
            shown.set(true);
            return true;
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "showRewardVideoAd(): ", e);
            if (interactionListener != null) {
                interactionListener.onVideoError(13,
                        CommonUtils.buildErrorMessage(adInfo.getDspName(), -999, e.getMessage()));
            }

            return false;
        }
    }

    @Override
    public void setRewardVideoAdInteractionListener(IQyRewardVideoAd.IAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    @Override
    public void destroy() {
        // Clearing the reference makes repeated destroy calls do nothing and makes isValid return
        // false.
        if (qiAd != null) {
            qiAd.destroy();
            qiAd = null;
        }
    }

    @Override
    public boolean isValid() {
        // A shown ad is never valid again, whatever the network reports.
        if (shown.get()) {
            return false;
        }

        // For DSP 5, expiry is judged from the ad item rather than from the network ad.
        if (adInfo.dspName() == 5) {
            return qiAd != null && adInfo.isValid();
        }

        return qiAd != null && qiAd.isValid();
    }

    @Override
    public int getAdId() {
        return adInfo.getPosition();
    }

    @Override
    public void loss(Map extraInfo) {
        // Applies the price data to the ad item before the impression notification is sent.
        adInfo.applyPrice(extraInfo);
        AdEventDispatcher.getInstance().notifyImpression(adInfo);
    }

    @Override
    public void win(Map extraInfo) {
        adInfo.updatePrice(extraInfo);
    }

    /**
     * Field initializers run before the constructor body, so this listener exists even if
     * loadTemplateAd calls back synchronously.
     */
    private final QiAd.InteractionListener qiInteractionListener = new InteractionListenerImpl(TemplateRewardAd.this);

    /**
     * impressed gates reward handling. preVerified and verified each let their verification be
     * sent once.
     */
    final AtomicBoolean impressed = new AtomicBoolean(false);
    final AtomicBoolean preVerified = new AtomicBoolean(false);
    final AtomicBoolean verified = new AtomicBoolean(false);
    private final AtomicBoolean shown = new AtomicBoolean(false);

    /**
     * Posted on the main looper after the advance time. It holds the listener, which holds the ad,
     * so the ad stays reachable until the task runs.
     */
    static class DelayedVerifyTask implements Runnable {

        final InteractionListenerImpl owner;

        DelayedVerifyTask(InteractionListenerImpl owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            verifyReward(owner.owner);
        }
    }

    static class InteractionListenerImpl implements QiAd.InteractionListener {

        final TemplateRewardAd owner;

        InteractionListenerImpl(TemplateRewardAd owner) {
            this.owner = owner;
        }

        /**
         * Impression and start are tracked together. The impressed flag is set first, so reward
         * callbacks are accepted from then on.
         */
        @Override
        public void onAdShow() {
            if (owner.adInfo != null) {
                owner.impressed.set(true);
                AdEventDispatcher.getInstance().trackAdEvent(owner.adInfo, AdEvent.AD_EVENT_IMPRESSION, null);
                AdEventDispatcher.getInstance().trackAdEvent(owner.adInfo, AdEvent.AD_EVENT_START, null);
                FeedbackLogger.getInstance().append(owner.adInfo.getPosition(), "onAdShow()");
            }

            if (owner.interactionListener != null) {
                owner.interactionListener.onAdShow();
            }
        }

        @Override
        public void onAdClose() {
            FeedbackLogger.getInstance().append(owner.adInfo.getPosition(), "onAdClose()");
            if (owner.interactionListener != null) {
                owner.interactionListener.onAdClose();
            }

            // Logged after the app's close callback has returned.
            FeedbackLogger.getInstance().logAdEvent(owner.adInfo, AdEvent.AD_EVENT_CLOSE, null);
        }

        @Override
        public void onVideoComplete() {
            if (owner.adInfo != null) {
                AdEventDispatcher.getInstance().trackAdEvent(owner.adInfo, AdEvent.AD_EVENT_COMPLETE, null);
            }

            FeedbackLogger.getInstance().append(owner.adInfo.getPosition(), "onVideoComplete()");
            if (owner.interactionListener != null) {
                owner.interactionListener.onVideoComplete();
            }
        }

        @Override
        public void onVideoError(int code, String msg) {
            // The network's error code is replaced by 13 for the app, and the original code and
            // message are carried in the text and the log.
            FeedbackLogger.getInstance().append(owner.adInfo.getPosition(), "onVideoError()", code, msg);

            if (owner.interactionListener != null) {
                owner.interactionListener.onVideoError(13,
                        CommonUtils.buildErrorMessage(owner.adInfo.getDspName(), code, msg));
            }

            FeedbackLogger.getInstance().logAdEvent(owner.adInfo, AdEvent.AD_EVENT_FAILURE_HTTP_ERROR, "code:" + code + ";msg:" + msg);
        }

        @Override
        public void onAdClick() {
            if (owner.adInfo != null) {
                Map<AdDataKey, Object> extraInfo = new HashMap<>(1);
                // Every click is reported with the GRAPHIC click area.
                extraInfo.put(AdDataKey.KEY_CLICK_AREA, AdClickArea.GRAPHIC);
                AdEventDispatcher.getInstance().trackAdEvent(owner.adInfo, AdEvent.AD_EVENT_CLICK, extraInfo);
            }

            if (owner.interactionListener != null) {
                owner.interactionListener.onAdClick();
            }
        }

        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardType, String rewardName, int errorCode, String msg) {
            // A reward arriving before the impression, or with no listener set, is only logged and
            // then dropped.
            if (owner.adInfo == null || !owner.impressed.get() || owner.interactionListener == null) {
                FeedbackLogger.getInstance().append(owner.adInfo.getPosition(), "onRewardVerify() err", owner.impressed.get());
                return;
            }

            int adId = owner.adInfo.getPosition();
            // With server verification, the first callback tracks the incentive event and sends a
            // pre verification that carries the incentive tracking URL as checkInfo. It then
            // schedules the real verification after getVerifyAdvanceTime milliseconds. Otherwise a
            // single verification is sent directly.
            if (owner.adInfo.getVerifyByServer() == 1) {
                if (owner.preVerified.compareAndSet(false, true)) {
                    AdEventDispatcher.getInstance().trackAdEvent(owner.adInfo, AdEvent.AD_EVENT_INCENTIVETASK, null);

                    HashMap<String, Object> verifyInfo = new HashMap<>(2);
                    verifyInfo.put("verifyType", "pre");
                    Object checkInfo = owner.adInfo.getTrackingUrl(TrackingEvent.TRACKING_INCENTIVETASK);
                    verifyInfo.put("checkInfo", checkInfo);
                    verifyInfo.put("impressionId", owner.adInfo.getImpressionId());
                    if (owner.adInfo.getRewardAmount() > 0) {
                        verifyInfo.put("rewardAmount", "" + owner.adInfo.getRewardAmount());
                    }
                    if (!TextUtils.isEmpty(owner.adInfo.getRewardMsg())) {
                        verifyInfo.put("rewardMsg", owner.adInfo.getRewardMsg());
                    }
                    verifyInfo.put("risk", RiskControl.getInstance().getRiskLevel());
                    FeedbackLogger.getInstance().append(adId, "onRewardVerify() pre", checkInfo);
                    if (owner.interactionListener != null) {
                        owner.interactionListener.onRewardVerify(verifyInfo);
                    }

                    // A main-looper Handler makes verifyReward run on the main thread.
                    Handler delayedVerify = new Handler(Looper.getMainLooper());
                    delayedVerify.postDelayed(new DelayedVerifyTask(InteractionListenerImpl.this),
                            owner.adInfo.getVerifyAdvanceTime());
                }
            } else {
                FeedbackLogger.getInstance().append(adId, "onRewardVerify()");
                // The flag is consumed only when a listener exists, so a first callback without a
                // listener does not use up the reward.
                if (owner.interactionListener != null && owner.verified.compareAndSet(false, true)) {
                    HashMap<String, Object> verifyInfo = new HashMap<>(4);
                    if (owner.adInfo.getRewardAmount() > 0) {
                        verifyInfo.put("rewardAmount", "" + owner.adInfo.getRewardAmount());
                    }
                    if (!TextUtils.isEmpty(owner.adInfo.getRewardMsg())) {
                        verifyInfo.put("rewardMsg", owner.adInfo.getRewardMsg());
                    }
                    verifyInfo.put("risk", RiskControl.getInstance().getRiskLevel());
                    owner.interactionListener.onRewardVerify(verifyInfo);
                }
            }

            // Runs for every accepted callback, including repeats that send nothing to the
            // listener.
            PingbackManager.getInstance().flushAll();
            FeedbackLogger.getInstance().logAdEvent(owner.adInfo, AdEvent.AD_EVENT_INCENTIVETASK, null);
        }

        @Override
        public void onSkippedVideo() {
            FeedbackLogger.getInstance().append(owner.adInfo.getPosition(), "onAdSkip()");
            FeedbackLogger.getInstance().logAdEvent(owner.adInfo, AdEvent.AD_EVENT_SKIP, null);
        }

        @Override
        public void onDownloadStatusChanged(int status, int progress) {
            // Status 0 is ignored, 7 is logged as installed and 5 as downloaded. Any other status
            // is logged as a download event with its status and progress.
            if (status == 0) {
                return;
            }

            if (status == 7) {
                FeedbackLogger.getInstance().logAdEvent(owner.adInfo, AdEvent.AD_EVENT_INSTALLED, null);
                return;
            }

            if (status == 5) {
                FeedbackLogger.getInstance().logAdEvent(owner.adInfo, AdEvent.AD_EVENT_DOWNLOADED, null);
                return;
            }

            FeedbackLogger.getInstance().logAdEvent(owner.adInfo, AdEvent.AD_EVENT_DOWNLOAD,
                    "status:" + status + ";progress:" + progress);
        }
    }
}
