/*
 * Represents one loaded feed ad that the host renders itself. The host reads creative fields such
 * as cover, icon, title, button text, size and types. It then registers its own views so the ad
 * can track exposure and clicks, and may attach download, video and mute controls. destroy
 * releases the ad once its views go away. Interaction, video and customized-video reporting
 * contracts are nested interfaces.
 */
package com.norvabex.sspsdk;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

@Keep
public interface IQyNativeAd {

    /**
     * May be null, so check before loading it into a view.
     */
    @Nullable
    QyImage getCoverImage();

    /**
     * Creative width; pair with getHeight to size the cover.
     */
    int getWidth();

    int getHeight();

    /**
     * May be null; check before binding to a text view.
     */
    @Nullable
    String getTitle();

    /**
     * 获取按钮文字
     */
    @Nullable
    String getButtonText();

    /**
     * 广告来源品牌的logo
     */
    @Nullable
    QyImage getIcon();

    /**
     * 广告来源品牌名称
     */
    @Nullable
    String getName();

    /**
     * 点击类型
     */
    int getClickThroughType();

    /**
     * 模板类型
     */
    int getTemplateType();

    /**
     * 获取正在播放的广告 DspName
     */
     String getDspName();

    /**
     * 获取广告类型
     */
     int getActionType();

    /**
     * 视频广告开始播放
     */
     void setActionStart();

    /**
     * 视频广告停止播放
     */
    void setActionStop();

    /**
     * 获取广告的附加信息
     */
    @NonNull
    Map<String, String> getAdExtra();

    /**
     * 获取APP广告资质信息，用于合规
     * 如果不包含任何信息则返回null
     */
    @Nullable
    IQyAppComplianceInfo getAppComplianceInfo();

    /**
     * 注册广告进行曝光和点击
     * @param container 视图容器
     * @param interactionViews 触发点击的views
     * @param activateViews 触发激活的views,可传空
     * @param dislikeBut 关闭按钮
     * @param listener 点击曝光下，调用
     */
    void registerViewForInteraction(@NonNull ViewGroup container, @NonNull List<View> interactionViews,@Nullable List<View> activateViews,@Nullable View dislikeBut,
                                    IQyNativeAdInteractionListener listener);

    /**
     * 注册广告进行曝光和点击,可额外传入视频相关的views
     * @param container 视图容器
     * @param interactionViews 触发点击的views
     * @param activateViews 触发激活的views,可传空
     * @param videoViews 视频相关的views,可传空
     * @param dislikeBut 关闭按钮
     * @param listener 点击曝光下，调用
     */
    void registerViewForInteraction(@NonNull ViewGroup container,
                                               @NonNull List<View> interactionViews,
                                               @Nullable List<View> activateViews,
                                               @Nullable List<View> videoViews,
                                               @Nullable View dislikeBut,
                                               IQyNativeAdInteractionListener listener);

    /**
     * Callbacks for views passed to registerViewForInteraction: clicks on interaction views,
     * clicks on activate views, exposure, and close.
     */
    @Keep
    interface IQyNativeAdInteractionListener {
        /**
         * 广告点击后回调
         *
         * @param view 点击的view,
         * @param ad   native ad.
         */
        void onAdClicked(View view, IQyNativeAd ad);

        /**
         * 点击激活时的回调
         */
        void onAdButtonClick(View view, IQyNativeAd ad);

        /**
         * NativeAd被成功展示后回调
         */
        void onAdShow(IQyNativeAd ad);

        void onAdClose(IQyNativeAd ad);

    }

    /**
     * 注册下载监听
     *
     * @param listener {@link IQyAppDownloadListener}
     */
    void setDownloadListener(@NonNull IQyAppDownloadListener listener);

    /**
     * 设置下载应用时使用的Activity
     * @param activity the Activity
     */
    void setActivityForDownloadApp(Activity activity);

    /**
     * Mutes or unmutes video sound for this ad.
     */
    void setMute(boolean isMute);

    View getAdView();

    /**
     * 销毁广告，回收资源，防止内存泄漏
     */
    void destroy();

    /**
     * Video playback events for this ad, each passing the ad itself so one listener can serve
     * several ads.
     */
    @Keep
    interface IQyVideoAdListener {

        void onVideoLoad(IQyNativeAd iQyNativeAd);

        void onVideoError(IQyNativeAd iQyNativeAd, int errorCode, int extraCode);

        void onVideoAdStartPlay(IQyNativeAd iQyNativeAd);

        void onVideoAdPaused(IQyNativeAd iQyNativeAd);

        void onVideoAdContinuePlay(IQyNativeAd iQyNativeAd);

        /**
         * current and duration share a time unit; current divided by duration gives progress, e.g.
         * 15000 of 30000 is half way.
         */
        void onProgressUpdate(IQyNativeAd iQyNativeAd, long current, long duration);

        void onVideoAdComplete(IQyNativeAd iQyNativeAd);
    }


    /**
     * Registers the receiver of IQyVideoAdListener events; the listener must be non-null.
     */
    void setAppVideoAdListener(@NonNull IQyVideoAdListener adVideoListener);

    /**
     * 获取视频时长
     */
    long getDuration();

    /**
     * Contract for a host-driven video player: the host fetches getVideoUrl, plays it itself, and
     * reports each playback stage back so the ad can track it.
     */
    @Keep
    interface IQyCustomizeVideo {

        String getVideoUrl();

        /**
         * mute tells whether playback started muted.
         */
        void reportVideoStart(boolean mute);

        void reportVideoPause(long videoTime);

        void reportVideoContinue(long videoTime);

        void reportVideoProgressUpdate(long videoTime);

        void reportVideoFinish();

        void reportVideoBreak(long videoTime);

        /**
         * Unlike the other reports, videoTime here is an int.
         */
        void reportVideoStartError(int errorCode, int videoTime);

        /**
         * current is the playback position at failure; errorCode and extraCode mirror the pair in
         * onVideoError.
         */
        void reportVideoError(long current, int errorCode, int extraCode);
    }

}
