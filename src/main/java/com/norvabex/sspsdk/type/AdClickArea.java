/*
 * Lists the ad regions that can be clicked or reported. Each region carries an area name for
 * reporting, an int of bit flags and a clickable flag. The three hasFlag methods each test a
 * single bit of that int.
 */
package com.norvabex.sspsdk.type;

import android.support.annotation.RestrictTo;

/**
 * 广告可点击区域的枚举。
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public enum AdClickArea {
    /**
     * 素材点击
     */
    CLICK_AREA_PLAYER("player", 0x3, false),
    /**
     * 行为按钮
     */
    BUTTON("button", 0x3, true),
    /**
     * 切换全屏
     */
    SWITCH_FULL_SCREEN("switch_full", 0x0, true),
    /**
     * 图片区域
     */
    GRAPHIC("graphic", 0x3, false),

    /**
     * 角标行为按钮
     */
    LAYER_BUTTON("layer_button",0x3, true),
    /**
     * 角标图形
     */
    LAYER_GRAPHIC("layer_graphic", 0x3, false),
    /**
     * 负反馈按钮
     */
    NEGATIVE("negative", 0x8, true),
    /**
     * 关闭按钮
     */
    CLOSE("close", 0x8, true),
    /**
     * 区域外部关闭按钮
     */
    EXT_AREA_CLOSE("area_close", 0x0, true),
    /**
     * 半屏webview
     */
    HALF_WEBVIEW("half_webview", 0x3, true),
    /**
     * 摇一摇区域
     */
    SHAKE("shark", 0x3, true),
    /**
     * Shares SHAKE's flags and clickability but reports under its own area name; TWIST_TEMPLATE
     * does the same for TWIST.
     */
    SHAKE_TEMPLATE("shark_t", 0x3, true),
    /**
     * 扭一扭区域
     */
    TWIST("twist", 0x3, true),
    TWIST_TEMPLATE("twist_t", 0x3, true),
    /**
     * 点睛推广按钮
     */
    DIRECT_ACTION_BTN("direct_action", 0x3, true),

    /**
     * 轻H5下载二次弹窗-动作按钮-Flag 0
     */
    DOWN_CONFIRM_ACTION_BTN("confirm_action", 0x0, true),
    /**
     * 轻H5下载二次弹窗-活动详情-Flag 0
     */
    DOWN_CONFIRM_DETAIL_BTN("confirm_detail", 0x0, true),

    /**
     * 背景
     */
    BACKGROUND("background", 0x3, false),


    /**
     * 自动act
     */
    AUTO_ACT("act", 0x3, false),

    /**
     * act关闭按钮
     */
    CLOSE_ACT("zoom", 0x3, false),

    /**
     * 奖励插屏广告
     */
    REWARD_GIFT("reward_gift",0x5,false),

    ;

    private final String areaName;
    private final boolean clickable;
    private final int flags;

    /**
     * Arguments come as name, flags, clickable, which is not the order the fields are declared in.
     */
    AdClickArea(String _name, int _flags, boolean clickable) {
        this.areaName = _name;
        this.flags = _flags;
        this.clickable = clickable;
    }

    /**
     * 获取区域名
     *
     * @return 区域名
     */
    public String getAreaName() {
        return areaName;
    }

    /**
     * 是否区域可点击
     *
     * @return 可点击为true
     */
    public boolean isClickable() {
        return clickable;
    }

    /**
     * 获取标志位
     *
     * @return 标志位
     */
    public int getFlags() {
        return flags;
    }

    /**
     * 是否设置了标志位 0x1
     */
    public boolean hasFlag1() {
        // Example: CLICK_AREA_PLAYER's 0x3 sets bits 0x1 and 0x2, so hasFlag1 and hasFlag2 return
        // true and hasFlag4 false; REWARD_GIFT's 0x5 makes hasFlag1 and hasFlag4 true.
        return (flags & 0x1) != 0;
    }

    /**
     * 是否设置了标志位 0x2
     */
    public boolean hasFlag2() {
        return (flags & 0x2) != 0;
    }

    /**
     * 是否设置了标志位 0x4
     */
    public boolean hasFlag4() {
        // NEGATIVE and CLOSE use 0x8, a bit none of these three methods tests, so all three return
        // false for them; only getFlags shows that bit.
        return (flags & 0x4) != 0;
    }
}
