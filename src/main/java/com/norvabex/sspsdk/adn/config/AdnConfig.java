/*
 * Keeps a list of AdnCode entries for each ad slot ID, taken from a server-sent JSON config, and
 * turns them into a token payload for ad requests. The single instance restores the last config
 * from preferences when it is created. updateConfig parses new text, swaps it into adnCodes and
 * stores it as "hash||urlEncodedJson" under "ladnc". buildTokenPayload works only after a
 * successful parse has set configLoaded: it filters each slot's codes with selectCodes, fetches
 * one token per code in buildTokenMap and groups the tokens by adnType. The writes to adnCodes and
 * the reads in selectCodes and getAdnAdType share lock.
 */
package com.norvabex.sspsdk.adn.config;

import android.text.TextUtils;
import android.util.Pair;

import com.norvabex.sspsdk.storage.AppPrefs;
import com.norvabex.sspsdk.type.AdSlotInfo;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;
import com.norvabex.unionsdk.QiClientFactory;
import com.norvabex.unionsdk.QiSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdnConfig {
    // 是否已加载adn配置
    private final AtomicBoolean configLoaded = new AtomicBoolean(false);
    // 广告位ID到adn代码位配置的映射
    private final Map<String, List<AdnCode>> adnCodes = new ConcurrentHashMap<>();

    /**
     * MD5 hex of the last accepted config text. updateConfig skips parsing when new text hashes to
     * the same value. It is null until a config is loaded, and null again after the config is
     * cleared.
     */
    private String configHash;
    /**
     * Monitor for adnCodes: the clear-and-putAll in parseConfig runs under it, so selectCodes and
     * getAdnAdType never see the map half replaced.
     */
    private final byte[] lock = new byte[0];

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile AdnConfig instance;

    private AdnConfig() {
        loadLocalConfig();
    }

    /**
     * Expects the stored value "hash||urlEncodedJson". A value shorter than three characters, or
     * one without the separator, leaves the config unloaded. The hash is taken only after the JSON
     * parses, and parse errors are logged rather than thrown.
     */
    private void loadLocalConfig() {
        String config = AppPrefs.getInstance(AppContext.getAppContext()).getDevString("ladnc");
        if (config == null || config.length() < 3) {
            return;
        }

        int keyIndex = config.indexOf("||");
        if (keyIndex < 0) {
            return;
        }

        try {
            String encodeVal = config.substring(keyIndex + 2);
            String decodeVal = CommonUtils.urlDecode(encodeVal);
            JSONObject jsonObject = new JSONObject(decodeVal);
            configHash = config.substring(0, keyIndex);
            parseConfig(jsonObject);
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "UnionConfig(): ", e);
        }
    }

    public static AdnConfig getInstance() {
        if (instance == null) {
            synchronized (AdnConfig.class) {
                if (instance == null) {
                    instance = new AdnConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the new map separately and only then swaps it in, so a failure midway leaves the
     * previous codes and the loaded flag as they were. Keys whose value is not an array, or is an
     * empty array, are skipped. An array element that is not an object makes the AdnCode
     * constructor throw, which abandons the whole parse.
     */
    private void parseConfig(JSONObject root) {
        try {
            ConcurrentHashMap<String, List<AdnCode>> result = new ConcurrentHashMap<>();
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String slotId = String.valueOf(keys.next());
                JSONArray jsonUnionCodeArray = root.optJSONArray(slotId);
                if (jsonUnionCodeArray != null) {
                    int len = jsonUnionCodeArray.length();
                    if (len == 0) {
                        continue;
                    }
                    List<AdnCode> list = new ArrayList<>(len);
                    for (int i = 0; i < len; i++) {
                        AdnCode code = new AdnCode(jsonUnionCodeArray.optJSONObject(i));
                        list.add(code);
                    }
                    result.put(slotId, list);
                }
            }
            synchronized (lock) {
                adnCodes.clear();
                adnCodes.putAll(result);
            }
            configLoaded.set(true);
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "parseConfig(): ", e);
        }
    }

    /**
     * Maps item.type 1 to 2, 2 to 3 and anything else to 1, then keeps the codes whose platform
     * mask shares a bit with that value. Example: type 0 gives 1, so a code with plt 2 (1 & 2 = 0)
     * is dropped and one with plt 3 is kept. When extras hold a non-empty value under the code's
     * adnType as text, that value must equal adnAdDropNewUser: extras {"4":"1"} drops an adnType 4
     * code whose flag is "0". Returns an empty list, never null.
     */
    private List<AdnCode> selectCodes(AdSlotInfo item) {
        int slotTypeInt = 1;
        if (item.type == 1) {
            slotTypeInt = 2;
        } else if (item.type == 2) {
            slotTypeInt = 3;
        }
        List<AdnCode> contents = new ArrayList<>();
        synchronized (lock) {
            List<AdnCode> codes = adnCodes.get(item.adSlotId);
            if (codes == null || codes.isEmpty()) {
                return contents;
            }
            for (int i = 0; i < codes.size(); i++) {
                AdnCode code = codes.get(i);
                int slotInt = slotTypeInt & code.platform;
                // 代码位不适用于当前广告位类型时跳过
                if (slotInt == 0) {
                    continue;
                }
                if (item.extras == null) {
                    contents.add(code);
                    continue;
                }
                String dropNewUser = item.extras.get(code.adnType + "");
                if (!TextUtils.isEmpty(dropNewUser) && !TextUtils.equals(dropNewUser, code.adnAdDropNewUser)) {
                    continue;
                }
                contents.add(code);
            }
        }
        return contents;
    }

    /**
     * Returns null only for an empty input. Codes whose token comes back empty are skipped, so the
     * returned map can still be empty. Codes of one adnType are joined in list order: codes a and
     * b of type 4 give key 4 with "a:<encodedToken>;b:<encodedToken>".
     */
    private Map<Integer, StringBuilder> buildTokenMap(List<AdnCode> codes) {
        if (codes.size() <= 0) {
            return null;
        }
        HashMap<Integer, StringBuilder> result = new HashMap<>();
        for (int i = 0; i < codes.size(); i++) {
            AdnCode code = codes.get(i);

            // Each token request asks for a single ad of the code's own ad type.
            QiSlot qiSlot = new QiSlot.Builder().adType(code.adnAdType).codeId(code.codeId)
                    .count(1).build();
            String token = QiClientFactory.getToken(AppContext.getAppContext(), code.adnType, qiSlot);
            if (TextUtils.isEmpty(token)) {
                Logger.logStackTrace("getToken(): token is null.");
                continue;
            }

            StringBuilder sb = result.get(code.adnType);
            if (sb == null) {
                sb = new StringBuilder();
            } else {
                // 同一adnType的多个代码位以;分隔
                sb.append(";");
            }
            sb.append(code.codeId).append(":").append(CommonUtils.urlEncode(token));
            result.put(code.adnType, sb);
        }
        return result;
    }

    /**
     * Empty text turns the feature off. The flag, hash and stored copy are reset only if a config
     * was loaded, and buildTokenPayload then answers not_open. Text identical to the current
     * config is recognised by its MD5 and not parsed again. Text that is not valid JSON is logged
     * and leaves the current state unchanged.
     */
    public void updateConfig(String adnConfig) {
        // 1.配置为空时关闭，清除本地保存的配置
        if (TextUtils.isEmpty(adnConfig)) {
            Logger.logStackTrace("adn updateConfig(): close.");
            if (configLoaded.compareAndSet(true, false)) {
                configHash = null;
                AppPrefs.getInstance(AppContext.getAppContext()).putDevString("ladnc", "");
            }
            return;
        }
        // 2.服务端下发adn配置没有修改时，不重复解析 adn_config字段 返回
        String config = adnConfig;
        String adnKey = CommonUtils.md5Hex(config);
        if (TextUtils.equals(adnKey, configHash)) {
            return;
        }
        // 3.服务端下发adn配置修改时，重新解析 adn_config字段，并且保存在本地 再赋值给configHash
        try {
            JSONObject root = new JSONObject(adnConfig);
            // parseConfig catches its own exceptions. Once the text parses as JSON, the hash and
            // the stored value are always updated.
            configHash = adnKey;
            parseConfig(root);
            // Stored in the format that loadLocalConfig reads back on the next start.
            String value = configHash + "||" + CommonUtils.urlEncode(adnConfig);
            AppPrefs.getInstance(AppContext.getAppContext()).putDevString("ladnc", value);
        } catch (JSONException e) {
            Logger.logError("ssp_sdk", "updateConfig json error", e);
        }
    }

    /**
     * Returns the adnAdType of the first code under adSlotId whose codeId matches, or defaultType
     * when the slot or code is unknown. It reads adnCodes without checking configLoaded.
     */
    public int getAdnAdType(String adSlotId, String codeId, int defaultType) {
        synchronized (lock) {
            List<AdnCode> codeList = adnCodes.get(adSlotId);
            if (codeList == null) {
                return defaultType;
            }
            for (int i = 0; i < codeList.size(); i++) {
                AdnCode info = codeList.get(i);
                if (TextUtils.equals(info.codeId, codeId)) {
                    return info.adnAdType;
                }
            }
            return defaultType;
        }
    }

    /**
     * 遍历每一个广告位（AdSlotInfo），从adnCodes 中获取对应的联盟代码位信息{@link AdnConfig#selectCodes(AdSlotInfo)}，
     * 获取各联盟的token，以广告位ID为key写入结果
     * key(adnType):codeId:token;codeId:token
     */
    public Pair<String, JSONObject> buildTokenPayload(List<AdSlotInfo> slots) {
        // The first element is a status: not_open, token_is_nil, has_token or token_error. Only
        // has_token carries a JSON object, shaped {slotId: {adnType: "codeId:token;..."}} plus an
        // optional "ylh" entry.
        if (!configLoaded.get() || slots.isEmpty()) {
            return new Pair<>("not_open", null);
        }
        boolean gdtStatus = false;
        boolean tokenIsNil = true;
        try {
            JSONObject adnTokens = new JSONObject();
            for (AdSlotInfo item : slots) {
                // 遍历广告位 根据内容请求获取adnCode 集合
                List<AdnCode> regionCodes = selectCodes(item);
                // 存在adnType为8的代码位时才获取优量汇的GDT Buyer ID
                if (!gdtStatus) {
                    for (AdnCode code : regionCodes) {
                        if (code.adnType == 8) {// GDT
                            gdtStatus = true;
                            break;
                        }
                    }
                }

                // buildTokenMap 遍历adnCode 集合 请求联盟 api获取 returnToken 并且写入HashMap 中
                // key 为当前adn的标志id 、value为当前广告位的token 以（；）分割
                Map<Integer, StringBuilder> map = buildTokenMap(regionCodes);
                // Null means the slot had no matching codes, and an empty map means every token
                // request failed. In both cases the slot is left out and tokenIsNil is not
                // cleared.
                if (map == null) {
                    continue;
                }
                if (!map.isEmpty()) {
                    tokenIsNil = false;
                    JSONObject adnTokenPerSlot = new JSONObject();
                    for (Integer k : map.keySet()) {
                        adnTokenPerSlot.putOpt(k + "", map.get(k));
                    }
                    adnTokens.put(item.adSlotId, adnTokenPerSlot);
                }
            }

            // The buyer ID is added whenever an adnType 8 code was selected, even if that code's
            // token failed. On its own it does not count as a token.
            if (gdtStatus) {
                String ylopenid = QiClientFactory.getGDTBuyerId();
                adnTokens.put("ylh", ylopenid);
            }
            if (tokenIsNil) {
                return new Pair<>("token_is_nil", null);
            } else {
                return new Pair<>("has_token", adnTokens);
            }
        } catch (Throwable e) {
            return new Pair<>("token_error", null);
        }
    }

}
