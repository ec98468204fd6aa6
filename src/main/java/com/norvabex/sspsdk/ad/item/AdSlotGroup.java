/*
 * Parses one slot entry of an ad response into two lists of AdItem objects plus summary counters.
 * The constructor derives a base id from the session's slot index. parseSlots then hands the whole
 * response to AdSession.parseResponse and chooses which slot to parse. parseSlot builds
 * empty-tracking items from time slices and regular items from the ads array, giving each item
 * this group and ids built from the base id and a counter shared by both lists. Accepted ads are
 * sorted, and getters expose counts, durations and the last order value.
 */
package com.norvabex.sspsdk.ad.item;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import com.norvabex.sspsdk.type.AdType;
import com.norvabex.sspsdk.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdSlotGroup {
    AdSession session = null;
    List<AdItem> ads = null;
    /**
     * Items built from the emptyTracking time slices; null when the slot had no such block.
     */
    List<AdItem> emptyTrackingAds = null;
    private int baseId = 0;
    private int type;
    private int directAdCount = 0;
    private int lastEndTime = 0;
    private int totalDuration = 0;
    private int rollDuration = 0;
    /**
     * Shared by both item lists and pre-incremented, so the first item gets 1 and no two items in
     * a group get the same counter value.
     */
    private int slotCounter = 0;
    private String adZoneId = null;
    /**
     * Keys are ad error reasons; values are how many ads failed with that reason.
     */
    private final Map<String, Integer> adZoneCounts = new HashMap<>();
    /**
     * Distinct time-position strings gathered from every item, so a repeated position counts once
     * in getTrackingKeyCount.
     */
    private final Set<String> trackingKeys = new HashSet<>();
    private int duration = 0;
    private int adTotal = 0;
    private int blankLength = 0;
    private int adCount = 0;
    private int emptyStrategy;

    public AdSlotGroup(@NonNull AdSession session, @NonNull JSONObject adSlots) {
        this.session = session;
        // Packs the slot index with 0 into the base id; each item id is later built from this base
        // and slotCounter.
        this.baseId = CommonUtils.packIntPair(session.getSlotIndex(), 0);
        parseSlots(adSlots);
    }

    private void parseSlots(@NonNull JSONObject jsonObject) {
        JSONArray adSlotArray = jsonObject.optJSONArray("adSlots");
        // With no adSlots array the session is not updated and both item lists stay null.
        if (adSlotArray == null || adSlotArray.length() <= 0) {
            return;
        }
        session.parseResponse(jsonObject);
        int[] trackingTimeOuts = CommonUtils.jsonArrayToIntArray(jsonObject.optJSONArray("trackingTimeouts"));
        // For a splash slot that is not preloaded, only a slot whose window contains the current
        // time in seconds is used, with strict bounds. Example: start 100 and end 200 pick the
        // slot at now 150 but not at now 200. If no slot qualifies, nothing is parsed. Every other
        // case takes the first slot.
        if (AdType.SPLASH.equals(session.getSlotType()) && !session.isPreloaded()) {
            long currentTime = System.currentTimeMillis() / 1000L;
            int size = adSlotArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject slot = adSlotArray.optJSONObject(i);
                long startTime = slot.optLong("orderItemStartTime");
                long endTime = slot.optLong("orderItemEndTime");
                if (0 != startTime && 0 != endTime && startTime < endTime
                        && startTime < currentTime && currentTime < endTime) {
                    parseSlot(slot, trackingTimeOuts);
                    break;
                }
            }
        } else {
            parseSlot(adSlotArray.optJSONObject(0), trackingTimeOuts);
        }
    }

    private void parseSlot(JSONObject jsonObject, int[] trackingTimeOuts) {
        if (jsonObject == null || jsonObject.length() <= 0) {
            return;
        }
        adZoneId = jsonObject.optString("adZoneId");
        type = jsonObject.optInt("type", 0);
        duration = jsonObject.optInt("duration", 0);
        JSONObject emptyTracking = jsonObject.optJSONObject("emptyTracking");
        if (emptyTracking != null) {
            JSONArray timeSlices = emptyTracking.optJSONArray("timeSlices");
            if (timeSlices != null && timeSlices.length() >= 0) {
                emptyTrackingAds = new ArrayList<>();
                Map<String, Object> adParamMap = CommonUtils.jsonToMap(emptyTracking.optJSONObject("params"));
                JSONArray entrTrackingOutsJson = emptyTracking.optJSONArray("trackingTimeouts");
                // Per-block timeouts replace the response-level ones only when that array is
                // non-empty.
                int[] emptyTrackingTimeOuts = trackingTimeOuts;
                if (entrTrackingOutsJson != null && entrTrackingOutsJson.length() > 0) {
                    emptyTrackingTimeOuts = CommonUtils.jsonArrayToIntArray(entrTrackingOutsJson);
                }
                int slotCount = timeSlices.length();
                for (int i = 0; i < slotCount; i++) {
                    JSONObject slot = timeSlices.optJSONObject(i);
                    if (slot != null) {
                        // Empty-tracking ids OR the counter into the base id, whereas ad ids are
                        // built through mergeFlags.
                        AdItem adItem = new AdItem(baseId | ++slotCounter, this, true, emptyTrackingTimeOuts);
                        adItem.parseCupidInfo(slot, adParamMap);
                        String[] timePositions = adItem.getTimePosition().split(",");
                        trackingKeys.addAll(Arrays.asList(timePositions));
                        emptyTrackingAds.add(adItem);
                    }
                }
            }
        }
        JSONArray adArray = jsonObject.optJSONArray("ads");
        if (adArray != null && adArray.length() >= 0) {
            ads = new ArrayList<>();
            // This local is the raw array length; the field with the same name counts only the ads
            // accepted below.
            int directAdCount = adArray.length();
            for (int i = 0; i < directAdCount; i++) {
                JSONObject ad = adArray.optJSONObject(i);
                if (ad != null) {
                    adCount++;
                    AdItem adItem = new AdItem(CommonUtils.mergeFlags(baseId, ++slotCounter), this, false, trackingTimeOuts);
                    adItem.parseAdInfo(ad);
                    String[] timePositions = adItem.getTimePosition().split(",");
                    trackingKeys.addAll(Arrays.asList(timePositions));
                    // The weight is half the time-position string length plus one; for example
                    // "1,3,5" has length 5 and gives 5/2+1 = 3. adTotal sums the weight of every
                    // ad, while blankLength sums only the accepted ones.
                    int adWeight = adItem.getTimePosition().length() / 2 + 1;
                    adTotal += adWeight;
                    // An ad with deliver type 6 adds its guide show duration, integer-divided by
                    // 1000, to the slot duration.
                    if (6 == adItem.getDeliverType()) {
                        this.duration += adItem.getGuideShowDuration() / 1000;
                    }
                    // An ad with an error reason is counted under that reason and kept out of the
                    // ads list and out of every accepted-ad total.
                    if (!TextUtils.isEmpty(adItem.getErrorReason())) {
                        String errorReason = adItem.getErrorReason();
                        Integer count = adZoneCounts.get(errorReason);
                        if (count == null) {
                            adZoneCounts.put(errorReason, 1);
                        } else {
                            count++;
                            adZoneCounts.put(errorReason, count);
                        }
                    } else {
                        blankLength += adWeight;
                        ads.add(adItem);
                        this.directAdCount++;
                        totalDuration += adItem.getTotalDuration();
                        adItem.getTrackingKey();
                    }
                }
            }
            // Sorting must happen before lastEndTime is read, since the last element after sorting
            // supplies the value that isLastPosition compares against.
            Collections.sort(ads, new AdItemComparator(this));
            if (this.directAdCount > 0) {
                lastEndTime = ads.get(this.directAdCount - 1).getOrder();
            }
            // For roll slots, the durations of the sorted ads are summed up to the first ad with
            // deliver type 6; that ad adds its skip time instead and ends the sum.
            if (AdType.ROLL.equals(session.getSlotType())) {
                for (AdItem ad : ads) {
                    if (6 == ad.getDeliverType()) {
                        rollDuration += ad.getSkipTime();
                        break;
                    }
                    rollDuration += ad.getDuration();
                }
            }
        }
        // Set to -1 when the slot does not specify it.
        emptyStrategy = jsonObject.optInt("emptyStrategy", -1);
    }

    public int getType() {
        return type;
    }

    public int getDirectAdCount() {
        return directAdCount;
    }

    @Nullable
    public List<AdItem> getAds() {
        return ads;
    }

    @Nullable
    public List<AdItem> getEmptyTrackingAds() {
        return emptyTrackingAds;
    }

    @Nullable
    public AdSession getSession() {
        return session;
    }

    public int getTotalDuration() {
        return totalDuration;
    }

    /**
     * True only for the order value of the last accepted ad after sorting; with no accepted ads it
     * matches order 0.
     */
    public boolean isLastPosition(int adOrder) {
        return adOrder == lastEndTime;
    }

    public String getAdZoneId() {
        return adZoneId;
    }

    public int getAdTotal() {
        return adTotal;
    }

    public int getDuration() {
        return duration;
    }

    public int getTrackingKeyCount() {
        return trackingKeys.size();
    }

    public String getAdZoneCounts() {
        // Formats the reason counts as pairs joined by ";", with ":" between reason and count.
        return CommonUtils.buildQuery(adZoneCounts, ";", ":", true);
    }

    public int getAdCount() {
        return adCount;
    }

    public int getBlankLength() {
        return blankLength;
    }

    public int getEmptyStrategy() {
        return emptyStrategy;
    }
}
