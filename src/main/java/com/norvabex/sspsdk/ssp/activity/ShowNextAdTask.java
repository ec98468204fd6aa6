/*
 * Runs on the main thread through postAdShow and replaces the activity's current card with one
 * built from a newly loaded ad. It stamps the switch count on the ad and builds the card from the
 * current reward state. It then destroys and removes the old card, attaches the new one and points
 * the activity's adView and adInfo at it. Finally it resets the impression flags, sends the
 * impression, updates the next-ad counter and notifies the listener.
 */
package com.norvabex.sspsdk.ssp.activity;

import android.view.ViewGroup;

import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.overlay.TrueViewCard;
import com.norvabex.sspsdk.feedback.FeedbackLogger;

class ShowNextAdTask implements Runnable {
    final QyTrueViewActivity activity;

    final AdItem adInfo;

    final int adSequence;

    ShowNextAdTask(QyTrueViewActivity activity, AdItem adInfo, int adSequence) {
        this.activity = activity;
        this.adInfo = adInfo;
        this.adSequence = adSequence;
    }

    @Override
    public void run() {
        activity.adSwitchCount++;
        adInfo.setFeedbackCount(activity.adSwitchCount);
        adInfo.setEnabled(activity.autoDownloadInLandingPage);
        adInfo.setFeedbackCount(activity.adSwitchCount);

        // The new card is built before nextAdShownCount is incremented below, so its exit dialog
        // depends on the count before this ad.
        TrueViewCard nextView = QyTrueViewActivity.createAdViewFor(activity, adInfo);
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        activity.adView.destroy();
        rootView.removeView(activity.adView);
        rootView.addView(nextView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        activity.adView = nextView;
        activity.adInfo = adInfo;

        // The reset lets reportAdShow fire again for the new ad and sends the impression notice
        // below for it.
        QyTrueViewActivity.resetLoadFlags(activity);
        if (!activity.hasReportedImpression) {
            AdEventDispatcher.getInstance().notifyImpression(activity.adInfo);
            activity.hasReportedImpression = true;
        }
        // Only sequence 1 counts. For example, with a rewardLimit of 2, after two such ads each
        // newly built card has no exit dialog until a reward verify resets the count.
        if (adSequence == 1) {
            activity.nextAdShownCount++;
        }
        FeedbackLogger.getInstance().append(activity.adInfo.getPosition(), "onAdNextShow()");
        if (activity.interactionListener != null) {
            activity.interactionListener.onAdNextShow();
        }
    }
}
