/*
 * Describes a loaded banner ad. The host reads its view, render type, style and extra data, then
 * registers an interaction listener for show, click, close and video playback events. When done,
 * the host calls destroy to free it.
 */
package com.norvabex.sspsdk;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.Map;

@Keep
public interface IQyBanner {

    /**
     * Callbacks the banner raises; the start, stop, complete and play-error methods concern video
     * playback.
     */
    @Keep
    interface IAdInteractionListener {
        /**
         * banner已经可以显示
         */
        void onAdShow();

        /**
         * 用户点击了banner广告
         */
        void onAdClick();

        /**
         * banner关闭，banner上有关闭按钮的时候，用户点击关闭
         */
        void onAdClose();

        /**
         * 广告样式渲染成功时回调
         */
        void onRenderSuccess();

        /**
         * Video playback started.
         */
        void onAdStart();

        /**
         * Video playback stopped.
         */
        void onAdStop();

        /**
         * 广告视频播放完成
         */
        void onAdComplete();

        /**
         * 视频播放异常
         */
        void onAdPlayError();
    }

    /**
     * 获取Banner view
     */
    View getBannerView();

    /**
     * 获取Banner渲染类型
     */
    String getRenderType();

    /**
     * 获取banner样式
     */
    QyBannerStyle getQyBannerStyle();

    /**
     * 获取广告的附加信息
     */
    @NonNull
    Map<String, String> getAdExtra();

    /**
     * 设置banner交互回调
     *
     * @param listener 交互回调
     */
    void setBannerInteractionListener(@NonNull IAdInteractionListener listener);

    /**
     * 释放banner资源
     */
    void destroy();
}
