/*
 * Describes a loaded splash ad: the host adds getSplashView to its layout and sets a listener for
 * click, show, skip and time-over events; getAdExtra is never null.
 */
package com.norvabex.sspsdk;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.Map;

@Keep
public interface IQySplash {

    /**
     * Skip and time-over are separate ends of the splash, so the host can leave the screen on
     * either.
     */
    @Keep
    interface IAdInteractionListener {
        /**
         * 广告点击时的回调方法。
         */
        void onAdClick();

        /**
         * 广告展示时的回调方法。
         */
        void onAdShow();

        /**
         * 用户跳过广告时的回调方法
         */
        void onAdSkip();

        /**
         * 广告时间完毕时的回调方法
         */
        void onAdTimeOver();
    }

    /**
     * 获取开屏广告展示View。
     *
     * @return 展示的View.
     */
    View getSplashView();

    /**
     * 设置开屏广告交互监听器(广告点击、跳过、超时等)
     */
    void setSplashInteractionListener(IAdInteractionListener adInteractionListener);

    /**
     * 获取广告的附加信息
     */
    @NonNull
    Map<String, String> getAdExtra();
}
