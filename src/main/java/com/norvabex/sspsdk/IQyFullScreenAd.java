package com.norvabex.sspsdk;

import android.app.Activity;
import android.support.annotation.Keep;

import java.util.Map;

@Keep
public interface IQyFullScreenAd {

    /**
     * Errors after loading arrive here through onError as a code and a message.
     */
    @Keep
    interface AdInteractionListener {

        /**
         * 广告展示后回调该方法。
         */
        void onAdShow();

        /**
         * 广告点击 : 在广告点击时回调该方法。
         */
        void onAdClick();

        /**
         * 广告错误返回
         * @param code 错误码
         * @param message 错误信息
         */
        void onError(int code, String message);

        /**
         * 关闭广告的回调方法。
         */
        void onAdClose();

        /**
         * 视频广告播放完成的回调
         */
        void onVideoComplete();

    }

    /**
     * 设置全屏视频广告交互监听器(广告点击、关闭回调等)
     */
    void setAdInteractionListener(AdInteractionListener adInteractionListener);

    /**
     * 展示全屏视频广告
     *
     * @param activity Activity.
     */
    public void showAd(Activity activity);

    /**
     * 获取广告的附加信息
     */
    Map<String, String> getAdExtra();

    /**
     * 释放资源
     */
    public void destroy();
}
