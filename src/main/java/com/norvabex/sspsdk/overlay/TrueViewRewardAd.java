/*
 * Shows a reward ad by launching QyTrueViewActivity instead of rendering it here.
 * showRewardVideoAd publishes the ad and slot through static fields that the activity can read
 * back with getCurrentAd and getCurrentSlot. It also hands over the interaction listener through
 * setPendingListener and starts the activity with the orientation as an extra. Because the fields
 * are static, only the most recent show is visible. A successful launch sets started, after which
 * isValid is false.
 */
package com.norvabex.sspsdk.overlay;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.norvabex.sspsdk.IQyRewardVideoAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.tracking.TrackingEvent;
import com.norvabex.sspsdk.feedback.FeedbackLogger;
import com.norvabex.sspsdk.ssp.activity.QyTrueViewActivity;
import com.norvabex.sspsdk.util.Logger;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** True view implementation of reward video ad. */
public class TrueViewRewardAd extends RewardVideoAdWrapper {

    private final int orientation;
    private final String codeId;

    /**
     * Shared by all instances and overwritten by every call to showRewardVideoAd.
     */
    private static AdItem currentAd;
    private static QyAdSlot currentSlot;

    private IQyRewardVideoAd.IAdInteractionListener rewardVideoAdListener;

    private final AtomicBoolean started = new AtomicBoolean(false);

    public static AdItem getCurrentAd() {
        return currentAd;
    }

    public static QyAdSlot getCurrentSlot() {
        return currentSlot;
    }

    public TrueViewRewardAd(QyAdSlot adSlot, int orientation, AdItem ad) {
        super(adSlot, ad);
        this.orientation = orientation;
        codeId = adSlot.getCodeId();
        // Logs the start tracking URL, or a marker when the ad has none, against the ad position.
        Object stUrl = adInfo.getTrackingUrl(TrackingEvent.TRACKING_START);
        if (stUrl != null) {
            FeedbackLogger.getInstance().append(ad.getPosition(), stUrl);
        } else {
            FeedbackLogger.getInstance().append(ad.getPosition(), "st_url_nil");
        }
    }

    @Override
    public void setRewardVideoAdInteractionListener(IQyRewardVideoAd.IAdInteractionListener listener) {
        rewardVideoAdListener = listener;
    }

    @Override
    public boolean showRewardVideoAd(Activity activity) {
        // Assigned before the checks below, so even a show that fails replaces any earlier ad.
        currentAd = adInfo;
        currentSlot = adSlot;

        if (adInfo == null || adSlot == null) {
            if (rewardVideoAdListener != null) {
                // Code 3 means the ad or slot is missing, and code 2 means there is no activity or
                // the slot had an empty code id at construction.
                rewardVideoAdListener.onVideoError(3, "ad is empty when showing");
            }

            return false;
        }

        String adId = codeId;
        if (activity == null || TextUtils.isEmpty(adId)) {
            if (rewardVideoAdListener != null) {
                rewardVideoAdListener.onVideoError(2, "context or ad info is error when render");
            }

            return false;
        }

        try {
            // The listener is handed over before the activity starts, so it is in place when the
            // activity is created.
            QyTrueViewActivity.setPendingListener(rewardVideoAdListener);
            Intent intent = new Intent(activity, QyTrueViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("orientation", orientation);
            activity.startActivity(intent);
            // Set only after startActivity returns. A launch that throws reports code 14 and
            // leaves the ad valid for another try.
            started.set(true);
            FeedbackLogger.getInstance().append(adInfo.getPosition(), "renderTrueView()");
            return true;
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "render trueView:", e);
            if (rewardVideoAdListener != null) {
                rewardVideoAdListener.onVideoError(14, e.getMessage());
            }
        }

        return false;
    }

    @Override
    public void destroy() {
        // Clears only the listener. The static ad and slot, and the listener already passed to the
        // activity, are left as they are.
        rewardVideoAdListener = null;
    }

    @Override
    public boolean isValid() {
        return !started.get() && adInfo != null && adInfo.isValid();
    }

    @Override
    public int getAdId() {
        return adInfo.getPosition();
    }

    @Override
    public void loss(Map extraInfo) {
        adInfo.applyPrice(extraInfo);
        AdEventDispatcher.getInstance().notifyImpression(adInfo);
    }

    @Override
    public void win(Map extraInfo) {
        adInfo.updatePrice(extraInfo);
    }
}
