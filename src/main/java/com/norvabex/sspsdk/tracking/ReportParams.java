/*
 * Captures device, app and session identifiers at construction and later writes them as key/value
 * pairs into a JSON stringer. writeJson merges session pingback data with a fixed set of fields
 * and folds the keys in ENCRYPTED_KEYS into one "encp" value through encryptFields. It then adds
 * keys that depend on the app type and writes every non-null entry.
 */
package com.norvabex.sspsdk.tracking;

import android.support.annotation.NonNull;

import com.norvabex.sspsdk.QyCustomMade;
import com.norvabex.sspsdk.ad.SdkGlobals;
import com.norvabex.sspsdk.ad.item.AdSession;
import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONStringer;

class ReportParams {
    String cityCode;
    String userId;
    String deviceId;
    String sdkVersion;
    String appVersion;
    String sspVersion;
    String networkType;
    String realNetworkType;
    String entryId;
    String sourceId;
    Map<String, Object> extraParams;
    Map<String, Object> customParams;
    Map<String, Object> overrideParams;
    int errorCode;
    int retryCount;
    int sessionIndex;
    long startTime;
    String modelName;
    String brandName;
    String osBuild;
    String screenSize;
    String ipAddress;
    String imei;
    String macAddress;
    String platform;
    String sessionId;
    String adSlotId;
    private String deviceModel;
    private String deviceBrand;
    private String manufacturer;
    private String oaidValue;

    /**
     * deviceModel holds an MD5 hex of the IMEI, manufacturer holds the MAC address, deviceBrand
     * holds the Android id, and networkType holds the session's sequence as text. With a null
     * session, entryId, sourceId, extraParams and networkType stay null, so writeJson leaves them
     * out.
     */
    ReportParams(AdSession adSession) {
        this.userId = DeviceInfo.getInstance().getSdkUniqueId();
        this.deviceId = DeviceInfo.getInstance().getDeviceId();
        this.deviceModel = CommonUtils.md5Hex(DeviceInfo.getInstance().getImei());
        this.manufacturer = DeviceInfo.getInstance().getMacAddress();
        this.deviceBrand = DeviceInfo.getInstance().getAndroidId();
        this.oaidValue = SdkGlobals.getOaid();
        this.sspVersion = SdkGlobals.getAppId();
        this.sdkVersion = "1.16.001";
        this.appVersion = DeviceInfo.getInstance().getAppVersionName();
        this.realNetworkType = DeviceInfo.getInstance().getNetworkType();

        if (null != adSession) {
            this.entryId = adSession.getServerUrl();
            this.sourceId = adSession.getRequestId();
            this.extraParams = adSession.getPbpData();
            this.networkType = "" + adSession.getSequence();

        }
    }

    private static final String ECT_SYMBOL = "ENCRYPTION_KEY_PLACEHOLDER";
    static final Set<String> ENCRYPTED_KEYS = new HashSet<>(Arrays.asList("a", "n", "m", "w", "ltt", "lgt", "oaid"));
    /**
     * Mutates and returns the given map. Each target key is removed and appended as
     * key:encoded-value; in the set's iteration order, and the trailing semicolon is dropped
     * before the text is passed to encryptXorBase64. An absent key contributes an encoded empty
     * string, while a key mapped to null contributes the text "null". targetKeys must not be
     * empty, because deleteCharAt(-1) would throw.
     */
    private Map<String, Object> encryptFields(Map<String, Object> jsonObject, Set<String> targetKeys, String encryptFieldKey) {
        StringBuffer joinKV = new StringBuffer();
        for(String encryptTargetKey : targetKeys){
            joinKV.append(encryptTargetKey).append(":").append(CommonUtils.urlEncode(jsonObject.containsKey(encryptTargetKey)?String.valueOf(jsonObject.get(encryptTargetKey)):"")).append(";");
            jsonObject.remove(encryptTargetKey);
        }
        joinKV.deleteCharAt(joinKV.length() - 1);
        jsonObject.put(encryptFieldKey, CommonUtils.encryptXorBase64(joinKV.toString(), ECT_SYMBOL, 32));
        return jsonObject;
    }

    void writeJson(@NonNull JSONStringer jsStringer) {
        try {
            // extraParams is copied first, so any fixed key written below replaces a same-named
            // entry from the session data.
            Map<String, Object> mapData = new HashMap<>(32);
            if(null != extraParams) {
                mapData.putAll(extraParams);
            }

            mapData.put("u", userId);
            mapData.put("a", deviceId);
            mapData.put("nw", networkType);
            mapData.put("e", entryId);
            mapData.put("n",  deviceModel);
            mapData.put("w",  deviceBrand);
            mapData.put("m",  manufacturer);
            mapData.put("oaid", oaidValue);
            mapData.put("s", System.currentTimeMillis());
            mapData.put("av", sdkVersion);
            mapData.put("vv", appVersion);
            mapData.put("rnw", realNetworkType);
            mapData.put("skt", "1");
            mapData.put("ltt", SdkGlobals.getLatitude());
            mapData.put("lgt", SdkGlobals.getLongitude());
            mapData.put("pn", AppContext.getAppContext().getPackageName());


            // The fields are encrypted before the app-type keys are added, so "y", "mk", "sspd"
            // and "sspt" stay in plain form.
            mapData = encryptFields(mapData, ENCRYPTED_KEYS, "encp");
            mapData.put("encv", "1");

            if (SdkGlobals.isQcApp()) {
                mapData.put("y", sspVersion);

                String makeKey = "mk";
                QyCustomMade make = SdkGlobals.customMade;
                mapData.put(makeKey, make != null ? make.getChannelId() : null);
            } else {
                mapData.put("sspd", sspVersion);
                mapData.put("sspt", "1");
            }

            //put all key/values into dst
            for(Map.Entry<String, Object> entry : mapData.entrySet()) {
                if(null != entry.getValue()) {
                    jsStringer.key(entry.getKey()).value(entry.getValue());
                }
            }

       } catch (JSONException e) {
            Logger.logError("ssp_sdk", "toJsonObject(): ", e);
        }
    }
}
