/*
 * Describes a loaded reward video ad. The host sets an interaction listener, checks isValid, shows
 * the ad in an activity, then destroys it. win and loss pass outcome arguments as a key-value map.
 */
package com.norvabex.sspsdk;

import android.app.Activity;
import android.support.annotation.Keep;

import java.util.HashMap;
import java.util.Map;

@Keep
public interface IQyRewardVideoAd {

    /**
     * Orientation codes: 1 is portrait, 2 is landscape.
     */
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;

    /**
     * onRewardVerify carries reward arguments in a HashMap keyed by name.
     */
    @Keep
    interface IAdInteractionListener {
        void onAdShow();

        void onAdClick();

        /**
         * 激励视频广告：广告激励展示达标回调
         */
        void onRewardVerify(HashMap<String,Object> args);

        void onAdClose();

        void onVideoComplete();

        void onVideoError(int errorCode, String errorMessage);

        void onAdNextShow();
    }


    // 注册广告交互回调
    void setRewardVideoAdInteractionListener(IQyRewardVideoAd.IAdInteractionListener adInteractionListener);

    boolean showRewardVideoAd(Activity activity);

    /**
     * 销毁广告，回收资源，防止内存泄漏
     */
    void destroy();

    /**
     * 判断广告是否有效
     */
    boolean isValid();

    /**
     * 获取广告的附加信息
     */
    Map<String, String> getAdExtra();

    public int getAdId();

    void loss(Map<String,Object> args);

    void win(Map<String,Object> args);
}
