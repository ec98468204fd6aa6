/*
 * Reads an ad's UI configuration JSON once, in the constructor, and exposes the values through
 * getters. When the ad has no UI config, every value keeps its field default: back navigation is
 * allowed, and the style and animation values are 0.
 */
package com.norvabex.sspsdk.overlay;

import com.norvabex.sspsdk.ad.item.AdItem;

import org.json.JSONObject;

public class AdStyleConfig {
    private JSONObject fullScreenAnimation;
    private boolean canBack = true;
    private int overallStyle = 0;
    private int btnAnimation = 0;
    private int endBtnAnimation = 0;

    public AdStyleConfig(AdItem adInfo) {
        JSONObject config = adInfo.getUiConfig();
        if (config == null) {
            return;
        }

        canBack = config.optBoolean("canBack", true);
        overallStyle = config.optInt("overallStyle", 0);
        btnAnimation = config.optInt("btnAnimation", 0);
        endBtnAnimation = config.optInt("endBtnAnimation", 0);
        fullScreenAnimation = config.optJSONObject("fullScreenAnimation");
    }

    public int getOverallStyle() {
        return overallStyle;
    }

    public int getBtnAnimation() {
        return btnAnimation;
    }

    public int getEndBtnAnimation() {
        return endBtnAnimation;
    }

    /**
     * The position id is turned into a string key, so positionId 3 reads key "3". A missing key,
     * or no animation object, gives 0.
     */
    public int getFullScreenAnimation(int positionId) {
        if (fullScreenAnimation != null) {
            return fullScreenAnimation.optInt(positionId + "");
        }

        return 0;
    }

    public boolean canBack() {
        return canBack;
    }
}
