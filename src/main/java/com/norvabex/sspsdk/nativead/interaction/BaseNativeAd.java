/*
 * Base for native ads: it wraps one AdItem, exposes its creative fields, and wires the host's
 * views to click, close, exposure, video and shake handling. registerViewForInteraction attaches a
 * VisibilityView to the container for exposure tracking and installs touch listeners. Those
 * listeners route taps to the static dispatchClick, which tracks the click, runs the click action
 * and notifies the interaction listener. Direct-download ads subscribe to DownloadManager in the
 * constructor and forward each status through DownloadStatusTask on the scheduler pool. destroy
 * undoes the view attachment, the download subscription and the shake registration; shake state is
 * changed only under the instance lock.
 */
package com.norvabex.sspsdk.nativead.interaction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norvabex.sspsdk.IQyAppComplianceInfo;
import com.norvabex.sspsdk.IQyAppDownloadListener;
import com.norvabex.sspsdk.IQyNativeAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.QyImage;
import com.norvabex.sspsdk.click.dispatch.ClickActions;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.StrategyConfig;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.feedback2.ExposureParams;
import com.norvabex.sspsdk.feedback2.VisibilityView;
import com.norvabex.sspsdk.download.ApkDownloadConfig;
import com.norvabex.sspsdk.player2.AdPlaybackCallback;
import com.norvabex.sspsdk.component.interaction.ShakeCallback;
import com.norvabex.sspsdk.component.interaction.ShakeManager;
import com.norvabex.sspsdk.download2.DownloadManager;
import com.norvabex.sspsdk.download2.DownloadStatus;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.type.AdInteractType;
import com.norvabex.sspsdk.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 原生广告的基类，实现基本的展现、点击等功能
 */
abstract class BaseNativeAd implements IQyNativeAd {

    protected ViewGroup container;
    protected JSONObject adJson;
    protected AdItem adInfo;
    protected QyAdSlot adSlot;
    protected QyImage coverImage;
    protected QyImage iconImage;
    protected IQyNativeAdInteractionListener interactionListener;
    protected IQyVideoAdListener videoListener;
    protected IQyAppDownloadListener downloadListener;
    protected Context context;
    protected View adView;
    protected VisibilityView mediaView = null;
    /**
     * ContainerViewListener.onExposed ors in value 1 and the video callback onRenderStart ors in
     * value 2.
     */
    protected volatile int interactionFlags = 0;
    protected ExposureParams mediaViewParams;

    private ApkDownloadConfig downloadRequest;
    private DownloadStatus downloadStatus;

    private AdPlaybackCallback videoAdapter;
    /**
     * Set on the first touch of a fling ad, so that only one touch dispatches a click through the
     * fling path.
     */
    private final AtomicBoolean clickedFlag = new AtomicBoolean(false);

    /**
     * Tells whether shakeHandler is registered with ShakeManager. It is read and written only
     * under this object's lock: the synchronized methods and the block in destroy.
     */
    private boolean shakeActive = false;
    private ShakeHandler shakeHandler;
    /**
     * 记录按下时的屏幕坐标
     */
    private float touchX = -999;
    /**
     * Holds the raw screen coordinates of the last ACTION_DOWN on any bound view. Both stay -999
     * until the first press, and they are copied into the ClickBean position.
     */
    private float touchY = -999;
    /**
     * 识别单击的手势回调
     */
    private static final GestureDetector.SimpleOnGestureListener tapDetector = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Returning true here makes GestureDetector.onTouchEvent return true on the ACTION_UP
            // that completes a tap, and bindClickViews treats that as the click.
            return true;
        }
    };

    BaseNativeAd(@NonNull Context context, @NonNull QyAdSlot adSlot, @NonNull AdItem adItem) {
        adInfo = adItem;
        this.adSlot = adSlot;
        adInfo.setDeliveryStatus(1);
        this.context = context;
        adJson = adInfo.getCreativeObject();
        coverImage = new NetworkImage(adInfo.getCoverUrl());
        String iconUrl;
        // iconImage stays null when appIcon is absent or empty, so getIcon may return null.
        if (!TextUtils.isEmpty(iconUrl = adJson.optString("appIcon"))) {
            iconImage = new NetworkImage(iconUrl);
        }
        // 点击下载，app下载信息监控
        if (AdInteractType.DIRECT_DOWNLOAD.equals(adInfo.getClickType())) {
            // Subscribing here lets setDownloadListener replay the current status later.
            setupDirectDownload();
        }
    }

    @Override
    public QyImage getCoverImage() {
        return coverImage;
    }

    @Override
    public String getTitle() {
        return adJson.optString("title");
    }

    @Override
    public String getButtonText() {
        return adInfo.getButtonText();
    }

    @Override
    public QyImage getIcon() {
        return iconImage;
    }

    @Override
    public String getName() {
        return adInfo.getAppName();
    }

    @Override
    public int getClickThroughType() {
        return adInfo.getClickType().getCode();
    }

    @Override
    public int getTemplateType() {
        return adInfo.getPlayMode();
    }

    @Override
    public String getDspName() {
        return adInfo.getDspName();
    }

    @Override
    public int getWidth() {
        return adJson.optInt("width");
    }

    @Override
    public int getHeight() {
        return adJson.optInt("height");
    }

    @NonNull
    @Override
    public Map<String, String> getAdExtra() {
        return adInfo.getTrackingParams();
    }

    @Nullable
    @Override
    public IQyAppComplianceInfo getAppComplianceInfo() {
        // Each call parses a new AppComplianceInfo. Returns null when the item says app info
        // should not be shown.
        return adInfo.shouldShowAppInfo() ? new AppComplianceInfo(adInfo.getAppInfo(), adInfo.getAppName()) : null;
    }

    @Override
    public void registerViewForInteraction(@NonNull ViewGroup adContainer,
                                           @NonNull List<View> clickViews,
                                           @Nullable final List<View> creativeViews,
                                           @Nullable final View closeBtnView,
                                           IQyNativeAdInteractionListener listener) {
        // Does the same wiring as the overload that takes directDownloadViews, but with that list
        // null, so no view gets the direct-action area.
        List<View> directDownloadViews = null;
        if (adContainer == null || clickViews == null) {
            throw new IllegalArgumentException("container和clickViews不能为空");
        }
        container = adContainer;
        // The VisibilityView is created and added only on the first registration. Later calls
        // reuse it, with params built from the first container, and just turn tracking on again.
        if (mediaView == null) {
            mediaViewParams = new ExposureParams.ExposureParamsBuilder().setView(container).build();
            mediaView = new VisibilityView(context, mediaViewParams);
            mediaView.setListener(new ContainerViewListener(this));
            container.addView(mediaView);
        }
        mediaView.setTracking(true);
        // 普通点击
        bindClickViews(clickViews, AdClickArea.GRAPHIC);
        // 按钮点击
        bindClickViews(creativeViews, AdClickArea.BUTTON);
        // 直接下载按钮
        bindClickViews(directDownloadViews, AdClickArea.DIRECT_ACTION_BTN);
        // 关闭按钮
        List<View> closeViews = new ArrayList<>(1);
        // A null closeBtnView still goes into the list; bindClickViews skips null items, so no
        // close handler is set in that case.
        closeViews.add(closeBtnView);
        bindClickViews(closeViews, AdClickArea.NEGATIVE);
        interactionListener = listener;
    }

    @Override
    public void registerViewForInteraction(@NonNull ViewGroup adContainer,
                                           @NonNull List<View> clickViews,
                                           @Nullable final List<View> creativeViews,
                                           @Nullable final List<View> directDownloadViews,
                                           @Nullable final View closeBtnView,
                                           IQyNativeAdInteractionListener listener) {
        // A null container or click list fails at once. The other lists and the close view may be
        // null; bindClickViews skips them.
        if (adContainer == null || clickViews == null) {
            throw new IllegalArgumentException("container和clickViews不能为空");
        }
        container = adContainer;
        if (mediaView == null) {
            mediaViewParams = new ExposureParams.ExposureParamsBuilder().setView(container).build();
            mediaView = new VisibilityView(context, mediaViewParams);
            mediaView.setListener(new ContainerViewListener(this));
            container.addView(mediaView);
        }
        mediaView.setTracking(true);
        // 普通点击
        bindClickViews(clickViews, AdClickArea.GRAPHIC);
        // 按钮点击
        bindClickViews(creativeViews, AdClickArea.BUTTON);
        // 直接下载按钮
        bindClickViews(directDownloadViews, AdClickArea.DIRECT_ACTION_BTN);
        // 关闭按钮
        List<View> closeViews = new ArrayList<>(1);
        closeViews.add(closeBtnView);
        bindClickViews(closeViews, AdClickArea.NEGATIVE);
        interactionListener = listener;
    }

    /**
     * 包装点击事件，统一处理后分发出去
     *
     * @param views    可点击的view列表
     * @param areaType 点击区域类型
     */
    private void bindClickViews(List<View> views, final AdClickArea areaType) {
        if (views == null || views.isEmpty()) {
            return;
        }
        for (final View item : views) {
            if (item == null) {
                continue;
            }
            // Each view's existing touch listener is replaced, and each view gets its own
            // GestureDetector. The touch coordinates and clickedFlag are shared across all bound
            // views.
            item.setOnTouchListener(new View.OnTouchListener() {
                final GestureDetector gestureDetector = new GestureDetector(context, tapDetector);

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The press is recorded before any dispatch, so the click built in
                    // dispatchClick carries this press's coordinates.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                    }
                    // A fling ad dispatches on its very first touch event of any kind, once per
                    // ad, and returns false so the view's own handling continues. Once the flag is
                    // set, later touches fall through to normal tap detection.
                    if (adInfo.isFling() && clickedFlag.compareAndSet(false, true)) {
                        dispatchClick(BaseNativeAd.this, areaType, v);
                        return false;
                    }
                    final boolean singleTaped = gestureDetector.onTouchEvent(event);
                    if (singleTaped) {
                        dispatchClick(BaseNativeAd.this, areaType, v);
                    }
                    // The view must consume ACTION_DOWN to receive the MOVE and UP events that
                    // complete a tap. Other events are consumed only when they finish a tap.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        return true;
                    }
                    return singleTaped;
                }
            });
        }
    }

    @Override
    public void setDownloadListener(@NonNull IQyAppDownloadListener listener) {
        // Ignored unless the click type is direct download. Otherwise the current cached status is
        // replayed to the new listener on the scheduler pool.
        if (!AdInteractType.DIRECT_DOWNLOAD.equals(adInfo.getClickType())) {
            return;
        }
        downloadListener = listener;
        // A local copy is taken so the task reports the status as of this call, even if
        // downloadCallback replaces the field in the meantime.
        final DownloadStatus tmp = downloadStatus;
        ThreadPools.scheduler().execute(new DownloadStatusTask(BaseNativeAd.this, tmp));
    }

    /**
     * 配置下载信息
     */
    private void setupDirectDownload() {
        if (!AdInteractType.DIRECT_DOWNLOAD.equals(adInfo.getClickType())) {
            return;
        }
        // The APK name comes from the creative's apkName and the download URL is the click-through
        // URL. The same request object is needed later to unsubscribe in destroy.
        downloadRequest = new ApkDownloadConfig.Builder()
                .setApkName(adInfo.getCreativeObject().optString("apkName"))
                .setDownloadUrl(adInfo.getClickThroughUrl()).build();
        downloadStatus = DownloadManager.getInstance().subscribeStatus(downloadRequest, downloadCallback);
    }

    /**
     * 下载状态监听
     */
    private final DownloadManager.StatusListener downloadCallback = new DownloadManager.StatusListener() {
        @Override
        public void onStatusChanged(DownloadStatus statusChanged) {
            // Each change is stored for dispatchClick to read and forwarded to the listener on the
            // scheduler pool.
            downloadStatus = statusChanged;
            ThreadPools.scheduler().execute(new DownloadStatusTask(BaseNativeAd.this, downloadStatus));
        }
    };

    @Override
    public void setActivityForDownloadApp(Activity activity) {
        new WeakReference<Activity>(activity);
    }

    @Override
    public void setMute(boolean setMute) {
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public void destroy() {
        // Stops exposure polling and detaches the VisibilityView from the container. The mediaView
        // reference itself is kept.
        if (mediaView != null) {
            mediaView.stopPolling();
            if (container != null) {
                container.removeView(mediaView);
            }
        }
        if (downloadRequest != null) {
            DownloadManager.getInstance().unsubscribeStatus(downloadRequest, downloadCallback);
        }
        // Uses the same lock as setActionStart and setActionStop, so the shake registration is not
        // changed by two of them at once.
        synchronized (this) {
            if (shakeActive && shakeHandler != null) {
                shakeActive = false;
                ShakeManager.getInstance().removeCallback(shakeHandler);
            }
        }
    }

    /**
     * 点击广告的真正执行
     *
     * @param baseNativeAd 广告对象
     * @param clickArea    触发点击的区域
     * @param clickedView  触发点击的view
     */
    static void dispatchClick(final BaseNativeAd baseNativeAd, AdClickArea clickArea, final View clickedView) {
        baseNativeAd.adInfo.getPosition();
        // Close-area taps skip the impression check and go to handleClose. Every other area is
        // handled only once isImpressionTracked is true, so clicks before exposure are dropped
        // without any callback.
        if (clickArea.equals(AdClickArea.NEGATIVE)) {
            baseNativeAd.handleClose(clickedView);
        } else if (baseNativeAd.adInfo.isImpressionTracked()) {
            // The start and end points both use the VisibilityView's touch position. The position
            // field uses the raw coordinates from the last ACTION_DOWN.
            ClickBean bean = new ClickBean.ClickBeanBuilder()
                    .setAction(clickArea)
                    .setView(clickedView)
                    .setTag(CommonUtils.describeViewRect(clickedView))
                    .setPoints(baseNativeAd.mediaView.getTouchX(), baseNativeAd.mediaView.getTouchY(),
                            baseNativeAd.mediaView.getTouchX(), baseNativeAd.mediaView.getTouchY())
                    .setPosition(baseNativeAd.touchX, baseNativeAd.touchY)
                    .build();
            // Only direct-download ads have a status; other ads send the bean without these
            // fields.
            if (baseNativeAd.downloadStatus != null) {
                // 点击时区分控制下载状态
                bean.setClickDirection(baseNativeAd.downloadStatus.getCode());
                bean.setClickTag(baseNativeAd.downloadStatus.getApkName());
            }
            Map<AdDataKey, Object> trackParams = CommonUtils.buildClickParams(bean, baseNativeAd.container);
            int actResult = -1;
            // A cached act result is looked up only for ad type 2. The key is "4" for template
            // shake clicks and empty for anything else; for other ad types actResult stays -1.
            if (baseNativeAd.adSlot.getAdType() == 2) {
                actResult = baseNativeAd.adInfo.getCachedActResult(AdClickArea.SHAKE_TEMPLATE == bean.getClickAction() ? "4" : "");
            }
            // The click is tracked before the action runs. A handleButtonAction result of 4 also
            // tracks a deeplink event.
            AdEventDispatcher.getInstance().trackAdEvent(baseNativeAd.adInfo, AdEvent.AD_EVENT_CLICK, trackParams);
            // setEnabled takes the slot's auto-download-in-landing-page flag just before the click
            // action runs.
            baseNativeAd.adInfo.setEnabled(baseNativeAd.adSlot.isAutoDownloadInLandingPage());
            if (ClickActions.handleButtonAction(baseNativeAd.context, baseNativeAd.adInfo, bean) == 4) {
                AdEventDispatcher.getInstance().trackAdEvent(baseNativeAd.adInfo, AdEvent.AD_EVENT_DEEPLINK, null);
            }
            // The listener is skipped only when the cached act result is exactly 0. Button areas
            // get onAdButtonClick; every other non-close area, shakes included, gets onAdClicked.
            if (actResult != 0 && baseNativeAd.interactionListener != null) {
                if (AdClickArea.BUTTON.equals(clickArea)) {
                    baseNativeAd.interactionListener.onAdButtonClick(clickedView, baseNativeAd);
                } else {
                    baseNativeAd.interactionListener.onAdClicked(clickedView, baseNativeAd);
                }
            }
        }
    }

    @Override
    public void setAppVideoAdListener(@NonNull IQyVideoAdListener listener) {
        this.videoListener = listener;
    }

    /**
     * 视频时长
     */
    @Override
    public long getDuration() {
        return adInfo.getDuration();
    }

    /**
     * 曝光或视频开始播放时调用
     */
    protected abstract void onRenderReady();

    /**
     * 关闭事件
     *
     * @param clickView 关闭按钮区域
     */
    protected void handleClose(View clickView) {
        // Tracks a click tagged with the negative area, adds a stop event when the item has a
        // playable video, then reports onAdClose.
        Map<AdDataKey, Object> extra = new HashMap<>(1);
        extra.put(AdDataKey.KEY_CLICK_AREA, AdClickArea.NEGATIVE);
        AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_CLICK, extra);
        if (adInfo.hasPlayableVideo()) {
            AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_STOP, null);
        }
        if (interactionListener != null) {
            interactionListener.onAdClose(this);
        }
    }

    /**
     * 视频事件相关回调
     */
    protected AdPlaybackCallback getVideoAdapter() {
        // Created lazily and cached, so every caller shares one callback instance.
        if (videoAdapter == null) {
            videoAdapter = new VideoAdCallbackImpl();
        }
        return videoAdapter;
    }

    /**
     * Turns player events into tracking and IQyVideoAdListener calls for this ad.
     */
    final class VideoAdCallbackImpl implements AdPlaybackCallback {
        final BaseNativeAd nativeAd = BaseNativeAd.this;

        @Override
        public void onPrepared(AdItem adInfo) {
            if (videoListener != null) {
                videoListener.onVideoLoad(BaseNativeAd.this);
            }
        }

        @Override
        public void onError(AdItem adInfo, int what, int extra) {
            if (videoListener != null) {
                videoListener.onVideoError(BaseNativeAd.this, what, extra);
            }
        }

        @Override
        public void onCompletion(AdItem adInfo) {
            // Completion is tracked even when no video listener is set.
            AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_COMPLETE, null);
            if (videoListener != null) {
                videoListener.onVideoAdComplete(BaseNativeAd.this);
            }
        }

        @Override
        public void onBufferingUpdate(AdItem adInfo, int percent) {
        }

        @Override
        public void onRenderStart(AdItem adInfo) {
            // Marks the video start in interactionFlags and calls onRenderReady before tracking
            // the start event. The container's rect and its width_height string, for example
            // 640_360, are attached only when a container has been registered.
            interactionFlags |= 2;
            onRenderReady();
            Map<AdDataKey, Object> tmp = new HashMap<>(2);
            if (container != null) {
                tmp.put(AdDataKey.KEY_VIEW_COORDINATE, CommonUtils.describeViewRect(container));
                tmp.put(AdDataKey.KEY_AD_VIEW_RECT, container.getWidth() + "_" + container.getHeight());
            }
            AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_START, tmp);
            if (videoListener != null) {
                videoListener.onVideoAdStartPlay(BaseNativeAd.this);
            }
        }

        @Override
        public void onPause(AdItem adInfo) {
            if (videoListener != null) {
                videoListener.onVideoAdPaused(BaseNativeAd.this);
            }
        }

        @Override
        public void onRenderResume(AdItem adInfo) {
            if (videoListener != null) {
                videoListener.onVideoAdContinuePlay(BaseNativeAd.this);
            }
        }

        @Override
        public void onRelease(AdItem adInfo, long duration, long position) {
            // Release tracks a stop event but does not notify the video listener.
            AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_STOP, null);
        }

        @Override
        public void onBufferingStart(AdItem adInfo) {
        }

        @Override
        public void onBufferingEnd(AdItem adInfo) {
        }

        @Override
        public void onProgressUpdate(AdItem adInfo, long duration, long position) {
            // position is narrowed to int for tracking.
            AdEventDispatcher.getInstance().trackPlayProgress(adInfo, (int) position);
            if (videoListener != null) {
                // The listener gets the full long values in position-then-duration order, the
                // reverse of this callback's parameters.
                videoListener.onProgressUpdate(BaseNativeAd.this, position, duration);
            }
        }
    }

    @Override
    public int getActionType() {
        // Returns 4 when the item's action type is 4 or an enabled act config exists, otherwise 0;
        // setActionStart uses the same test.
        return (adInfo.getActionType() == 4
                || (adInfo.getActConfig() != null && adInfo.getActConfig().enabled)) ? 4 : 0;
    }

    /**
     * 开始感应设备的摇一摇事件
     */
    @Override
    public synchronized void setActionStart() {
        // Calls made while shake is already active do nothing, so the handler is registered at
        // most once.
        if (shakeActive) {
            return;
        }
        final boolean enabled = adInfo.getActionType() == 4
                || (adInfo.getActConfig() != null && adInfo.getActConfig().enabled);
        if (enabled) {
            final StrategyConfig config = adInfo.getActConfig();
            // The handler is created once, and its template flag is fixed at that moment; later
            // starts reuse it even if the config has changed.
            if (shakeHandler == null) {
                shakeHandler = new ShakeHandler(config != null && config.enabled);
            }
            shakeActive = true;
            // An enabled config sets ShakeManager's timeout, scale factor and minimum count;
            // otherwise its defaults are restored. This changes the shared ShakeManager instance,
            // not only this ad.
            if (config != null && config.enabled) {
                ShakeManager.getInstance().configure(config.timeoutMs, config.scaleFactor, config.minCount);
            } else {
                ShakeManager.getInstance().resetDefaults();
            }
            ShakeManager.getInstance().addCallback(shakeHandler);
        }
    }

    /**
     * 停止感应设备的摇一摇事件
     */
    @Override
    public synchronized void setActionStop() {
        // Once shake is inactive, further calls do nothing. The handler object is kept for a later
        // start.
        if (shakeActive && shakeHandler != null) {
            shakeActive = false;
            ShakeManager.getInstance().removeCallback(shakeHandler);
        }
    }

    /**
     * 针对摇一摇的事件处理对象
     */
    private class ShakeHandler extends ShakeCallback {
        private final boolean templateStyle;

        public ShakeHandler(boolean templateStyle) {
            // Passes the adView held at the time the handler is first created.
            super(adView);
            this.templateStyle = templateStyle;
        }

        @Override
        public void onShake() {
            // A shake is dispatched like a tap on adView, using the template area when the act
            // config was enabled at creation. It therefore goes through the same impression check
            // and tracking.
            dispatchClick(BaseNativeAd.this, templateStyle ? AdClickArea.SHAKE_TEMPLATE : AdClickArea.SHAKE, adView);
        }
    }

}
