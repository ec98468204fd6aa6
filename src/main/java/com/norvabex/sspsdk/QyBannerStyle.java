/*
 * Enumerates banner layout styles, each carrying a string code plus image and video aspect
 * strings. Slots default to QYBANNER_FULL, and callers read the three strings through the getters.
 */
package com.norvabex.sspsdk;

import android.support.annotation.Keep;

@Keep
public enum  QyBannerStyle {

    QYBANNER_FULL("1", "H,2:1", "H,16:9"), // 详情页无任何修饰效果，占据banner全屏
    QYBANNER_TITLEIN("2", "H,2:1", "H,16:9"), // 详情页适用于有内容区的banner，图片/视频被修剪，竖直居中，横向充满，主标题和描述展示在下方。
    QYBANNER_TITLEBELOW("3", "H,2:1", "H,16:9"), // 详情页适用于有内容区的banner，图片占满上方区域，图片/视频被裁剪，竖直居中，横向充满；主标题和描述展示在下方。
    QYBANNER_TITLEABOVE("4", "H,2:1", "H,16:9"), // 详情页适用于有内容区的banner，图片占满下方区域，图片/视频被裁剪，竖直居中，横向充满；主标题和描述展示在上方。
    QYBANNER_STRIP("5", "H,16:3", "H,16:9"), // 详情页适用于无内容区的banner，图片比例为16：3，图片/视频被修剪，竖直居中，横向充满
    QYBANNER_TITLEBUTTON("6", "H,2:1", "H,16:9"), // 主标题，按钮
    /**
     * Shares code "1" and both aspect strings with QYBANNER_FULL, so getValue() alone cannot tell
     * the two apart; compare the constants themselves when that matters.
     */
    @Deprecated QYBANNER_FULL_DETAIL_PAGE("1", "H,2:1", "H,16:9");

    private final String value;
    private final String imageRadio;
    private final String videoRadio;

    QyBannerStyle(String value, String imageRadio, String videoRadio) {
        this.value = value;
        this.imageRadio = imageRadio;
        this.videoRadio = videoRadio;
    }

    public String getValue() {
        return value;
    }

    public String getImageRadio() {
        return imageRadio;
    }

    public String getVideoRadio() {
        return videoRadio;
    }
}
