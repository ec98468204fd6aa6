/*
 * Builds and manages a banner ad's view from a single ad item. The constructor copies display
 * options from the slot, picks a video or image banner view and binds the ad to it. For ads that
 * are not direct-download, it also attaches a one-pixel visibility view whose exposure events
 * drive impression tracking. Render and click events from the banner view arrive through one
 * listener. That listener forwards them to the caller's interaction listener, closes the banner on
 * close actions, and dispatches click tracking and landing actions. A render that completes before
 * the caller registers a listener is remembered and replayed when the listener is registered.
 */
package com.norvabex.sspsdk.ad.banner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.QyBannerStyle;
import com.norvabex.sspsdk.QyVideoPlayOption;
import com.norvabex.sspsdk.click.dispatch.ClickActions;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.adrequest.AdResponseParser;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.tracking.PingbackManager;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.feedback2.ClickListener;
import com.norvabex.sspsdk.feedback2.ExposureParams;
import com.norvabex.sspsdk.feedback2.VisibilityView;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Banner ad implementation of {@link IQyBanner}.
 */
class BannerAdView implements IQyBanner {
    private final Context context;
    /**
     * The ad item being shown; BannerWindowListener also reads it when tracking the impression.
     */
    protected final AdItem bannerInfo;
    /**
     * Null when the ad has no url; getBannerView then returns null and the request callback
     * reports a view-creation error.
     */
    protected BannerView bannerView; // ad content
    protected IQyBanner.IAdInteractionListener interactionListener; // user interaction listener
    /**
     * Set when rendering completes while no interaction listener exists, so
     * setBannerInteractionListener can deliver onRenderSuccess late.
     */
    private final AtomicBoolean hasRendered = new AtomicBoolean(false); // ui flag

    private QyBannerStyle bannerStyle;
    private QyVideoPlayOption videoPlayOption = QyVideoPlayOption.ALWAYS; // video play option
    private boolean isMuted = true;
    private VisibilityView impressionView; // impression tracking view
    /**
     * Created only for video banners and stays null otherwise; the click handler passes it to
     * AdResponseParser in either case.
     */
    private AdDisplayState videoController;

    BannerAdView(Context context, AdItem bannerInfo, QyAdSlot slot) {
        this.context = context;
        this.bannerInfo = bannerInfo;

        // empty url, nothing to show
        if (AppUtils.isNullOrEmpty(bannerInfo.getUrl())) {
            Logger.logMessage("ssp_banner", "init: empty url");
            return;
        }

        // attach view
        bannerStyle = slot.getQyBannerStyle();
        videoPlayOption = slot.getQyVideoPlayOption();
        isMuted = slot.isMute();
        bannerInfo.setEnabled(slot.isAutoDownloadInLandingPage());
        boolean hasVideo = bannerInfo.hasPlayableVideo();
        // Video ads must get a BannerVideoView, because setupVideoView casts bannerView to that
        // type.
        bannerView = createBannerView(hasVideo);
        bannerView.setListener(this.bannerEventListener);
        if (hasVideo) {
            // Must run after bannerView is assigned and after the play option and mute fields are
            // copied from the slot, since it casts the view and reads those fields.
            setupVideoView(bannerInfo);
        }
        bannerView.setShowClose(slot.isSupportNegativeFeedback());
        bannerView.bindAd(bannerInfo, slot.getHideMuteButton(), bannerStyle);

        // Direct-download ads get no impression view, so onExposed never fires for them.
        if (!bannerInfo.isDirectDownloadType()) {
            // attach impression tracking
            attachImpressionView(bannerView);
        }
    }

    @Override
    public View getBannerView() {
        return bannerView;
    }

    @Override
    public String getRenderType() {
        // Reports video only when a BannerVideoView was created; a banner built without a view
        // reports image, because instanceof is false for null.
        return bannerView instanceof BannerVideoView ? "video" : "image";
    }

    @Override
    public QyBannerStyle getQyBannerStyle() {
        return bannerStyle;
    }

    /**
     * Configures playback state from the play option and mute fields copied in the constructor.
     * The controller is disabled for direct-download ads.
     */
    private void setupVideoView(AdItem ad) {
        BannerVideoView videoView = (BannerVideoView) bannerView;

        videoController = new AdDisplayState(ad);
        videoController.setPlayOption(videoPlayOption);
        videoController.setMuted(isMuted);
        videoController.setEnabled(!ad.isDirectDownloadType());
        videoView.setState(videoController);
        videoView.setCallback(adInteractionCallback);

    }

    /**
     * Field initializers run before the constructor body, so this callback and bannerEventListener
     * both exist by the time the constructor hands them to the views.
     */
    private final BannerVideoView.PlaybackCallback adInteractionCallback = new VideoCallback(this);

    static final class VideoCallback implements BannerVideoView.PlaybackCallback {
        final BannerAdView bannerAdView;

        VideoCallback(BannerAdView bannerAdView) {
            this.bannerAdView = bannerAdView;
        }
    }

    @Override
    public void setBannerInteractionListener(@NonNull IQyBanner.IAdInteractionListener listener) {
        // Can be called before or after rendering; both orders end with onRenderSuccess reaching
        // the listener.
        this.interactionListener = listener;
        // Video banners also hand the listener to the playback controller and the video view;
        // image banners only keep it in the field.
        if (bannerView instanceof BannerVideoView && videoController != null) {
            videoController.setInteractionListener(listener);
            ((BannerVideoView) bannerView).setAdListener(this.interactionListener);
        }
        // Replays a render that completed before any listener was registered. The flag is never
        // cleared, so registering another listener replays the render again.
        if (hasRendered.get()) {
            interactionListener.onRenderSuccess();
        }
    }

    /**
     * handle events of touch/click in {@link BannerView}.
     */
    final ClickListener bannerEventListener = new ClickListener() {
        @Override
        public void onClickState(int reason) {
            // Reason 1 is the only one acted on; it is forwarded as a render success, or stored in
            // the flag if no listener is set yet.
            if (reason == 1) {
                if (interactionListener != null) {
                    interactionListener.onRenderSuccess();
                } else {
                    hasRendered.set(true);
                }
            }
        }

        @Override
        public void onClick(ClickBean clickBean) {
            AdClickArea action = clickBean.getClickAction();
            // Negative-feedback and close actions notify the listener and destroy the banner,
            // skipping click tracking entirely.
            if (AdClickArea.NEGATIVE == action || AdClickArea.CLOSE == action) {
                if (interactionListener != null) {
                    interactionListener.onAdClose();
                }
                BannerAdView.this.destroy();
                return;
            }

            // The cached act result is read before tracking, keyed "4" for shake-template clicks
            // and by an empty key otherwise; its value later decides whether onAdClick fires.
            int result = bannerInfo.getCachedActResult(AdClickArea.SHAKE_TEMPLATE == clickBean.getClickAction() ? "4" : "");
            AdEventDispatcher.getInstance().trackAdEvent(bannerInfo, AdEvent.AD_EVENT_CLICK, CommonUtils.buildClickParams(clickBean, bannerView));
            // Direct-download ads are tracked as clicked but get no landing action from
            // ClickActions.
            if (!bannerInfo.isDirectDownloadType()) {
                // Button clicks leave AdResponseParser's listener untouched; other areas point it
                // at this banner's playback controller, which is null for image banners.
                if (action != AdClickArea.BUTTON) {
                    AdResponseParser.setListener(videoController);
                }
                // a result of 4 is tracked as a deeplink event
                if (ClickActions.handleButtonAction(context, bannerInfo, clickBean)
                        == 4) {
                    AdEventDispatcher.getInstance().trackAdEvent(bannerInfo, AdEvent.AD_EVENT_DEEPLINK, null);
                }
            }
            // onAdClick fires only for a non-zero cached result; a result of 0 still tracks the
            // click but tells the caller nothing.
            if (result != 0 && interactionListener != null) {
                interactionListener.onAdClick();
            }
        }
    };

    private BannerView createBannerView(boolean isVideoBanner) {
        return isVideoBanner ? new BannerVideoView(context) : new BannerView(context);
    }

    private void attachImpressionView(ViewGroup view) {
        // The 1x1 view is centred in the banner and does the visibility polling for the whole
        // banner, because the exposure params point at the banner view rather than at itself.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
        params.gravity = Gravity.CENTER;
        ExposureParams exposureParams = new ExposureParams.ExposureParamsBuilder().setView(view).build();
        impressionView = new VisibilityView(context, exposureParams);
        view.addView(impressionView, params);
        // Exposure callbacks go to BannerWindowListener, which records the impression and notifies
        // the caller.
        impressionView.setListener(new BannerWindowListener(this, view));
        // start tracking action
        impressionView.setTracking(true);
    }

    @NonNull
    @Override
    public Map<String, String> getAdExtra() {
        return bannerInfo.getTrackingParams();
    }

    @Override
    public void destroy() {
        // For video banners, pending pingbacks are flushed before the views are cleared.
        if (bannerView instanceof BannerVideoView) {
            PingbackManager.getInstance().flushAll();
        }
        if (bannerView != null) {
            bannerView.clearViews();
        }
        // Polling stops and the reference is dropped, so a second destroy skips this step; the
        // banner view is still cleared on every call.
        if (impressionView != null) {
            impressionView.stopPolling();
            impressionView = null;
        }
    }

    protected void onShow() {

    }

    protected void onHide() {

    }

    protected void onBind() {

    }
}
