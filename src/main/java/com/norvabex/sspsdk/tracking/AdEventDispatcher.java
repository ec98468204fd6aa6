/*
 * Turns ad lifecycle events into outgoing trackings, pingback statistics and feedback logs.
 * trackAdEvent is the main entry: it merges extras into the AdItem, switches on the event, and
 * uses the item's markTrackingOnce and markStatOnce flags so most reports fire once per item.
 * Afterwards it may store a pending APK download for direct-download ads. trackPlayProgress feeds
 * quartile and trueview events back into trackAdEvent from a background pool, and impressions and
 * completions cascade to child items through trackRelatedImpressions. Download and creative events
 * have separate entry points that only report.
 */
package com.norvabex.sspsdk.tracking;

import static com.norvabex.sspsdk.tracking.TrackingEvent.*;
import static com.norvabex.sspsdk.type.AdEvent.*;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.AdSlotGroup;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.download.ApkDownloadConfig;
import com.norvabex.sspsdk.download.ApkDownloadDao;
import com.norvabex.sspsdk.download2.DownloadSwitch;
import com.norvabex.sspsdk.feedback.FeedbackLogger;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.type.AdInteractType;
import com.norvabex.sspsdk.type.AdType;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.CommonUtils;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Ad Event Tracking Dispatcher
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AdEventDispatcher {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile AdEventDispatcher instance;

    /**
     * The second null check inside the lock stops two threads that both saw null from creating two
     * dispatchers.
     */
    public static AdEventDispatcher getInstance() {
        if (instance == null) {
            synchronized (AdEventDispatcher.class) {
                if (instance == null)
                    instance = new AdEventDispatcher();
            }
        }
        return instance;
    }

    private AdEventDispatcher() {
    }

    public void notifyImpression(@NonNull final AdItem adItem) {
        // Unlike trackImpression, this sets no once-flag and sends nothing for the item itself; it
        // only records inventory and sends child impressions.
        trackRelatedImpressions(adItem, 0);
    }

    /**
     * Sends the impression trackings of the child items of an ad.
     *
     * @param adState 0 when the ad is shown, 1 when a roll ad has completed
     */
    private void trackRelatedImpressions(@NonNull final AdItem adItem, @IntRange(from = 0, to = 1) int adState) {
        PingbackManager.getInstance().recordInventory(adItem.getGroupItem());
        String parentPosition = adItem.getTimePosition();
        List<AdItem> children = adItem.getChildren();
        if (null == children)
            return;

        // ROLL sets isMidAdFlag, and sets isPostAdFlag only when the item is last in its group and
        // adState is 1. INNERNATIVEREWARD sets isMidOrPostAdFlag, and sets isPostAdFlag when the
        // item is last, whatever adState is. Other types leave all three false, so children are
        // sent only at an equal position or when the parent has none.
        boolean isMidOrPostAdFlag = false;
        boolean isMidAdFlag = false;
        boolean isPostAdFlag = false;
        AdSlotGroup adItemGroup = adItem.getGroup();
        if (AdType.ROLL.equals(adItem.getAdType())) {
            isMidAdFlag = true;
            if (adItemGroup.isLastPosition(adItem.getOrder()) && adState == 1) {
                isPostAdFlag = true;
            }
        } else if (AdType.INNERNATIVEREWARD.equals(adItem.getAdType())) {
            isMidOrPostAdFlag = true;
            if (adItemGroup.isLastPosition(adItem.getOrder())) {
                isPostAdFlag = true;
            }
        }

        // Only the text before the first comma is compared. For example, "30,60" becomes "30", and
        // a child at "15" then counts as earlier for a roll ad because 30 > 15.
        if(parentPosition != null) {
            int i = parentPosition.indexOf(",");
            if (-1 != i) {
                parentPosition = parentPosition.substring(0, i);
            }
        }

        for (AdItem item : children) {
            String childPosition = item.getTimePosition();
            if(childPosition != null) {
                int i = childPosition.indexOf(",");
                if (-1 != i) {
                    childPosition = childPosition.substring(0, i);
                }
            }

            // A null parent position sends every child. Positions are compared as numbers where
            // they parse, and a child with no position never counts as earlier. markTrackingOnce
            // keeps each child impression to one send across repeated calls.
            if ((parentPosition == null || parentPosition.equals(childPosition) || isPostAdFlag || (isMidOrPostAdFlag && isEarlierPosition(parentPosition, childPosition)) || (isMidAdFlag && isEarlierPosition(parentPosition, childPosition))) && item.markTrackingOnce(TRACKING_IMPRESSION)) {
                TrackingManager.getInstance().sendTrackings(TRACKING_IMPRESSION, item);
            }
        }
    }

    /**
     * parentPosition must be non-null; the caller reaches this only after its null test. If either
     * value fails to parse, the strings are compared instead: "pre" against "mid" gives true
     * because 'p' sorts after 'm'.
     */
    private static boolean isEarlierPosition(String parentPosition, String childPosition) {
        if (childPosition == null)
            return false;
        try {
            return Double.parseDouble(parentPosition.trim()) > Double.parseDouble(childPosition.trim());
        } catch (NumberFormatException e) {
            return parentPosition.compareTo(childPosition) > 0;
        }
    }

    /**
     * The whole impression flow runs only on the item's first impression. It sends the item's own
     * trackings, queues a mini drama task on the network pool, sends child impressions, runs a
     * risk check for reward ads and logs feedback.
     */
    private void trackImpression(@NonNull final AdItem adItem) {
        if (adItem.markTrackingOnce(TRACKING_IMPRESSION)) {
            adItem.getTrackingValueString(AdDataKey.KEY_AD_VIEW_RECT);
            adItem.getTrackingValueString(AdDataKey.KEY_TOKEN_VIEW_COORDINATE);

            TrackingManager.getInstance().sendTrackings(TRACKING_IMPRESSION, adItem);

            if (adItem.isMiniDrama()) {
                ThreadPools.networkPool().execute(new MiniDramaImpressionTask(adItem));
            }

            trackRelatedImpressions(adItem, 0);

            if (AdType.REWARD.equals(adItem.getAdType())) {
                RiskControl.getInstance().requestRiskCheck(adItem);
            }

            FeedbackLogger.getInstance().logAdEvent(adItem, AD_EVENT_IMPRESSION, null);
        }
    }

    /**
     * The tracking and the pingback have separate flags, so each still fires once when both
     * AD_EVENT_COMPLETE and AD_EVENT_STOP reach here.
     */
    private void trackComplete(@NonNull final AdItem adItem) {
        if (adItem.markTrackingOnce(TRACKING_COMPLETE)) {
            TrackingManager.getInstance().sendTrackings(TRACKING_COMPLETE, adItem);
        }
        if (adItem.markStatOnce(EventType.AD_COMPLETE)) {
            PingbackManager.getInstance().recordAdEvent(EventType.AD_COMPLETE, adItem);
            FeedbackLogger.getInstance().logAdEvent(adItem, AD_EVENT_COMPLETE, null);
        }

        // This runs on every call for roll ads, so the last roll in a group can send its remaining
        // children; each child's markTrackingOnce absorbs repeats.
        if (AdType.ROLL.equals(adItem.getAdType())) {
            trackRelatedImpressions(adItem, 1);
        }
    }

    /**
     * extras must be non-null for AD_EVENT_DOWNLOAD because it is read directly. Every
     * event, including those without a case, is logged to feedback.
     */
    public void trackDownloadEvent(String cid, @NonNull String clickUrl, AdEvent adEvent, Map<AdDataKey, Object> extras) {
        switch (adEvent) {
            case AD_EVENT_DOWNLOAD:
                TrackingManager.getInstance().sendTrackingJson(TRACKING_DOWNLOAD, clickUrl, extras);
                // String.valueOf turns a missing key into "null", which is not "0", so no download
                // pingback is sent in that case.
                if (TextUtils.equals("0", String.valueOf(extras.get(AdDataKey.KEY_DOWNLOAD_TYPE)))) {
                    PingbackManager.sendPingbackResponse(clickUrl, EventType.ST_DOWNLOAD, extras);
                }
                break;

            case AD_EVENT_DOWNLOADED:
                TrackingManager.getInstance().sendTrackingJson(TRACKING_DOWNLOADED, clickUrl, extras);
                break;

            case AD_EVENT_INSTALLED:
                TrackingManager.getInstance().sendTrackingJson(TRACKING_INSTALLED, clickUrl, extras);
                break;

            case AD_EVENT_DOWNLOAD_ERROR:
                PingbackManager.sendPingbackResponse(clickUrl, EventType.ST_DOWNLOAD_ERROR, extras);
                break;
            case AD_EVENT_PRE_DOWNLOAD:
                PingbackManager.sendPingbackResponse(clickUrl, EventType.ST_PRE_DOWNLOAD, extras);
                break;
        }

        FeedbackLogger.getInstance().logDownloadEvent(cid, adEvent, extras);
    }

    /**
     * Dispatches impression, click and playback events to trackings and pingbacks.
     *
     * @param adItem ad item
     */
    public void trackAdEvent(@NonNull final AdItem adItem, AdEvent adEvent, Map<AdDataKey, Object> extras) {
        if (adItem == null) return;

        // Extras are stored on the item before the switch, so the trackings sent below can read
        // them.
        if (extras != null)
            adItem.putTrackingValues(extras);

        switch (adEvent) {
            case AD_EVENT_IMPRESSION:
                trackImpression(adItem);
                break;
            // For roll ads, start doubles as the impression; trackImpression's once-flag keeps it
            // from repeating an impression already sent.
            case AD_EVENT_START:
                if (AdType.ROLL.equals(adItem.getAdType())) {
                    this.trackImpression(adItem);
                }
                if (adItem.markTrackingOnce(TrackingEvent.TRACKING_START)) {
                    TrackingManager.getInstance().sendTrackings(TRACKING_START, adItem);
                }
                if (adItem.markStatOnce(EventType.AD_START)) {
                    PingbackManager.getInstance().recordAdEvent(EventType.AD_START, adItem);
                    FeedbackLogger.getInstance().logAdEvent(adItem, AD_EVENT_START, null);
                }
                break;
            // Each quartile has two separately flagged steps: the tracking, and the stat pingback
            // together with its feedback log.
            case AD_EVENT_1Q:
                if (adItem.markTrackingOnce(TrackingEvent.TRACKING_1Q)) {
                    TrackingManager.getInstance().sendTrackings(TRACKING_1Q, adItem);
                }
                if (adItem.markStatOnce(EventType.AD_1Q)) {
                    PingbackManager.getInstance().recordAdEvent(EventType.AD_1Q, adItem);
                    FeedbackLogger.getInstance().logAdEvent(adItem, AD_EVENT_1Q, null);
                }
                break;
            case AD_EVENT_MID:
                if (adItem.markTrackingOnce(TrackingEvent.TRACKING_MID)) {
                    TrackingManager.getInstance().sendTrackings(TRACKING_MID, adItem);
                }
                if (adItem.markStatOnce(EventType.AD_MID)) {
                    PingbackManager.getInstance().recordAdEvent(EventType.AD_MID, adItem);
                    FeedbackLogger.getInstance().logAdEvent(adItem, AD_EVENT_MID, null);
                }
                break;
            case AD_EVENT_3Q:
                if (adItem.markTrackingOnce(TrackingEvent.TRACKING_3Q)) {
                    TrackingManager.getInstance().sendTrackings(TRACKING_3Q, adItem);
                }
                if (adItem.markStatOnce(EventType.AD_3Q)) {
                    PingbackManager.getInstance().recordAdEvent(EventType.AD_3Q, adItem);
                    FeedbackLogger.getInstance().logAdEvent(adItem, AD_EVENT_3Q, null);
                }
                break;
            case AD_EVENT_COMPLETE:
                trackComplete(adItem);
                break;

            case AD_EVENT_CLICK:

                AdClickArea adClickArea = adItem.getClickArea();

                // Clicks with no area, an area without flags, or an unknown click type are dropped
                // before the debounce, so they neither move the timestamp nor raise the count.
                if (adClickArea == null || adClickArea.getFlags() == 0 || AdInteractType.UNKNOWN.equals(adItem.getClickType()))
                    break;

                long nowTimeMillis = System.currentTimeMillis();
                // With a stored timestamp of 10000, a click at 10400 (400 ≤ 500) is ignored and
                // the timestamp is kept. A click at 10600 is accepted and becomes the new
                // timestamp.
                if (nowTimeMillis - adItem.getTimestamp() <= 500)
                    break;
                adItem.setTimestamp(nowTimeMillis);

                adItem.incrementClickCount();

                // Click trackings are not once-gated, so every accepted click sends them again.
                // For a close or negative area without flag 1, splash and interstitial ads record
                // a statistic and other types send close trackings.
                if (adClickArea.hasFlag1()) {
                    TrackingManager.getInstance().sendTrackings(TRACKING_CLICK, adItem);
                } else if (AdClickArea.CLOSE.equals(adClickArea) || AdClickArea.NEGATIVE.equals(adClickArea)) {
                    if (AdType.SPLASH.equals(adItem.getAdType()) || AdType.INTERSTITIAL.equals(adItem.getAdType())) {
                        PingbackManager.getInstance().recordStatisticsEvent(EventType.ST_CLOSE, adItem, null);
                    } else {
                        TrackingManager.getInstance().sendTrackings(TRACKING_CLOSE, adItem);
                    }
                }

                // Flag 4 is checked independently of flag 1, so one click can send both the click
                // trackings and a click statistic.
                if (adClickArea.hasFlag4()) {
                    PingbackManager.getInstance().recordStatisticsEvent(EventType.ST_CLICK, adItem, null);
                }

                FeedbackLogger.getInstance().logAdEvent(adItem, AD_EVENT_CLICK, null);

                // A roll ad clicked in a flag-2 area counts as a trueview once, with its type
                // taken from the clicked area.
                if (adItem.isRollAd() && adClickArea.hasFlag2()) {
                    if (adItem.markTrackingOnce(TRACKING_TRUEVIEW)) {
                        adItem.putTrackingValue(AdDataKey.KEY_TRUEVIEW_TYPE, CommonUtils.resolveInteractionType(adClickArea));
                        TrackingManager.getInstance().sendTrackings(TRACKING_TRUEVIEW, adItem);
                        FeedbackLogger.getInstance().logAdEvent(adItem, AD_EVENT_TRUEVIEW, null);
                    }
                } else {
                    adItem.isRollAd();
                }

                break;

            case AD_EVENT_CLOSE:
                // The close tracking fires once, but the flush below runs on every close event.
                if (adItem.markTrackingOnce(TRACKING_CLOSE)) {
                    TrackingManager.getInstance().sendTrackings(TRACKING_CLOSE, adItem);
                    FeedbackLogger.getInstance().logAdEvent(adItem, AD_EVENT_CLOSE, null);
                }
                //Flush pingback when close
                PingbackManager.getInstance().flushAll();
                break;

            case AD_EVENT_DEEPLINK:
                if (adItem.markTrackingOnce(TRACKING_CONVERSION)) {
                    TrackingManager.getInstance().sendTrackings(TRACKING_CONVERSION, adItem);
                    FeedbackLogger.getInstance().logAdEvent(adItem, AD_EVENT_DEEPLINK, null);
                }
                break;
            case AD_EVENT_INCENTIVETASK:
                if (adItem.markTrackingOnce(TRACKING_INCENTIVETASK)) {
                    TrackingManager.getInstance().sendTrackings(TRACKING_INCENTIVETASK, adItem);
                    PingbackManager.getInstance().recordAdEvent(EventType.AD_REWARD, adItem);
                    FeedbackLogger.getInstance().logAdEvent(adItem, AD_EVENT_INCENTIVETASK, null);
                }
                break;

            case AD_EVENT_STOP:
                // A stop within 1000 of the end counts as completion. With duration 15000 and
                // 14200 played, 15000 ≤ 15200 and trackComplete runs; with 13900 played it does
                // not.
                if (adItem.getDuration() <= adItem.getVideoPlayDuration() + 1000) {
                    this.trackComplete(adItem);
                }
                if (adItem.markStatOnce(EventType.ST_VIDEO_PLAY_DURATION)) {
                    adItem.getVideoPlayDuration();
                    PingbackManager.getInstance().recordStatisticsEvent(EventType.ST_VIDEO_PLAY_DURATION, adItem, null);
                    FeedbackLogger.getInstance().logAdEvent(adItem, AD_EVENT_STOP, null);
                }
                // Only non-roll items call resetStatusFlags, and they do so after the completion
                // and duration stats above.
                if (!AdType.ROLL.equals(adItem.getAdType())) {
                    adItem.resetStatusFlags();
                }
                PingbackManager.getInstance().flushAll();
                break;

            case AD_EVENT_TRUEVIEW:
                if (adItem.markTrackingOnce(TRACKING_TRUEVIEW)) {
                    adItem.putTrackingValue(AdDataKey.KEY_TRUEVIEW_TYPE, 1);
                    TrackingManager.getInstance().sendTrackings(TRACKING_TRUEVIEW, adItem);
                    FeedbackLogger.getInstance().logAdEvent(adItem, AD_EVENT_TRUEVIEW, null);
                }
                break;
            // These two cases return instead of breaking, so they skip the direct-download
            // handling below.
            case AD_EVENT_EXT_ARE_SHOW:
                PingbackManager.getInstance().recordAdEvent(EventType.ST_EXT_IMPRESSION, adItem);
                return;
            case AD_EVENT_EXT_ARE_CLOSE:
                PingbackManager.getInstance().recordAdEvent(EventType.ST_EXT_CLOSE, adItem);
                return;
            default:
                break;
        }

        // An impression whose last click point is 0 maps to dbPoint 0, and a click whose point is
        // 5 maps to 5. Any other pairing leaves -1, and nothing is written.
        if (AdInteractType.DIRECT_DOWNLOAD.equals(adItem.getClickType())) {
            if (!TextUtils.isEmpty(adItem.buildAdTunnelData())) {
                int clickPoint = adItem.getLastClickPoint();
                if (DownloadSwitch.isEnabled()) {
                    int dbPoint = -1;
                    if (clickPoint == 0 && adEvent == AdEvent.AD_EVENT_IMPRESSION) {
                        dbPoint = 0;
                    } else if (clickPoint == 5 && adEvent == AdEvent.AD_EVENT_CLICK) {
                        dbPoint = 5;
                    }
                    if (dbPoint != -1) {
                        JSONObject jsonObject = adItem.getCreativeObject();
                        String apkName = jsonObject.optString("apkName");
                        // Nothing is stored when the creative has no apkName or the app is already
                        // installed; an existing row for that package is updated rather than
                        // inserted twice.
                        if (!TextUtils.isEmpty(apkName) && !AppUtils.isAppInstalled(apkName)) {
                            Context context = AppContext.getAppContext();
                            ApkDownloadConfig stored = ApkDownloadDao.getInstance(context).query(apkName);
                            if (null == stored) {
                                ApkDownloadConfig.Builder builder = new ApkDownloadConfig.Builder();
                                builder.setApkName(apkName)
                                        .setDownloadUrl(adItem.getClickThroughUrl())
                                        .setExtraJson(adItem.buildAdTunnelData())
                                        .setDbEventType(dbPoint);
                                ApkDownloadDao.getInstance(context).insert(builder.build());
                            } else {
                                // update writes every column, so the stored row is sent back
                                // with only its tunnel data replaced.
                                stored.setExtraJson(adItem.buildAdTunnelData());
                                ApkDownloadDao.getInstance(context).update(stored);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * The position is stored on the caller's thread before the task is queued, so a following stop
     * reads it even if the quartile checks have not run yet.
     */
    public void trackPlayProgress(@NonNull final AdItem adItem, final int progress) {
        adItem.setVideoPlayDuration(progress);
        ThreadPools.imagePool().execute(new Runnable() {
            @Override
            public void run() {
                // With duration 10000, progress 2500 fires nothing and 2600 fires 1Q, because
                // division is integer and the test is strict. Later calls pass earlier quartiles
                // again, and the once-flags drop them. A duration of 0 lets any positive progress
                // fire all three.
                final int duration = adItem.getDuration();
                if (progress > duration / 4)
                    trackAdEvent(adItem, AD_EVENT_1Q, null);
                if (progress > duration / 2)
                    trackAdEvent(adItem, AD_EVENT_MID, null);
                if (progress > duration * 3 / 4)
                    trackAdEvent(adItem, AD_EVENT_3Q, null);
                // A negative delay disables the trueview; otherwise it fires once progress reaches
                // the delay, including exactly at it.
                int time = adItem.getImpressionDelay();
                if (time >= 0) {
                    if (progress >= time) {
                        trackAdEvent(adItem, AD_EVENT_TRUEVIEW, null);
                    }
                }
            }
        });
    }

    public void trackCreativeEvent(@NonNull final AdItem adItem, AdEvent adEvent, Map<String, String> extras) {
        // Only these four events reach pingbacks; any other event is only logged to feedback,
        // which every event gets.
        switch (adEvent) {
            case AD_EVENT_LOADING:
                PingbackManager.getInstance().recordCreativeEvent(EventType.CREATIVE_LOADING, adItem, extras);
                break;
            case AD_EVENT_SUCCESS:
                PingbackManager.getInstance().recordCreativeEvent(EventType.CREATIVE_SUCCESS, adItem, extras);
                break;
            case AD_EVENT_FAILURE_HTTP_ERROR:
                PingbackManager.getInstance().recordCreativeEvent(EventType.CREATIVE_HTTP_ERROR, adItem, extras);
                break;
            case AD_EVENT_FAILURE_TIMEOUT:
                PingbackManager.getInstance().recordCreativeEvent(EventType.CREATIVE_HTTP_TIMEOUT, adItem, extras);
                break;
        }

        FeedbackLogger.getInstance().logAdEvent(adItem, adEvent, null);
    }
}
