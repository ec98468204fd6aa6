/*
 * Holds one code-slot entry parsed from a JSON object, with defaults for absent keys: plt 3,
 * adnAdType 2, adnType 4 and adnAdDropNewUser "0". AdnConfig reads these package-private fields
 * directly.
 */
package com.norvabex.sspsdk.adn.config;

import org.json.JSONObject;

public class AdnCode {
    // 适用的广告位类型（按位与广告位类型匹配）
    int platform = 3;
    // 广告位adnAdTyep
    int adnAdType;
    // 广告位adnType
    int adnType;
    // 广告位codeId
    String codeId;
    // 当前的adn平台是否在新用户下有效
    String adnAdDropNewUser;

    /**
     * A missing codeId becomes an empty string. A null jsonObject throws here.
     */
    public AdnCode(JSONObject jsonObject) {
        this.platform = jsonObject.optInt("plt", 3);
        this.adnAdType = jsonObject.optInt("adnAdType", 2);
        this.adnType = jsonObject.optInt("adnType", 4);
        this.codeId = jsonObject.optString("codeId");
        this.adnAdDropNewUser = jsonObject.optString("adnAdDropNewUser", "0");
    }

    @Override
    public String toString() {
        return "AdnCode{" +
                "plt=" + platform +
                ", adnAdType=" + adnAdType +
                ", adnType=" + adnType +
                ", codeId='" + codeId + '\'' +
                ", adnAdDropNewUser='" + adnAdDropNewUser + '\'' +
                '}';
    }
}
