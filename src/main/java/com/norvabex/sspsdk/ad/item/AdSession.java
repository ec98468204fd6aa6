/*
 * Holds the per-request state parsed from an ad server response, which tracking code reads back
 * through AdItem.getGroupItem. parseResponse fills the path config, the parameter maps, the auth
 * tokens, the client IP and one combined extra-parameter string. parseExtras fills three
 * creative-level strings. Path config lookups (getPbpValue, getPbpParams, isQxt, isAwd) match an
 * ad key against the config's keys by prefix. checkAndMarkReported gives a one-time flag backed by
 * an atomic boolean.
 */
package com.norvabex.sspsdk.ad.item;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.type.AdType;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdSession {
    private AdType slotType = AdType.UNKNOW;
    private String requestId;
    private String serverUrl;
    private String sessionId;
    private String clientIp;
    private String extraParams;
    private String slotCode;
    private String fingerprint;
    private String landingMode;
    /**
     * Flipped once by checkAndMarkReported; it is atomic so that concurrent callers agree on which
     * of them set it first.
     */
    private AtomicBoolean reported = new AtomicBoolean(false);
    private Map<String, Object> pbpData;
    /**
     * Starts as an empty map so getInvParams has a map to return before parseResponse runs;
     * parseResponse then replaces it.
     */
    private Map<String, Object> invParams = new HashMap<>(0);
    /**
     * Stays null until a response carries a non-empty token array; getTokenByKey treats null as
     * having no tokens.
     */
    private Map<String, AuthPair> tokenMap;
    private JSONObject pathConfig;
    private boolean preloaded = false;
    private String adInfo;
    private String clickMode;
    /**
     * Holds -1 only until the constructor stores the caller's index, which AdSlotGroup packs into
     * its base item id.
     */
    private int slotIndex = -1;
    private int sequence;

    public AdSession(String serverUrl, String requestId, int slotIndex) {
        this.serverUrl = serverUrl;
        this.requestId = requestId;
        this.slotIndex = slotIndex;
    }

    @NonNull
    private String getPbpValue(String adKey, String key) {
        // Returns "" in each of these cases: the key is empty, no path config was parsed, no
        // config key is a prefix of adKey, the matched entry lacks the field, or parsing throws.
        // Example: with config keys "ab" then "x", the adKey "abc9" matches "ab" and returns that
        // entry's field.
        if (!AppUtils.isNullOrEmpty(adKey) && pathConfig != null) {
            try {
                Iterator<String> keySets = pathConfig.keys();
                JSONObject pbPathInfo = null;
                while (keySets.hasNext()) {
                    // The first match in the JSON object's key order wins. If both "ab" and "abc"
                    // are prefixes of the ad key, the result depends on which of them is iterated
                    // first.
                    String pathKey = String.valueOf(keySets.next());
                    if (adKey.startsWith(pathKey)) {
                        pbPathInfo = pathConfig.optJSONObject(pathKey);
                        break;
                    }
                }
                if (pbPathInfo != null) {
                    return pbPathInfo.optString(key);
                }
            } catch (Exception e) {
                Logger.logError("ssp_sdk", "getPbpValue(): ", e);
            }
        }
        return "";
    }

    public void parseResponse(@NonNull JSONObject responseJson) {
        // Each optString field here is reset to "" when it is absent, so a response without
        // requestId clears the id that the constructor set.
        pathConfig = responseJson.optJSONObject("pc");
        pbpData = CommonUtils.jsonToMap(responseJson.optJSONObject("pbp"));
        requestId = responseJson.optString("requestId");
        sessionId = responseJson.optString("sei");
        invParams = CommonUtils.jsonToMap(responseJson.optJSONObject("inv"));
        JSONArray jsonArray = responseJson.optJSONArray("adnt");
        // The token map is rebuilt only when the array is non-empty; an empty or missing array
        // leaves the previous map in place. Entries with the same key overwrite earlier ones.
        if (jsonArray != null && jsonArray.length() > 0) {
            tokenMap = new ConcurrentHashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                if (object != null) {
                    AuthPair authToken = new AuthPair(object);
                    tokenMap.put(authToken.getKey(), authToken);
                }
            }
        }
        JSONObject cupidExtras = responseJson.optJSONObject("cupidExtras");
        if (cupidExtras != null) {
            clientIp = cupidExtras.optString("clientIp");
            cupidExtras.optLong("serverTime");
        }
        // Keys in smp overwrite same-named keys from sbp because smp is put in second. The merged
        // map is flattened into one string, with ";" between pairs and ":" between key and value.
        Map<String, Object> sbpData = CommonUtils.jsonToMap(responseJson.optJSONObject("sbp"));
        Map<String, Object> smpData = CommonUtils.jsonToMap(responseJson.optJSONObject("smp"));
        sbpData.putAll(smpData);
        String paramStr = CommonUtils.buildQuery(sbpData, ";", ":", true);
        extraParams = paramStr;
    }

    public void parseExtras(JSONObject cupidExt) {
        // Null or empty input leaves the earlier values untouched. Otherwise all three fields are
        // overwritten, with "" for any missing field.
        if (cupidExt == null || cupidExt.length() == 0) {
            return;
        }
        adInfo = cupidExt.optString("ai");
        fingerprint = cupidExt.optString("fp");
        landingMode = cupidExt.optString("lm");
    }

    public String getAdInfo() {
        return adInfo;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getLandingMode() {
        return landingMode;
    }

    /**
     * 获取指定 key 对应的 token
     */
    @Nullable
    public String getTokenByKey(String domain) {
        // Returns null both when no tokens were parsed and when the key has no entry. A present
        // entry can still hold "", since AuthPair reads its fields with optString.
        if (tokenMap == null) {
            return null;
        }
        AuthPair token = tokenMap.get(domain);
        if (token == null) {
            return null;
        }
        return token.getToken();
    }

    public void setPreloaded(boolean preloaded) {
        this.preloaded = preloaded;
    }

    public boolean isPreloaded() {
        return preloaded;
    }

    /**
     * Uses the same prefix rule as getPbpValue. Without an adKey or pathConfig it returns a new
     * empty map.
     */
    @NonNull
    public Map<String, Object> getPbpParams(String adKey) {
        // Unlike getPbpValue, this method does not catch exceptions. When no config key is a
        // prefix of adKey, pbPathInfo stays null and null is what gets passed to jsonToMap.
        if (!AppUtils.isNullOrEmpty(adKey) && pathConfig != null) {
            Iterator<String> keySets = pathConfig.keys();
            JSONObject pbPathInfo = null;
            while (keySets.hasNext()) {
                String pathKey = String.valueOf(keySets.next());
                if (adKey.startsWith(pathKey)) {
                    pbPathInfo = pathConfig.optJSONObject(pathKey);
                    break;
                }
            }
            return CommonUtils.jsonToMap(pbPathInfo);
        }
        return new HashMap<>(0);
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getSequence() {
        return sequence;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Map<String, Object> getPbpData() {
        return pbpData;
    }

    @NonNull
    public Map<String, Object> getInvParams() {
        return invParams;
    }

    public String getClientIp() {
        return clientIp;
    }

    public AdType getSlotType() {
        return slotType;
    }

    public void setSlotType(AdType slotType) {
        this.slotType = slotType;
    }

    @NonNull
    public String getSlotCode() {
        return slotCode;
    }

    public void setSlotCode(@NonNull String slotCode) {
        this.slotCode = slotCode;
    }

    public boolean checkAndMarkReported() {
        // Returns the previous value. The first call across all threads gets false and sets the
        // flag; every later call gets true, so of two racing callers exactly one sees false.
        return reported.getAndSet(true);
    }

    public boolean isQxt(String adKey) {
        // Compares the "p" field of the path-config entry matched by prefix. An unmatched key
        // yields "" and so returns false.
        return "qxt".equals(getPbpValue(adKey, "p"));
    }

    public boolean isAwd(String adKey) {
        return "awd".equals(getPbpValue(adKey, "fesdk"));
    }

    public String getExtraParams() {
        // Maps both null (before parseResponse) and empty to "", so callers can concatenate the
        // result without a null check.
        if (TextUtils.isEmpty(extraParams)) {
            return "";
        }
        return extraParams;
    }

    public void setClickMode(String clickMode) {
        this.clickMode = clickMode;
    }

    public String getClickMode() {
        return clickMode;
    }
}
