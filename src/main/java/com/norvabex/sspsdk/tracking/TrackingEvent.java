/*
 * Lists the ad events that can be tracked, each carrying a numeric value, a short code and a name.
 * sendTrackingJson looks up the name as a key in the tracking JSON, and TrackingCallback writes
 * the code after tt: in reward pingbacks.
 */
package com.norvabex.sspsdk.tracking;

/**
 * 上报广告事件枚举
 */
public enum TrackingEvent {
    /**
     * 展现
     */
    TRACKING_IMPRESSION(1, "0", "impression"),

    /**
     * 点击
     */
    TRACKING_CLICK(2, "1", "click"),

    TRACKING_TRUEVIEW(4, "3", "trueview"),
    TRACKING_CLOSE(8, "4", "close"),

    /**
     * 播放开始
     */
    TRACKING_START(16, "10", "start"),

    /**
     * 视频播放至1/4
     */
    TRACKING_1Q(32, "11", "firstQuartile"),

    /**
     * 视频播放至中点
     */
    TRACKING_MID(64, "12", "midpoint"),

    /**
     * 视频播放至3/4
     */
    TRACKING_3Q(128, "13", "thirdQuartile"),

    /**
     * 视频播放结束
     */
    TRACKING_COMPLETE(256, "14", "complete"),

    /**
     * 点击下载
     */
    TRACKING_DOWNLOAD(512, "20", "downloadStart"),


    /**
     * App下载完成
     */
    TRACKING_DOWNLOADED(1024, "21", "downloaded"),

    /**
     * App安装完成
     */
    TRACKING_INSTALLED(2048, "22", "installed"),
    /**
     * App激活完成
     */
    TRACKING_CONVERSION(4096, "23", "conversion"),

    /**
     * 激励任务
     */
    TRACKING_INCENTIVETASK(16384, "27", "incentiveTask");

    /**
     * Each constant has its own power of two here, from 1 up to 16384, with 8192 not used.
     */
    private final int value;
    private final String code;
    /**
     * Lower-camel key matched against the per-event objects in tracking JSON, for example click or
     * midpoint.
     */
    private final String name;

    TrackingEvent(int value, String code, String name) {
        this.value = value;
        this.name = name;
        this.code = code;
    }

    /**
     * 获取value.
     *
     * @return The value.
     */
    public int getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
