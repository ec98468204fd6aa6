/*
 * Holds one parsed ad from a server response, owned by an AdSlotGroup, and gives the rest of the
 * SDK its creative, playback, reward, download, billing and tracking settings. parseAdInfo fills
 * most fields from one JSON item and picks the media URL and play mode from the ad type and
 * template type. When there is neither a URL nor a direct-download order type, it sets errorReason
 * and returns early, so later fields keep their defaults. Tracking URL sources are kept as named
 * TrackingProvider entries, which buildAdTunnelData and getTrackingUrls query per TrackingEvent.
 * Once-only reporting is guarded by bit flags under the object's monitor, and buildAdTunnelData
 * caches its JSON after the first successful build.
 */
package com.norvabex.sspsdk.ad.item;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import com.norvabex.sspsdk.ad.SdkGlobals;
import com.norvabex.sspsdk.tracking.EventType;
import com.norvabex.sspsdk.tracking.PingbackManager;
import com.norvabex.sspsdk.tracking.TrackingEvent;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.network.SimulatorDetector;
import com.norvabex.sspsdk.feedback.FeedbackLogger;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Limited to library use, and only code in this package can create instances because the
 * constructor is package-private.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AdItem {

    /**
     * Owning slot group. It supplies the type, zone id and session, and the sibling lists used by
     * getGroupTrackingKey, getChildren and applyPrice.
     */
    @NonNull
    private final AdSlotGroup group;

    /**
     * The constructor sets this first. parseAdInfo replaces it with the item's own
     * trackingTimeouts array once parsing gets past the URL check.
     */
    private int[] trackingTimeouts;
    private final int position;
    private final boolean preloaded;
    /**
     * Value 6 makes isRollAd true and makes getTotalDuration add guideShowDuration.
     */
    private int deliverType = 0;
    private com.norvabex.sspsdk.type.AdInteractType clickType = com.norvabex.sspsdk.type.AdInteractType.UNKNOWN;
    private com.norvabex.sspsdk.type.AdType adType = com.norvabex.sspsdk.type.AdType.UNKNOW;
    private boolean hasVideo = false;
    private int order = 0;
    private int orderItemType = 0;
    private int duration = 0;
    /**
     * -1 means no impressionTime was parsed. getImpressionDelay then falls back to the billing
     * times, except for ROLL slots, which get this value as is, even -1.
     */
    private int impressionDelay = -1;
    private int skipTime = 0;
    /**
     * Milliseconds. It stays 5000 unless a billingPoint object supplies ap in seconds, and is used
     * as the impression delay while no click has been counted.
     */
    private int billingApTime = 5 * 1000;
    /**
     * Milliseconds. It replaces billingApTime in getImpressionDelay once clickCount is above zero.
     */
    private int billingCpTime = 0;
    private int guideShowDuration = 0;
    private long dspId = 0;
    private int billingClickTimes = 0;
    /**
     * Atomic, so a value written on one thread is seen by getVideoPlayDuration and buildStatParam
     * on another without locking.
     */
    private final AtomicInteger videoPlayDuration = new AtomicInteger(0);
    private int clickCount = 0;
    private int needShowAppInfo = 0;
    private int downloadShowDialog = 0;
    /**
     * Bit set indexed by EventType.value through 1L << value. Java masks long shift distances to
     * six bits, so only values 0 to 63 map to distinct bits. resetStatusFlags clears it.
     */
    private long statusFlags = 0;
    /**
     * Accumulates TrackingEvent.getValue() masks. Nothing in this class clears it, so a tracking
     * event is reported at most once for the life of the item.
     */
    private long trackingFlags = 0;
    private long timestamp = 0L;
    /**
     * Time position; may hold several values separated by commas.
     */
    private String timePosition;
    private String orderItemId;
    private String creativeId;
    private String templateType = "";
    private String creativeType;
    private JSONObject creativeObject = null;
    private String adPbCustomInfo = "";
    private String lpSdkUrl = "";
    private String adTunnelData;
    private String downloadPackageName;
    private String downloadDeepLink;
    private String appName = "";
    private String appIcon = "";
    /**
     * Starts false when SdkGlobals.isQcApp() returns true and true otherwise; setEnabled can
     * change it later.
     */
    private boolean enabled = !SdkGlobals.isQcApp();
    /**
     * A ConcurrentHashMap rejects null keys and values, which is why putTrackingValue and
     * putTrackingValues remove the key on a null value instead of storing it.
     */
    private final Map<AdDataKey, Object> trackingValues = new ConcurrentHashMap<>();
    /**
     * Filled at the end of parseAdInfo. getTrackingParams returns this live map, not a copy.
     */
    private final Map<String, String> trackingParams = new HashMap<>();
    /**
     * Keyed by provider name. parseCupidInfo and parseAdInfo register entries, and a later put
     * under the same name replaces the earlier provider.
     */
    private final Map<String, TrackingProvider> trackingProviders = new HashMap<>();
    private int playMode = 0;
    private int deliveryStatus = 0;
    private String adnCodeId;
    private String adm;
    private int actionType = 0;
    private String adnTokenKey;

    public int getDeliverType() {
        return deliverType;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Only takes effect while the stored duration is zero or negative, so a positive duration
     * parsed from the response is never overwritten.
     */
    public void setDuration(int duration) {
        if (this.duration <= 0) {
            this.duration = duration;
        }
    }

    /**
     * Example: deliverType 6, duration 15000 and guideShowDuration 3000 give 18000. Every other
     * delivery type returns duration alone.
     */
    public int getTotalDuration() {
        if (deliverType == 6) {
            return duration + guideShowDuration;
        }
        return duration;
    }

    public int getCreativeOrientation() {
        return creativeOrientation;
    }

    public int getSkipTime() {
        return skipTime;
    }

    /**
     * ROLL slots, or any slot whose impressionTime was parsed to 0 or more, return impressionDelay
     * directly. Otherwise the delay is billingCpTime after at least one click and billingApTime
     * before it. Example: a non-roll item with no impressionTime, ap 3 and no clicks gives 3000.
     */
    public int getImpressionDelay() {
        if (com.norvabex.sspsdk.type.AdType.ROLL.equals(adType) || impressionDelay >= 0) {
            return impressionDelay;
        }

        if (clickCount > 0) {
            return billingCpTime;
        }

        return billingApTime;
    }

    public int getBillingClickTimes() {
        return billingClickTimes;
    }

    /**
     * Not synchronized. The first increment moves getImpressionDelay from the ap time to the cp
     * time.
     */
    public void incrementClickCount() {
        clickCount++;
    }

    public int getClickCount() {
        return clickCount;
    }

    public int getGuideShowDuration() {
        return guideShowDuration;
    }

    public com.norvabex.sspsdk.type.AdInteractType getClickType() {
        return clickType;
    }

    private String clickThroughUrl;

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    @NonNull
    public String getAppName() {
        return appName;
    }

    @NonNull
    public String getAppIcon() {
        return appIcon;
    }

    /**
     * Returns a new empty object when none was parsed, so callers can chain optString without a
     * null check. Writes to that empty object are not kept.
     */
    @NonNull
    public JSONObject getCreativeObject() {
        return (creativeObject == null) ? new JSONObject() : creativeObject;
    }

    public int getOrder() {
        return order;
    }

    private String url = "";

    @NonNull
    public String getUrl() {
        return url;
    }

    private String h265Url;

    /**
     * Prefers the H265 URL, which is only set for roll templates, and otherwise falls back to url,
     * which stays empty when parseAdInfo found no media URL.
     */
    @NonNull
    public String getPlayableUrl() {
        if (!TextUtils.isEmpty(h265Url)) {
            return h265Url;
        }

        return url;
    }

    /**
     * Gives an empty string when the creative has no renderType. parseAdInfo compares it with the
     * image, video and html constants.
     */
    public String getRenderType() {
        return getCreativeObject().optString("renderType");
    }

    /**
     * Needs both a video template branch in parseAdInfo and a non-empty URL; image items have a
     * url but no video flag.
     */
    public boolean hasPlayableVideo() {
        return hasVideo && !TextUtils.isEmpty(url);
    }

    public int getPosition() {
        return position;
    }

    private String extraJson = "";
    private int creativeOrientation;
    private String errorReason = "";

    /**
     * Joins group type, dspId, orderItemId and creativeId with "||", then ends with templateType,
     * or creativeType when templateType is empty. Example: type 3, dsp 0, order A, creative B and
     * template roll give 3||0||A||B||roll.
     */
    @NonNull
    public String getTrackingKey() {
        final String keyPrefix = group.getType() + "||" + dspId + "||" + orderItemId + "||"
                + creativeId + "||";
        return keyPrefix + (AppUtils.isNullOrEmpty(templateType) ? creativeType : templateType);
    }

    private int rewardTiming = 0;
    private int clickRewardTiming;
    private int rewardAmount = 0;
    private String exitDialogTitle = "";
    private String clickCountDownTitle = "";
    private String rewardedCountDownTitle = "";
    private String rewardedCloseTitle = "";
    private String autoOpenUrl;
    private int downloadToolType = 0;
    private int firstDownloadType = 0;
    private String dspName;

    /**
     * Builds type:own:siblings. Every comma is removed from each timePosition, and the positions
     * of all ads in group.ads are joined with "|". This item and every listed ad need a non-null
     * timePosition, or replaceAll throws. Example: type 1, own "0,15" and ads "0,15" and "30" give
     * 1:015:015|30.
     */
    @NonNull
    public String getGroupTrackingKey() {
        final StringBuilder keyBuilder = new StringBuilder().append(getGroup().getType())
                .append(':').append(timePosition.replaceAll(",", "")).append(':');
        List<String> positions = new ArrayList<>();
        if (group.ads != null && !group.ads.isEmpty()) {
            for (AdItem adItem : group.ads) {
                positions.add(adItem.timePosition.replaceAll(",", ""));
            }
        }
        keyBuilder.append(CommonUtils.joinStrings(positions, "|"));
        return keyBuilder.toString();
    }

    public int getZeroFallback() {
        if (group != null) {
            return 0;
        }

        return 0;
    }

    public String getTimePosition() {
        return timePosition;
    }

    /**
     * Appends key:value; pairs for the event. A click gets the click area name when one is stored,
     * play duration gets the played value, and extended impression and close get the
     * KEY_EXTRA_AREA text, which may be empty. devm:1; is added for any event when the simulator
     * detector reports true, so the result can be empty.
     */
    @NonNull
    public String buildStatParam(EventType event) {
        final StringBuilder stringBuilder = new StringBuilder();
        if (EventType.ST_CLICK.equals(event)) {
            final AdClickArea clickArea = getClickArea();
            if (clickArea != null) {
                stringBuilder.append("cla:").append(clickArea.getAreaName()).append(";");
            }
        } else if (EventType.ST_VIDEO_PLAY_DURATION.equals(event)) {
            stringBuilder.append("pg:").append(videoPlayDuration).append(";");
        } else if (EventType.ST_EXT_IMPRESSION.equals(event)
                || EventType.ST_EXT_CLOSE.equals(event)) {
            stringBuilder.append("cla:")
                    .append(getTrackingValueString(AdDataKey.KEY_EXTRA_AREA)).append(";");
        }
        // common stat info
        if (SimulatorDetector.getInstance().isSimulator()) {
            stringBuilder.append("devm:1;");
        }
        return stringBuilder.toString();
    }

    private static final String TAG = "iad_ad";

    /**
     * adPbCustomInfo is appended unchanged after the last separator. It stays empty until
     * parseAdInfo gets past its URL check.
     */
    public String getSspTrackingInfo() {
        return "sspazId:" + group.getAdZoneId()
                + ";sspadt:" + adType.getTypeId()
                + ";" + adPbCustomInfo;
    }

    public String getOrderItemId() {
        return orderItemId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    /**
     * Boxes the primitive field, so this never returns null.
     */
    public Long getDspId() {
        return dspId;
    }

    /**
     * Reads the session field of the group directly; parseAdInfo and getAdm use it for landing and
     * token data.
     */
    @Nullable
    public AdSession getGroupItem() {
        if (group != null) {
            return group.session;
        }
        return null;
    }

    public String getTemplateType() {
        return templateType;
    }

    public int getPlayMode() {
        return playMode;
    }

    private static final String MOBILE_FLOW_NEW = "mobile_flow_new";
    private static final String COMMON_PAUSE = "common_pause";
    private static final String BANNER_PIC = "banner_pic";
    private static final String ROLL = "roll";
    private static final String PHONE_FOCUS = "mobile_focus";

    /**
     * Types 1 and 2 come from the isMiniDrama response field. buildAdTunnelData reports albumId
     * for type 1 and tvId for type 2.
     */
    public boolean isMiniDrama() {
        return miniDramaType == 1 || miniDramaType == 2;
    }

    private static final String FULL_TEMPLATE_IMAGE = "image";
    private static final String FULL_TEMPLATE_VIDEO = "video";
    private static final String FULL_TEMPLATE_HTML = "html";

    @Nullable
    public Object getTrackingValue(AdDataKey key) {
        return trackingValues.get(key);
    }

    public Map<AdDataKey, Object> getTrackingMap() {
        return trackingValues;
    }

    /**
     * Missing keys give an empty string, click areas give their area name and anything else goes
     * through String.valueOf.
     */
    @NonNull
    public String getTrackingValueString(AdDataKey key) {
        final Object value = trackingValues.get(key);
        if (value == null) {
            return "";
        }
        if (value instanceof com.norvabex.sspsdk.type.AdClickArea) {
            return ((com.norvabex.sspsdk.type.AdClickArea) value).getAreaName();
        }
        return String.valueOf(value);
    }

    /**
     * Returns null when the stored value is missing or is not an AdClickArea, so a value of
     * another type under KEY_CLICK_AREA is ignored rather than causing a cast failure.
     */
    @Nullable
    public com.norvabex.sspsdk.type.AdClickArea getClickArea() {
        final Object clickAreaValue = trackingValues.get(AdDataKey.KEY_CLICK_AREA);
        if (clickAreaValue == null) {
            return null;
        }
        return (clickAreaValue instanceof com.norvabex.sspsdk.type.AdClickArea)
                ? (com.norvabex.sspsdk.type.AdClickArea) clickAreaValue
                : null;
    }

    /**
     * Entries with a null key are skipped and a null value deletes the key. Example: {A:1, B:null}
     * stores A and removes B.
     */
    public void putTrackingValues(@NonNull Map<AdDataKey, Object> map) {
        for (Map.Entry<AdDataKey, Object> entry : map.entrySet()) {
            final AdDataKey key = entry.getKey();
            final Object value = entry.getValue();
            if (key == null) {
                continue;
            }
            if (value != null) {
                trackingValues.put(key, value);
            } else {
                trackingValues.remove(key);
            }
        }
    }

    /**
     * The key must be non-null, since both ConcurrentHashMap put and remove reject a null key.
     */
    public void putTrackingValue(AdDataKey key, Object value) {
        if (value == null) {
            trackingValues.remove(key);
        } else {
            trackingValues.put(key, value);
        }
    }

    public void setVideoPlayDuration(int playDuration) {
        videoPlayDuration.set(playDuration);
    }

    public int getVideoPlayDuration() {
        return videoPlayDuration.get();
    }

    private int lastClickPoint;

    public int[] getTrackingTimeouts() {
        return trackingTimeouts;
    }

    /**
     * True once markTrackingOnce has run for TRACKING_IMPRESSION, or for any event whose mask
     * shares its bits.
     */
    public synchronized boolean isImpressionTracked() {
        return (trackingFlags & TrackingEvent.TRACKING_IMPRESSION.getValue()) != 0;
    }

    /**
     * Returns true only on the first call for an event mask and sets the bits either way, so a
     * caller can report each event once. Because this is synchronized along with the other flag
     * methods, two threads cannot both see the bit clear.
     */
    public synchronized boolean markTrackingOnce(TrackingEvent event) {
        final boolean tracked = !((trackingFlags & event.getValue()) != 0);
        trackingFlags |= event.getValue();
        return tracked;
    }

    /**
     * Same once-only test as markTrackingOnce, but on statusFlags with a bit chosen by the event's
     * numeric value; it becomes true again after resetStatusFlags.
     */
    public synchronized boolean markStatOnce(EventType event) {
        final boolean tracked = !((statusFlags & (1L << event.value)) != 0);
        statusFlags |= (1L << event.value);
        return tracked;
    }

    /**
     * Lets stat events be reported again. Tracking flags are left unchanged.
     */
    public synchronized void resetStatusFlags() {
        statusFlags = 0;
    }

    public com.norvabex.sspsdk.type.AdType getAdType() {
        return adType;
    }

    public synchronized long getTimestamp() {
        return timestamp;
    }

    public synchronized void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Based on the template string or delivery type only, independent of the slot's adType.
     */
    public boolean isRollAd() {
        return "roll".equals(templateType)
                || 6 == deliverType;
    }

    public AdSlotGroup getGroup() {
        return group;
    }

    /**
     * Returns the group's emptyTrackingAds list itself, the same list that applyPrice walks.
     */
    public List<AdItem> getChildren() {
        return group.emptyTrackingAds;
    }

    /**
     * Writes one JSON object: trackingExtInfo when set, then either the mini-drama fields with
     * conversion URLs, or the download settings, extra JSON, per-provider download, downloaded and
     * installed URLs, and a pingback record. On any exception it logs and returns an empty string
     * without caching, so the next call tries again.
     */
    @NonNull
    public String buildAdTunnelData() {
        if (!AppUtils.isNullOrEmpty(adTunnelData)) {
            return adTunnelData;
        }
        final JSONStringer stringer = new JSONStringer();
        try {
            stringer.object();
            if (!TextUtils.isEmpty(trackingExtInfo)) {
                stringer.key("trackingExtInfo").value(trackingExtInfo);
            }
            if (isMiniDrama()) {
                stringer.key("impression_id").value(impressionId);
                // Example: miniDramaType 1 sends albumId under album_id, and type 2 sends tvId
                // under the same key.
                stringer.key("album_id").value(miniDramaType == 1 ? albumId : tvId);
                stringer.key(TrackingEvent.TRACKING_CONVERSION.getName())
                        .value(buildTrackingJson(TrackingEvent.TRACKING_CONVERSION));
            } else {
                stringer.key("downloadToolType").value(downloadToolType);
                stringer.key("firstDownloadType").value(firstDownloadType);
                stringer.key("downloadPackageName").value(downloadPackageName);
                stringer.key("downloadDeepLink").value(downloadDeepLink);
                stringer.key("extraJson").value(constructExtraJson());
                stringer.key(TrackingEvent.TRACKING_DOWNLOAD.getName())
                        .value(buildTrackingJson(TrackingEvent.TRACKING_DOWNLOAD));

                stringer.key(TrackingEvent.TRACKING_DOWNLOADED.getName())
                        .value(buildTrackingJson(TrackingEvent.TRACKING_DOWNLOADED));

                stringer.key(TrackingEvent.TRACKING_INSTALLED.getName())
                        .value(buildTrackingJson(TrackingEvent.TRACKING_INSTALLED));

                stringer.key("pingback").value(PingbackManager.recordInventory(this));
            }
            stringer.endObject();
            // The assignment caches the text, so later changes to feedbackCount or the providers
            // are not reflected until adTunnelData is cleared.
            return adTunnelData = stringer.toString();
        } catch (Exception e) {
            Logger.logError(TAG, "getAdTunnelData(): ", e);
        }
        return "";
    }

    @NonNull
    private JSONObject buildTrackingJson(TrackingEvent event) throws Exception {
        final JSONObject obj = new JSONObject();
        for (Map.Entry<String, TrackingProvider> entry : trackingProviders.entrySet()) {
            final TrackingProvider provider = entry.getValue();
            if (provider == null) {
                continue;
            }
            final List<String> urls = provider.getWaterfallUrls(event, this);
            if (urls != null && !urls.isEmpty()) {
                obj.putOpt(entry.getKey(), CommonUtils.toJsonArray(urls));
            }
        }
        return obj;
    }

    @NonNull
    private JSONObject constructExtraJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("fe_inrc", String.valueOf(feedbackCount));
        } catch (JSONException e) {
            Logger.logError(TAG, "constructExtraJson(): ", e);
        }
        return object;
    }

    /**
     * Returns null, not an empty list, when no provider is registered under the name.
     */
    public List<String> getTrackingUrls(String name, TrackingEvent event) {
        final TrackingProvider provider = trackingProviders.get(name);
        if (provider != null) {
            return provider.getTrackingUrls(event, this);
        }
        return null;
    }

    /**
     * Seed source for the random getters. It uses appName when set and otherwise creativeId, which
     * parseAdInfo always sets, to an empty string at least, so parseAdInfo must run first.
     */
    private String getSeedKey() {
        if (!TextUtils.isEmpty(appName)) {
            return appName;
        }
        return creativeId;
    }

    /**
     * Starts from buttonTitle. For a deep-link ad whose apkName package is installed,
     * dlButtonTitle wins, or else a fixed prefix joined with appName. If the text is still empty,
     * direct-download ads get one fixed label and every other click type gets another.
     */
    @NonNull
    public String getButtonText() {
        String buttonText = null;
        if (creativeObject != null) {
            buttonText = creativeObject.optString("buttonTitle");
            if (com.norvabex.sspsdk.type.AdInteractType.DEEPLINK.equals(clickType)
                    && AppUtils.isAppInstalled(creativeObject.optString("apkName"))) {
                final String dlButtonTitle = creativeObject.optString("dlButtonTitle");
                if (!TextUtils.isEmpty(dlButtonTitle)) {
                    buttonText = dlButtonTitle;
                } else if (!TextUtils.isEmpty(appName)) {
                    buttonText = "去" + appName;
                }
            }
        }
        if (AppUtils.isNullOrEmpty(buttonText)) {
            buttonText = com.norvabex.sspsdk.type.AdInteractType.DIRECT_DOWNLOAD.equals(clickType)
                    ? "立即下载" : "了解详情";
        }
        return buttonText;
    }

    private int[] videoPlayerTimeOuts;

    public boolean isPreloaded() {
        return preloaded;
    }

    public int getDownloadToolType() {
        return downloadToolType;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    /**
     * Example: rewardTiming 30 with a duration of 15000 ms gives 15; integer division drops any
     * partial second.
     */
    public int getEffectiveRewardTiming() {
        // Reward timing (seconds) never exceeds the duration (milliseconds).
        return Math.min(rewardTiming, duration / 1000);
    }

    /**
     * clickRewardTiming is -1 when the response omits it, and the result is then -1. Example:
     * rewardTiming 30, duration 20000 and clickRewardTiming 5 give 5.
     */
    public int getEffectiveClickRewardTiming() {
        return Math.min(Math.min(rewardTiming, duration / 1000), clickRewardTiming);
    }

    /**
     * Type 6 is returned only when firstDownloadType is 6 and the download package is installed.
     * Otherwise tool type 0 maps to 1, 1 maps to 2 and any larger value is returned unchanged.
     */
    public int getDownloadAction() {
        final int downloadAction;
        if (firstDownloadType == 6
                && AppUtils.isAppInstalled(downloadPackageName)) {

            downloadAction = firstDownloadType;
        } else {
            downloadAction = (downloadToolType > 1)
                    ? downloadToolType : downloadToolType + 1;
        }
        return downloadAction;
    }

    /**
     * Order item types 4, 5, 7 and 8 count as direct download. parseAdInfo lets these through
     * without a media URL and keeps their DEFAULT click type even without a click URL.
     */
    public boolean isDirectDownloadType() {
        return orderItemType == 4 || orderItemType == 8
                || orderItemType == 7
                || orderItemType == 5;
    }

    @NonNull
    public String getExtraJson() {
        return extraJson;
    }

    /**
     * Video items return the creative's background image and other items return url. hasVideo is
     * only set when a creative object exists, so the optString call has an object to read.
     */
    @NonNull
    public String getCoverUrl() {
        return hasVideo ? creativeObject.optString("background") : url;
    }

    @NonNull
    public String getErrorReason() {
        return errorReason;
    }

    @NonNull
    public String getLpSdkUrl() {
        return lpSdkUrl;
    }

    @NonNull
    public String getExitDialogTitle() {
        return exitDialogTitle;
    }

    @NonNull
    public String getClickCountDownTitle() {
        return clickCountDownTitle;
    }

    public int[] getVideoPlayerTimeOutConfig() {
        return videoPlayerTimeOuts;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getLastClickPoint() {
        return lastClickPoint;
    }

    private String albumId;
    private String tvId;
    private String playerLink;

    public String getAlbumId() {
        return albumId;
    }

    public String getTvId() {
        return tvId;
    }

    public String getPlayerLink() {
        return playerLink;
    }

    /**
     * True only for a DEFAULT click type combined with industry id 3014 from priIndustryId.
     */
    public boolean isSpecialIndustry() {
        return com.norvabex.sspsdk.type.AdInteractType.DEFAULT.equals(clickType) && priIndustryId == 3014;
    }

    private int priIndustryId;
    private int rewardPopStyle = 0;
    private int rewardLoadTimes = 0;
    private int rewardTimes = 1;
    private int webViewDownloadInterceptor = 0;
    private int feedbackCount;
    private int verifyByServer = 0;
    private int verifyAdvanceTime;
    private String impressionId;
    private String trackingExtInfo = "";

    public int getRewardPopStyle() {
        return rewardPopStyle;
    }

    public int getRewardLoadTimes() {
        return rewardLoadTimes;
    }

    public int getRewardTimes() {
        return rewardTimes;
    }

    public int getWebViewDownloadInterceptor() {
        return webViewDownloadInterceptor;
    }

    public void setFeedbackCount(int feedbackCount) {
        this.feedbackCount = feedbackCount;
    }

    public int getFeedbackCount() {
        return feedbackCount;
    }

    public int getVerifyByServer() {
        return verifyByServer;
    }

    public int getVerifyAdvanceTime() {
        return verifyAdvanceTime;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public String getRewardedCountDownTitle() {
        return rewardedCountDownTitle;
    }

    public String getRewardedCloseTitle() {
        return rewardedCloseTitle;
    }

    public String getAutoOpenUrl() {
        return autoOpenUrl;
    }

    public String getDspName() {
        return dspName;
    }

    /**
     * The numeric DSP / ad network type, from "dspId".
     */
    public int dspName() {
        // Narrows the long id with a plain cast, so values outside the int range wrap.
        return (int) dspId;
    }

    public String getCreativeType() {
        return creativeType;
    }

    public void setDeliveryStatus(int deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public int getDeliveryStatus() {
        return deliveryStatus;
    }

    /**
     * Package-private. adType comes from the session's slot type when the group has a session, and
     * otherwise stays UNKNOW, which parseAdInfo then uses to choose URL fields. The session must
     * therefore be attached before construction for type-specific parsing.
     */
    AdItem(int position, @NonNull AdSlotGroup group, boolean preloaded, int[] trackingTimeouts) {
        this.position = position;
        this.group = group;
        this.preloaded = preloaded;
        this.trackingTimeouts = trackingTimeouts;
        final AdSession session = group.getSession();
        if (session != null) {
            adType = session.getSlotType();
        }
    }

    /**
     * Sets timePosition from key w and registers a builder named cupidTracking that allows only
     * impression events. Its common parameters are all item fields plus bidExtras, and bidExtras
     * entries overwrite item keys of the same name. parseAdInfo can replace this provider later.
     */
    void parseCupidInfo(@NonNull JSONObject item, Map<String, Object> bidExtras) {
        this.timePosition = item.optString("w");
        final TrackingUrlBuilder builder = new TrackingUrlBuilder();
        builder.allowedEvents.add(TrackingEvent.TRACKING_IMPRESSION.getCode());
        builder.commonParams = CommonUtils.jsonToMap(item);
        builder.commonParams.putAll(bidExtras);
        trackingProviders.put("cupidTracking", builder);
    }

    /**
     * parse common ad data.
     */
    void parseAdInfo(@NonNull JSONObject item) {
        // Fields read before the URL check are set even for items that end with errorReason
        // no_url.
        order = item.optInt("order");
        timePosition = item.optString("timePosition");
        orderItemType = item.optInt("orderItemType");
        deliverType = item.optInt("deliverType", 0);
        creativeId = item.optString("creativeId", "");
        templateType = item.optString("templateType");
        creativeType = item.optString("creativeType");
        orderItemId = item.optString("orderItemId", "");
        creativeObject = item.optJSONObject("creativeObject");
        // guideShowDuration, duration and skipTime arrive in seconds and are stored in
        // milliseconds.
        guideShowDuration = item.optInt("guideShowDuration", 0) * 1000;
        creativeOrientation = item.optInt("creativeOrientation", 1);
        adnTokenKey = item.optString("adnTokenKey");
        price = item.optString("price", "");
        boolean isPlayVideo = false;
        if (creativeObject != null) {
            String videoUrl = "";
            // videoSource 1 is passed to addPvParamIfNeeded for every video URL built below.
            final boolean needParseRollUrl =
                    creativeObject.optInt("videoSource") == 1;
            // ROLL and REWARD slots take a URL only from the roll template, so other templates
            // leave url empty for these slot types.
            if (com.norvabex.sspsdk.type.AdType.ROLL.equals(adType)
                    || com.norvabex.sspsdk.type.AdType.REWARD.equals(adType)) {
                if (ROLL.equals(templateType)) {
                    videoUrl = CommonUtils.addPvParamIfNeeded(
                            creativeObject.optString("m400Url"), needParseRollUrl);
                    h265Url = CommonUtils.addPvParamIfNeeded(
                            creativeObject.optString("gH265"), needParseRollUrl);
                    hasVideo = true;
                    // Creative orientation 2 selects play mode 3 and any other orientation selects
                    // mode 1.
                    playMode = (creativeOrientation == 2) ? 3 : 1;
                }
            } else if (com.norvabex.sspsdk.type.AdType.SPLASH.equals(adType)) {
                // Splash slots choose by renderType: video uses dynamicUrl with mode 3 and image
                // uses portraitUrl with mode 2. Any other render type leaves the URL empty.
                if (TextUtils.equals(FULL_TEMPLATE_VIDEO, getRenderType())) {
                    videoUrl = CommonUtils.addPvParamIfNeeded(
                            creativeObject.optString("dynamicUrl"),
                            needParseRollUrl
                    );
                    hasVideo = true;
                    playMode = 3;
                } else if (TextUtils.equals(FULL_TEMPLATE_IMAGE, getRenderType())) {
                    videoUrl = creativeObject.optString("portraitUrl");
                    playMode = 2;
                }
            } else if (MOBILE_FLOW_NEW.equals(templateType)) {
                videoUrl = creativeObject.optString("url");
                // Orientation 2 gives mode 2 and any other orientation gives mode 0; this template
                // never sets hasVideo.
                playMode = (creativeOrientation == 2) ? 2 : 0;
            } else if (ROLL.equals(templateType)) {
                videoUrl = CommonUtils.addPvParamIfNeeded(
                        creativeObject.optString("m400Url"), needParseRollUrl);
                h265Url = CommonUtils.addPvParamIfNeeded(
                        creativeObject.optString("gH265"), needParseRollUrl);
                hasVideo = true;
                playMode = (creativeOrientation == 2) ? 3 : 1;
            } else if (COMMON_PAUSE.equals(templateType)) {
                // The pause template always reads url. Only the video render type marks it as
                // video and passes the URL through addPvParamIfNeeded.
                videoUrl = creativeObject.optString("url");
                if (TextUtils.equals(FULL_TEMPLATE_IMAGE, getRenderType())) {
                    playMode = (creativeOrientation == 2) ? 2 : 0;
                } else if (TextUtils.equals(FULL_TEMPLATE_VIDEO, getRenderType())) {
                    videoUrl = CommonUtils.addPvParamIfNeeded(videoUrl, needParseRollUrl);
                    hasVideo = true;
                    playMode = (creativeOrientation == 2) ? 3 : 1;
                }
            } else if (BANNER_PIC.equals(templateType)) {
                videoUrl = creativeObject.optString("url");
                playMode = 5;
            } else if (PHONE_FOCUS.equals(templateType)) {
                // The focus template sets a URL but leaves playMode at its default 0.
                videoUrl = creativeObject.optString("gPhoneUrl");
            }
            // url is replaced only by a non-empty value, so an item without a media URL keeps the
            // empty default.
            isPlayVideo = !TextUtils.isEmpty(videoUrl);
            if (isPlayVideo) {
                url = videoUrl;
            }
        }
        // Items with no media URL that are not direct-download types stop here. errorReason
        // becomes no_url, and every field below, including click type, duration, tracking
        // providers and tracking params, keeps its default.
        if (!isPlayVideo && !isDirectDownloadType()) {
            errorReason = "no_url";
            return;
        }

        adPbCustomInfo = item.optString("adPbCustomInfo");
        lpSdkUrl = item.optString("lpSdkUrl", "");

        downloadToolType = item.optInt("downloadToolType", 0);
        firstDownloadType = item.optInt("firstDownloadType", 0);
        downloadPackageName = item.optString("downloadPackageName");
        downloadDeepLink = item.optString("downloadDeepLink");

        billingClickTimes = item.optInt("billingClickTimes");
        autoOpenUrl = item.optString("autoOpenUrl");
        dspName = item.optString("dspName");
        dspId = item.optLong("dspId");
        adm = item.optString("adm");
        adnCodeId = item.optString("adnCodeId");
        actionType = item.optInt("actionType");

        miniDramaType = item.optInt("isMiniDrama", 0);
        // Validity defaults to 600 seconds. Example: validTime 300 gives now plus 300000 ms, which
        // isValid compares with the clock.
        validUntil = System.currentTimeMillis() + item.optLong("validTime", 600L) * 1000L;
        transparentEventUrls = CommonUtils.jsonToMap(item.optJSONObject("transparentEventUrls"));
        uiConfig = item.optJSONObject("uiConfig");

        /** appInfo show flag */
        needShowAppInfo = item.optInt("needShowAppInfo", 0);

        /** download dialog show flag */
        downloadShowDialog = item.optInt("downloadShowDialog", 0);

        // Defaults to 3 seconds for INNERNATIVEREWARD and 30 otherwise; a negative value is
        // clamped to 0.
        rewardTiming = Math.max(item.optInt("rewardTiming",
                adType == com.norvabex.sspsdk.type.AdType.INNERNATIVEREWARD ? 3 : 30), 0);
        // -1 marks a missing value and carries through getEffectiveClickRewardTiming.
        clickRewardTiming = item.optInt("clickRewardTiming", -1);
        rewardAmount = item.optInt("rewardAmount", 0);
        exitDialogTitle = getCreativeObject().optString("exitDialogTitle", "");
        clickCountDownTitle = getCreativeObject().optString("clickCountDownTitle");
        rewardedCountDownTitle = getCreativeObject().optString("rewardedCountDownTitle", "");
        rewardedCloseTitle = getCreativeObject().optString("rewardedCloseTitle", "");
        rewardMsg = getCreativeObject().optString("rewardMsg");

        // -1 when the response gives no lastClickPoint.
        lastClickPoint = item.optInt("lastClickPoint", -1);
        /** data for industry */
        priIndustryId = item.optInt("priIndustryId");
        albumId = item.optString("albumId");
        tvId = item.optString("tvId");
        playerLink = item.optString("playerLink");

        videoPlayerTimeOuts = CommonUtils.jsonArrayToIntArray(
                item.optJSONArray("videoPlayerTimeOutConfig"));

        // Replaces the array passed to the constructor.
        trackingTimeouts = CommonUtils.jsonArrayToIntArray(item.optJSONArray("trackingTimeouts"));

        webViewDownloadInterceptor = item.optInt("mWebViewDownloadInterceptor", 0);

        impressionId = item.optString("impressionId", "");
        verifyByServer = item.optInt("verifyByServer", 0);
        // Defaults to 2000 when the response omits verifyAdvanceTime.
        verifyAdvanceTime = item.optInt("verifyAdvanceTime", 2000);

        trackingExtInfo = item.optString("trackingExtInfo", "");
        fling = item.optInt("fling", 0);
        rsc = item.optJSONObject("rsc");
        // Makes a non-empty trackingExtInfo end with a semicolon, matching the key:value; form
        // used by buildStatParam and getSspTrackingInfo.
        if (!TextUtils.isEmpty(trackingExtInfo) && !trackingExtInfo.endsWith(";")) {
            trackingExtInfo += ";";
        }
        // A parse failure leaves actConfig null, which makes getCachedActResult return -1.
        try {
            actConfig = new StrategyConfig(item.optString("actConfig"));
        } catch (Exception e) {
        }

        thirdHeader = CommonUtils.jsonToStringMap(item.optJSONObject("thirdHeader"));

        // Falls back to account for the name and portrait for the icon when the primary creative
        // keys are empty.
        appName = getCreativeObject().optString("appName");
        if (AppUtils.isNullOrEmpty(appName)) {
            appName = getCreativeObject().optString("account");
        }
        appIcon = getCreativeObject().optString("appIcon");
        if (AppUtils.isNullOrEmpty(appIcon)) {
            appIcon = getCreativeObject().optString("portrait");
        }
        this.appIcon = appIcon;

        // adConfigInfo is a JSON string, not an object. Text that fails to parse leaves the reward
        // settings at 0, 0 and 1.
        String adConfigInfo = item.optString("adConfigInfo", "");
        if (!TextUtils.isEmpty(adConfigInfo)) {
            try {
                JSONObject configInfo = new JSONObject(adConfigInfo);
                rewardPopStyle = configInfo.optInt("rewardPopStyle", 0);
                rewardLoadTimes = configInfo.optInt("rewardLoadTimes", 0);
                rewardTimes = configInfo.optInt("rewardTimes", 1);
            } catch (Exception e) {
            }
        }
        // parse adExtras
        JSONObject adExtras = item.optJSONObject("adExtras");
        if (adExtras != null) {
            JSONObject appInfoObj = adExtras.optJSONObject("appInfo");
            // An empty appInfo object is stored as null, so shouldShowAppInfo stays false for it.
            appInfo = appInfoObj != null && appInfoObj.length() == 0 ? null : appInfoObj;
            extraJson = adExtras.toString();
        }
        clickThroughUrl = item.optString("clickThroughUrl");
        // Codes 0 and 1 map to DEFAULT, 11 to DIRECT_DOWNLOAD, 14 to DEEPLINK and 67 to
        // REGISTRATION. A missing key reads as 0 and so maps to DEFAULT, while any other code
        // stays UNKNOWN.
        final String clickThroughTypeStr = item.optString("clickThroughType", "0");
        com.norvabex.sspsdk.type.AdInteractType clickTypeTmp = com.norvabex.sspsdk.type.AdInteractType.UNKNOWN;
        if ("0".equals(clickThroughTypeStr)
                || "1".equals(clickThroughTypeStr)) {
            clickTypeTmp = com.norvabex.sspsdk.type.AdInteractType.DEFAULT;
        } else if ("11".equals(clickThroughTypeStr)) {
            clickTypeTmp = com.norvabex.sspsdk.type.AdInteractType.DIRECT_DOWNLOAD;
        } else if ("14".equals(clickThroughTypeStr)) {
            clickTypeTmp = com.norvabex.sspsdk.type.AdInteractType.DEEPLINK;
        } else if ("67".equals(clickThroughTypeStr)) {
            clickTypeTmp = com.norvabex.sspsdk.type.AdInteractType.REGISTRATION;
        }
        clickType = clickTypeTmp;
        // a default click without any landing target is unknown
        if (com.norvabex.sspsdk.type.AdInteractType.DEFAULT == clickTypeTmp && !isDirectDownloadType()) {
            // Only the html render type keeps DEFAULT when there is no click URL. Example: code 1,
            // an empty clickThroughUrl and renderType image give UNKNOWN.
            if (clickThroughUrl.isEmpty() && !TextUtils.equals(FULL_TEMPLATE_HTML, getRenderType())) {
                clickType = com.norvabex.sspsdk.type.AdInteractType.UNKNOWN;
            }
        }

        // duration
        duration = item.optInt("duration", 0) * 1000;
        // A positive creative-level duration overrides the item-level one; both are in seconds.
        // Example: item 15 and creative 10 give 10000.
        if (creativeObject != null) {
            final int durLocal = creativeObject.optInt("duration", -1);
            if (durLocal > 0) {
                duration = durLocal * 1000;
            }
        }

        // skipTime
        if (com.norvabex.sspsdk.type.AdType.REWARD.equals(adType)) {
            // default 不可跳过
            skipTime = item.optInt("skipTime", -1) * 1000;
        } else {
            // Non-reward slots default to 5 seconds and any negative value is replaced by 5, so
            // their skip time is never negative. Reward slots keep the raw value, which is -1000
            // when absent.
            int msgSkipTime = item.optInt("skipTime", 5);
            if (msgSkipTime < 0) {
                msgSkipTime = 5;
            }
            skipTime = msgSkipTime * 1000;
        }

        // A plain number is read as seconds, and a value with % is a share of the duration
        // computed above, which is why duration is parsed first. Example: "50%" with duration
        // 20000 gives 10000, and "3" gives 3000. Negative or non-numeric values leave -1.
        final String impressionTime = item.optString("impressionTime");
        if (!AppUtils.isNullOrEmpty(impressionTime)) {
            try {
                if (!impressionTime.contains("%")) {
                    int impressionMillis = Integer.parseInt(impressionTime);
                    if (impressionMillis >= 0) {
                        this.impressionDelay = impressionMillis * 1000;
                    }
                } else {
                    final int impressionPercent = Integer.parseInt(
                            impressionTime.replace("%", ""));
                    if (impressionPercent >= 0) {
                        this.impressionDelay = this.duration * impressionPercent / 100;
                    }
                }
            } catch (Exception e) {
            }
        } else {
            // billingPoints
            JSONObject billingPoints = item.optJSONObject("billingPoint");
            // billingPoint is read only when impressionTime is empty, since a parsed delay takes
            // precedence in getImpressionDelay.
            if (billingPoints != null) {
                billingApTime = billingPoints.optInt("ap", 5) * 1000;
                billingCpTime = billingPoints.optInt("cp", 0) * 1000;
            }
        }

        // The thirdParty provider is built from the whole item and is registered for every item
        // that passes the URL check.
        trackingProviders.put("thirdParty", new TrackingEventMap(item));

        // iqiyiTracking provider data
        JSONObject qiyiTracking = item.optJSONObject("iqiyiTracking");
        if (qiyiTracking != null) {
            TrackingUrlBuilder builder;
            // A named entry replaces an existing provider only when parseTrackingEvents returns a
            // builder, so a provider from parseCupidInfo survives when this returns null.
            builder = TrackingUrlBuilder.parseTrackingEvents(
                    "cupidTracking", qiyiTracking);
            if (builder != null) {
                trackingProviders.put("cupidTracking", builder);
            }
            builder = TrackingUrlBuilder.parseTrackingEvents(
                    "adxTracking", qiyiTracking);
            if (builder != null) {
                trackingProviders.put("adxTracking", builder);
            }
            builder = TrackingUrlBuilder.parseTrackingEvents(
                    "qilinTracking", qiyiTracking);
            if (builder != null) {
                trackingProviders.put("qilinTracking", builder);
            }
        }

        item.optInt("clickPromotion", 0);

        JSONObject liveData = item.optJSONObject("liveData");
        if (liveData != null) {
            JSONObject couponObj = liveData.optJSONObject("coupon");
            // An empty coupon object is stored as null, like appInfo above.
            coupon = couponObj != null && couponObj.length() == 0 ? null : couponObj;
        }

        // orderItemType is stored as decimal text. impressionId was read with an empty default, so
        // it is at least an empty string.
        trackingParams.put("orderItemType", orderItemType + "");
        trackingParams.put("impressionId", impressionId);
        // The cover URL is added only when it is non-empty.
        final String coverUrl = getCoverUrl();
        if (!TextUtils.isEmpty(coverUrl)) {
            trackingParams.put("coverUrl", coverUrl);
        }

        // transparentEventUrls can be null here, so the start URL is looked up only when the map
        // exists.
        Object obj = transparentEventUrls != null
                ? transparentEventUrls.get(TrackingEvent.TRACKING_START.getName())
                : null;
        if (obj != null) {
            trackingParams.put("startUrl", String.valueOf(obj));
        }

        // price was read near the top of parsing with an empty default.
        trackingParams.put("price", price);

        if (rewardAmount > 0) {
            trackingParams.put("rewardAmount", rewardAmount + "");
        }
        if (!TextUtils.isEmpty(rewardMsg)) {
            trackingParams.put("rewardMsg", rewardMsg);
        }
        // Session landing mode, fingerprint and ad info are copied only when non-empty, under the
        // keys nextRequestAds, firstAdIndex and adInterval.
        final AdSession session = getGroupItem();
        if (session != null) {
            if (!TextUtils.isEmpty(session.getLandingMode())) {
                trackingParams.put("nextRequestAds", session.getLandingMode());
            }
            if (!TextUtils.isEmpty(session.getFingerprint())) {
                trackingParams.put("firstAdIndex", session.getFingerprint());
            }
            if (!TextUtils.isEmpty(session.getAdInfo())) {
                trackingParams.put("adInterval", session.getAdInfo());
            }
        }

        // Reward slots log position, verification mode, reward count, the ssp info, the raw
        // transparent URLs and the chosen media URL to the feedback logger.
        if (adType == com.norvabex.sspsdk.type.AdType.REWARD) {
            FeedbackLogger.getInstance().record(new Object[]{position, "verify:", verifyByServer,
                    "count:", rewardTimes, getSspTrackingInfo(),
                    item.optJSONObject("transparentEventUrls"), url});
        }
    }

    public int getActionType() {
        return actionType;
    }

    public int getOrderItemType() {
        return orderItemType;
    }

    public String getAdnCodeId() {
        return adnCodeId;
    }

    /**
     * Looks up the entry by event name in the transparentEventUrls map. It returns null before
     * parsing or when the event has no entry.
     */
    public Object getTrackingUrl(TrackingEvent event) {
        return transparentEventUrls != null
                ? transparentEventUrls.get(event.getName()) : null;
    }

    /**
     * Order item type 7 returns the session token stored under adnTokenKey instead of the adm
     * string, and an empty string when there is no session.
     */
    public String getAdm() {
        if (orderItemType == 7) {
            final AdSession groupItem = getGroupItem();
            return groupItem != null ? groupItem.getTokenByKey(adnTokenKey) : "";
        }
        return adm;
    }

    private Map<String, Object> transparentEventUrls;
    private JSONObject appInfo;

    String getTrackingExtInfo() {
        return trackingExtInfo;
    }

    public Map<String, String> getTrackingParams() {
        return trackingParams;
    }

    /**
     * Long.MAX_VALUE keeps an item valid until parseAdInfo sets a real expiry after its URL check.
     */
    private long validUntil = Long.MAX_VALUE;
    private int miniDramaType = 0;

    /**
     * Compares with the current clock on each call, so the result can change from true to false
     * over time.
     */
    public boolean isValid() {
        return validUntil >= System.currentTimeMillis();
    }

    @Nullable
    public JSONObject getAppInfo() {
        return appInfo;
    }

    @Nullable
    private JSONObject uiConfig;

    @Nullable
    public JSONObject getUiConfig() {
        return uiConfig;
    }

    /**
     * Needs flag value 1 and a non-empty appInfo object.
     */
    public boolean shouldShowAppInfo() {
        return needShowAppInfo == 1 && appInfo != null;
    }

    public boolean shouldShowDownloadDialog() {
        return downloadShowDialog == 1;
    }

    /**
     * Deterministic for a given seed key. nextInt(999) gives 0 to 998, so the result ranges from
     * 10 to 9980010 in steps of 10000.
     */
    public int getRandomBase() {
        return new Random(getSeedKey().hashCode()).nextInt(999) * 10000 + 10;
    }

    /**
     * nextInt(5) gives 0 to 4, so the ratio is 4.5, 4.6, 4.7, 4.8 or 4.9, fixed for a given seed
     * key.
     */
    public float getRandomRatio() {
        return new Random(getSeedKey().hashCode()).nextInt(5) / 10.0f + 4.5f;
    }

    /**
     * Integer-divides the base by 100 and multiplies it by 5 to 18. Each getter builds a new
     * Random from the same seed, so these are not successive draws from one sequence.
     */
    public int getRandomOffset() {
        return getRandomBase() / 100 * (new Random(getSeedKey().hashCode()).nextInt(14) + 5);
    }

    private int fling = 0;

    public boolean isFling() {
        return fling == 1;
    }

    private Map<String, String> thirdHeader;

    public Map<String, String> getThirdHeader() {
        return thirdHeader;
    }

    private String rewardMsg;
    /**
     * Stays null until updatePrice or applyPrice runs.
     */
    private Float priceValue;
    private String price = "";

    public Float getPriceValue() {
        return priceValue;
    }

    private boolean priceOverridden = true;
    private JSONObject coupon;
    private JSONObject rsc;
    private StrategyConfig actConfig;
    private Integer cachedActResult = null;

    public boolean isPriceOverridden() {
        return priceOverridden;
    }

    /**
     * Marks the price as overridden. CommonUtils.toFloat is called with 0 as its fallback value.
     */
    public void updatePrice(Map<String, Object> vastData) {
        priceOverridden = true;
        priceValue = CommonUtils.toFloat(vastData.get("price"), 0F);
    }

    /**
     * Stores this item's price, clears priceOverridden and, unless the item is preloaded or the
     * group has no emptyTrackingAds list, passes the same data to each listed item whose
     * timePosition contains this item's first position. Example: own "15,30" gives "15", which
     * matches "15", "0,15" and, by substring, "150".
     */
    public void applyPrice(Map<String, Object> vastData) {

        priceOverridden = false;
        priceValue = CommonUtils.toFloat(vastData.get("price"), 0F);

        if (preloaded || group.emptyTrackingAds == null) {
            return;
        }

        // match items sharing the first time position
        String p = timePosition;
        if (p != null) {
            int idx = p.indexOf(",");
            if (-1 != idx) {
                p = p.substring(0, idx);
            }
        }

        for (AdItem item : group.emptyTrackingAds) {
            if (item.timePosition != null && item.timePosition.contains(p)) {
                item.applyPrice(vastData);
            }
        }
    }

    public String getRewardMsg() {
        return rewardMsg;
    }

    public JSONObject getRsc() {
        return rsc;
    }

    @Nullable
    public StrategyConfig getActConfig() {
        return actConfig;
    }

    /**
     * Computes the result once and returns it for every later key. Without actConfig the result is
     * -1. Keys 1 to 4 pick hitRatio, pageRatio, maxRatio or sampleRatio and store 1 or 0 from
     * CommonUtils.hitPercentage, and any other key stores 1. Example: a first call with key 5
     * gives 1, and a later call with key 1 still gets 1.
     */
    public synchronized Integer getCachedActResult(@NonNull final String key) {
        if (cachedActResult != null) {
            return cachedActResult;
        }
        if (actConfig != null) {
            cachedActResult = 1;
            switch (key) {
                case "1":
                    cachedActResult = CommonUtils.hitPercentage(actConfig.hitRatio) ? 1 : 0;
                    break;
                case "2":
                    cachedActResult = CommonUtils.hitPercentage(actConfig.pageRatio) ? 1 : 0;
                    break;
                case "3":
                    cachedActResult = CommonUtils.hitPercentage(actConfig.maxRatio) ? 1 : 0;
                    break;
                case "4":
                    cachedActResult = CommonUtils.hitPercentage(actConfig.sampleRatio) ? 1 : 0;
                    break;
            }
        } else {
            cachedActResult = -1;
        }
        return cachedActResult;
    }
}
