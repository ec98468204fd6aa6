package com.norvabex.sspsdk.player;

import com.norvabex.sspsdk.ad.item.AdItem;

/**
 * 视频生命周期变化接口
 */
public interface PlayerEventListener {

    /**
     * 视频加载完成
     *
     * @param item 广告数据
     */
    void onAdLoaded(AdItem item);

    /**
     * 视频大小改变
     *
     * @param item 广告数据
     * @param width 视频宽度
     * @param height 视频高度
     */
    void onAdSizeChanged(AdItem item, int width, int height);

    /**
     * 视频播放暂停
     *
     * @param item 广告数据
     */
    void onAdPaused(AdItem item);

    /**
     * 视频播放开始
     *
     * @param item 广告数据
     */
    void onAdStarted(AdItem item);

    /**
     * 视频播放恢复
     *
     * @param item 广告数据
     */
    void onAdResumed(AdItem item);

    /**
     * 视频播放进度
     *
     * @param item 广告数据
     * @param played 已播放时长
     * @param buffered 已缓冲时长
     */
    void onAdProgress(AdItem item, long played, long buffered);

    /**
     * 视频播放错误
     *
     * @param item 广告数据
     * @param what 错误类型
     * @param extra 错误附加码
     */
    void onAdError(AdItem item, int what, int extra);

    /**
     * 视频播放完成
     *
     * @param item 广告数据
     */
    void onAdCompleted(AdItem item);

    /**
     * 视频播放音量改变
     *
     * @param item 广告数据
     * @param volume 音量
     */
    void onAdVolumeChanged(AdItem item, float volume);
}
