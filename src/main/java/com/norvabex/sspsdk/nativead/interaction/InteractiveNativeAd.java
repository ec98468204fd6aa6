/*
 * Native ad with an interactive style that renders its creative as either a muted video player or
 * an image. For images, a locally cached file is preferred and a network URL is the fallback.
 * render reports its outcome through RenderListener. This happens synchronously for cached images,
 * and through player or image-loader listeners otherwise. onRenderReady sends the impression once,
 * with view geometry. It then stores the order item id, notifies the listener and optionally
 * triggers a splash pre-request. destroy releases the player.
 */
package com.norvabex.sspsdk.nativead.interaction;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.adrequest.SplashAdLoader;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.media.cache.AdVideoView;
import com.norvabex.sspsdk.media.cache.MediaCacheManager;
import com.norvabex.sspsdk.storage.AppPrefs;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.CommonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class InteractiveNativeAd extends BaseNativeAd {
    /**
     * Set only when render handles a video item; null otherwise.
     */
    private AdVideoView player;

    /**
     *
     * 互动样式1 构造函数
     *
     * @param context  context
     * @param adSlot   第三方传入的 QyAdSlot
     * @param adInfo   AdItem
     */
    InteractiveNativeAd(@NonNull Context context, @NonNull QyAdSlot adSlot, @NonNull AdItem adInfo) {
        super(context, adSlot, adInfo);
    }

    @Override
    public String getButtonText() {
        // When checkAppInstalled is "1" and the package in apkName is installed, dlButtonTitle is
        // used; otherwise buttonTitle. A missing key yields the fixed default text.
        boolean checkInstalled =
            TextUtils.equals(adJson.optString("checkAppInstalled"), "1");
        String keyOfBtnText =
            (checkInstalled && AppUtils.isAppInstalled(adJson.optString("apkName")))
                ? "dlButtonTitle"
                : "buttonTitle";
        return adJson.optString(keyOfBtnText,
            "\u70b9\u51fb\u8df3\u8f6c\u81f3\u8be6\u60c5\u9875\u9762\u6216\u7b2c\u4e09\u65b9\u5e94\u7528");
    }

    /**
     * adView is assigned only at the end of a supported branch; an unsupported render type leaves
     * it unchanged.
     */
    void render(@NonNull RenderListener callback) {
        String renderType = adInfo.getRenderType();
        String url = adInfo.getUrl();
        View renderResult;
        if ("video".equals(renderType)) {
            //初始化交互视频播放器
            player = new AdVideoView(context, 1);
            // A null cache path, or one whose file no longer exists, falls back to streaming from
            // the url.
            String cachePath = MediaCacheManager.getInstance().getFilePath(url, renderType);
            //这里没有去保证文件的完整性。
            if (null == cachePath) {
                player.setVideoPath(url);
            } else {
                File file = new File(cachePath);
                if (file.exists()) {
                    player.setVideoPath(cachePath);
                } else {
                    player.setVideoPath(url);
                }
            }
            // The video always starts muted; success is reported later by the prepared listener.
            player.mute();
            player.setPreparedListener(new NativeAdViewTracker(this, callback));
            // The error listener receives the cache path whenever one was returned, otherwise the
            // url.
            player.setErrorListener(new VideoErrorListener(this, cachePath != null ? cachePath : url, renderType, callback));
            renderResult = player;

        } else if ("image".equals(renderType)) {
            //1. 尝试加载缓存图片文件
            String imagePath = MediaCacheManager.getInstance().getFilePath(url, renderType);
            ImageView nativeImage;
            // 如果缓存文件不存在，则直接用网络url重新加载。
            // 图片不缓存的业务方，可能会出现 AppUtils.isNullOrEmpty(imagePath)的情况。所以这里增加了imagePath是否为空的判断。
            if (!AppUtils.isNullOrEmpty(imagePath) && new File(imagePath).exists()) {
                File file = new File(imagePath);
                ImageView view = new ImageView(context);
                view.setImageURI(Uri.fromFile(file));
                nativeImage = view;
                // For cached images, success is signalled synchronously, before adView is assigned
                // below.
                callback.onRenderSuccess();
            } else {
                // 2.加载网络图片
                QYNiceImageView imageView = new QYNiceImageView(context);
                // Network images report success or failure through this listener once loading
                // finishes.
                imageView.setLoadCallback(new ImageLoadListener(this, callback));
                imageView.loadImage(url);
                nativeImage = imageView;
            }
            nativeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            renderResult = nativeImage;

        } else {
            Log.e("ssp_native_ad", "interactiveStyle_1: error type");
            // Any render type other than video or image fails immediately.
            callback.onRenderError("not support render");
            return;
        }
        adView = renderResult;
    }


    /**
     *
     * 满足条件时上报广告展示
     */
    @Override
    protected void onRenderReady() {
        // Nothing is reported unless the lowest bit of interactionFlags is set.
        if ((interactionFlags & 1) == 0) {
            return;
        }
        // has sent impression before
        if (adInfo.isImpressionTracked()) {
            return;
        }
        // Carries the media view tag and size, the container rect, and the time since
        // mediaViewParams' exposed time.
        Map<AdDataKey, Object> data = new HashMap<>(4);
        data.put(AdDataKey.KEY_VIEW_COORDINATE, mediaViewParams.getTag());
        data.put(AdDataKey.KEY_TOKEN_VIEW_COORDINATE, CommonUtils.describeViewRect(container));
        data.put(AdDataKey.KEY_AD_VIEW_RECT, mediaViewParams.getSize());
        data.put(AdDataKey.KEY_IMPRESSION_INTERVAL_TIME,
            System.currentTimeMillis() - mediaViewParams.getExposedTime());

        AdEventDispatcher.getInstance().trackAdEvent(
            adInfo, AdEvent.AD_EVENT_IMPRESSION, data);
        // 保存热区Id
        AppPrefs.getInstance(AppContext.getAppContext())
            .putSpaString("csalio", String.valueOf(adInfo.getOrderItemId()));
        if (interactionListener != null) {
            interactionListener.onAdShow(this);
        }
        // 发出预请求
        if(adSlot.isSupportPreRequest()){
            SplashAdLoader.preRequest(adSlot, 100);
        }
    }

    @Override
    public void destroy() {
        // Base cleanup runs before the player, if any, is released.
        super.destroy();
        if (player != null) {
            player.release(true);
        }
    }


    /**
     * Callback for the asynchronous result of render; exactly one method is expected per render
     * call.
     */
    interface RenderListener {

        void onRenderSuccess();

        void onRenderError(String msg);
    }
}
