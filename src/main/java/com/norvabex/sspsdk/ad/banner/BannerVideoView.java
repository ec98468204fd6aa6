/*
 * Shows a banner ad as video by building a player render view and a TextureVideoPlayer that loads
 * the ad, then reacting to the player's callbacks. Each playback callback writes a status into the
 * shared AdDisplayState, reports tracking events, notifies the app's interaction listener and
 * forwards the stage to the owning BannerAdView through the playback callback. A missing state or
 * listener is skipped, but a callback that is not a BannerAdView.VideoCallback fails the cast.
 * Click results go to a weakly held ClickListener.
 */
package com.norvabex.sspsdk.ad.banner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.feedback2.ClickListener;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.player.TextureVideoPlayer;
import com.norvabex.sspsdk.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class BannerVideoView extends BannerView
        implements com.norvabex.sspsdk.player.BannerVideoView.Callback {

    private BannerVideoView.PlaybackCallback callback;
    private IQyBanner.IAdInteractionListener adListener;
    private com.norvabex.sspsdk.player.BannerVideoView player;
    private AdDisplayState state;
    private TextureVideoPlayer adView;

    public BannerVideoView(@NonNull Context context) {
        super(context);
    }

    private void updateStatus(int status) {
        AdDisplayState state = this.state;
        if (null != state) {
            state.setStatus(status);
        }
    }

    public void setState(AdDisplayState state) {
        this.state = state;
    }

    public void setCallback(BannerVideoView.PlaybackCallback callback) {
        this.callback = callback;
    }

    public void setAdListener(IQyBanner.IAdInteractionListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Without ad data no view is built. The player receives the state held at this moment, so
     * setState must come before this call for the player to share it. The texture player becomes
     * coreView, and it takes clicks only when the ad is not a direct-download type and clicking is
     * enabled.
     */
    @Override
    protected void initCoreImage() {
        if (adInfo == null) {
            return;
        }

        final boolean noTitle = TextUtils.isEmpty(titleText);
        com.norvabex.sspsdk.player.BannerVideoView player = this.player =
            new com.norvabex.sspsdk.player.BannerVideoView(getContext(), style,
                noTitle, clickable);

        player.setSession(state);
        player.setCallback(this);

        TextureVideoPlayer adView = this.adView = new TextureVideoPlayer(getContext(), null);
        adView.setRenderView(player);
        adView.loadAd(adInfo);

        this.coreView = this.adView;
        this.coreView.setId(R.id.qy_banner_core);
        if (! adInfo.isDirectDownloadType() && clickEnabled) {
            this.coreView.setOnClickListener(this);
        }
    }

    @Override
    protected String getImageRatio() {
        return style.getVideoRadio();
    }

    /**
     * Status 2 while preparing. Position 0 is ignored, so a stored position is never overwritten
     * with zero.
     */
    public void onVideoPreparing(int position) {
        updateStatus(2);

        AdDisplayState state = this.state;
        if (null != state && position > 0) {
            state.setPosition(position);
        }

        // The owning banner's event listener is told click state 1 while the video prepares.
        final BannerVideoView.PlaybackCallback callback = this.callback;
        if (null != callback) {
            ((BannerAdView.VideoCallback) callback).bannerAdView.bannerEventListener.onClickState(1);
        }
    }

    /**
     * Shows the content, sets status 4 and reports the start event with the player's on-screen
     * rectangle. It then tells the app listener and the owning banner, which for a union ad
     * reports video start to the native ad.
     */
    public void onVideoStart(int position) {
        showContent();
        updateStatus(4);

        Map<AdDataKey, Object> extras = new HashMap<>(1);
        extras.put(AdDataKey.KEY_VIEW_COORDINATE, CommonUtils.describeViewRect(player));

        AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_START, extras);

        IQyBanner.IAdInteractionListener l = this.adListener;
        if (null != l) {
            l.onAdStart();
        }

        final BannerVideoView.PlaybackCallback callback = this.callback;
        if (null != callback) {
            ((BannerAdView.VideoCallback) callback).bannerAdView.onShow();
        }
    }

    public void onVideoStop(int position) {
        updateStatus(5);

        IQyBanner.IAdInteractionListener l = this.adListener;
        if (null != l) {
            l.onAdStop();
        }
    }

    /**
     * Hides the content and sets status 11, which makes isCompleted true. It raises the stored
     * maximum progress to the final position before reporting completion to tracking, the app
     * listener and the owning banner.
     */
    public void onVideoComplete(int position) {
        hideContent();
        updateStatus(11);

        AdDisplayState state = this.state;
        if (null != state) {
            state.updateMaxProgress(position);
        }

        AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_COMPLETE, null);

        IQyBanner.IAdInteractionListener l = this.adListener;
        if (null != l) {
            l.onAdComplete();
        }

        final BannerVideoView.PlaybackCallback callback = this.callback;
        if (null != callback) {
            ((BannerAdView.VideoCallback) callback).bannerAdView.onHide();
        }
    }

    /**
     * Sets status -1 and keeps any stored maximum progress. It then reports the error to the app
     * listener and to the owning banner through onBind.
     */
    public void onVideoError(int errCode) {
        updateStatus(-1);

        AdDisplayState state = this.state;
        if (null != state) {
            state.updateMaxProgress(0);
        }

        IQyBanner.IAdInteractionListener l = this.adListener;
        if (null != l) {
            l.onAdPlayError();
        }

        final BannerVideoView.PlaybackCallback callback = this.callback;
        if (null != callback) {
            ((BannerAdView.VideoCallback) callback).bannerAdView.onBind();
        }
    }

    public void onVideoProgress(int progress) {
        AdEventDispatcher.getInstance().trackPlayProgress(adInfo, progress);
    }

    /**
     * Copies the touch coordinates recorded by the base view onto the click record before
     * dispatch, so the click report carries where the user touched.
     */
    public void bindTracker(ClickBean tracker) {
        tracker.setPoints(touchStartX, touchStartY, touchEndX, touchEndY);

        dispatchAction(tracker);
    }

    /**
     * A click on the player view counts as the player area, and any other view as the graphic
     * area.
     */
    @Override
    protected AdClickArea getClickType(View clicked) {
        return clicked == coreView ? AdClickArea.CLICK_AREA_PLAYER : AdClickArea.GRAPHIC;
    }

    /**
     * The player is released before the views are removed. Without a player, only the views are
     * removed.
     */
    @Override
    public void clearViews() {
        com.norvabex.sspsdk.player.BannerVideoView player = this.player;
        if (null != player) {
            player.release();
        }

        removeAllViews();
    }

    /**
     * The result is unboxed to an int, so a null result throws. The listener is held weakly, so
     * once it has been collected the state is dropped.
     */
    @Override
    public void onResult(Integer result) {
        int clickState = result;
        if (null != listener) {
            ClickListener l = listener.get();
            if (null != l) {
                l.onClickState(clickState);
            }
        }
    }

    @Override
    public void setListener(@NonNull ClickListener clickListener) {
        listener = new WeakReference<>(clickListener);
    }

    public interface PlaybackCallback {

    }
}
