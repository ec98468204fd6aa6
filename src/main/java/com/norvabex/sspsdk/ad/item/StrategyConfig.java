/*
 * Parses a JSON array of strategy entries into public tuning fields grouped by act value. Each
 * element's "value" field is itself a JSON string that is parsed a second time. Its act selects
 * which group of fields is set, and its ratio (100 if absent) goes into that group's ratio field.
 * Fields an entry does not name keep their defaults, and a later entry with the same act
 * overwrites an earlier one. Construction fails unless at least one entry has act "1" to "4".
 */
package com.norvabex.sspsdk.ad.item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrategyConfig {

    /**
     * act 为 "2" 时的配置
     */
    public int pageLimit = -1;
    public int pageRatio = 100;

    /**
     * act 为 "1" 时的配置，h 超出 0~100 时取 100
     */
    public int hitRate = 100;
    public int hitRatio = 100;


    /**
     * act 为 "3" 时的配置
     */
    public boolean adaptive = false;
    public int maxAds = 45;
    public int maxRatio = 100;

    /**
     * act 为 "4" 时的配置
     */
    public boolean enabled = false;
    public int timeoutMs = DEFAULT_DURATION_MS;
    public float scaleFactor = 10.0f;
    public int minCount = 2;
    public int sampleRatio = 100;

    private static final int DEFAULT_DURATION_MS = 2000;

    StrategyConfig(String value) throws Exception {
        // A malformed outer string throws here and reaches the caller, whereas JSON errors in
        // inner entries are swallowed below.
        JSONArray configValue = new JSONArray(value);
        boolean valid = false;
        for (int i = 0; i < configValue.length(); i++) {
            try {
                String eachStrategy = configValue.optJSONObject(i).optString("value");
                JSONObject jsonObject = new JSONObject(eachStrategy);
                String act = jsonObject.optString("act");
                int ratio = jsonObject.optInt("ratio", 100);
                int curValue = -1;
                // Any act other than "1" to "4" maps to -1, and that entry changes nothing.
                switch (act) {
                    case "2":
                        curValue = 2;
                        break;
                    case "1":
                        curValue = 1;
                        break;
                    case "3":
                        curValue = 3;
                        break;
                    case "4":
                        curValue = 4;
                        break;
                    default:
                        break;
                }
                switch (curValue) {
                    case 1:
                        valid = true;
                        int currentHitRate = jsonObject.optInt("h", hitRate);
                        hitRate = currentHitRate;
                        // Example: h of 150 or -5 gives 100, h of 40 keeps 40, and a missing h
                        // keeps the previous value.
                        if (currentHitRate < 0 || currentHitRate > 100) {
                            hitRate = 100;
                        }
                        hitRatio = ratio;
                        break;
                    case 2:
                        valid = true;
                        this.pageLimit = jsonObject.optInt("p", this.pageLimit);
                        pageRatio = ratio;
                        break;
                    case 3:
                        valid = true;
                        this.adaptive = true;
                        maxAds = jsonObject.optInt("a", maxAds);
                        maxRatio = ratio;
                        break;
                    case 4:
                        valid = true;
                        this.enabled = true;
                        sampleRatio = ratio;
                        this.timeoutMs = jsonObject.optInt("d", this.timeoutMs);
                        this.minCount = jsonObject.optInt("c", this.minCount);
                        this.scaleFactor = (float) jsonObject.optDouble("ma", this.scaleFactor);
                        break;
                    case -1:
                    default:
                        break;
                }
            } catch (JSONException ex) {
            }


        }
        // valid is set only by a recognized act, so an array holding only unknown or malformed
        // entries ends in the RuntimeException below.
        if (valid) {
            return;
        }
        throw new RuntimeException("config value is nil");
    }
}
