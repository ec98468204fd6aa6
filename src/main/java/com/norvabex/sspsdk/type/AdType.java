/*
 * Pairs each ad type with a numeric id and a string code. Ids are distinct, but most types share
 * the code "0", while ROLL, SPLASH and INTERSTITIAL have their own.
 */
package com.norvabex.sspsdk.type;

import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public enum AdType {
    UNKNOW(0, "0"),
    ROLL(1, "1"),
    BANNER(2, "0"),
    SPLASH(3, "101"),
    REWARD(4, "0"),
    INNERNATIVEREWARD(5, "0"),
    INTERSTITIAL(6, "6"),
    FULL_SCREEN(7, "0"),
    GLOBAL_CONFIG(8, "0"),
    INSTALL_INFO(9, "0")
    ;
    /**
     * typeId is unique per constant, but typeCode is not, so the code alone cannot tell which type
     * a "0" means.
     */
    int typeId;
    String typeCode;

    AdType(int typeId, String code) {
        this.typeId = typeId;
        this.typeCode = code;
    }

    /**
     * 获取类型id
     */
    public int getTypeId() {
        return typeId;
    }

    /**
     * 获取类型编码
     */
    public String getTypeCode() {
        return typeCode;
    }
}
