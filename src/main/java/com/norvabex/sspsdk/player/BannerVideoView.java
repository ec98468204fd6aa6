/*
 * Drives a TextureVideoPlayer for one banner ad and keeps its overlay controls in step with it.
 * onStateChanged shows or hides the start, loading, cover, error and completed views, builds the
 * end screen and reports positions to the callback. Playback is started or paused by the
 * VisibilityTracker callbacks, by clicks through onClick, and by helper listeners that read and
 * write this view's package-private fields. setPlayer and setSession must come before attachment
 * and before any state event, because those paths use player and session without null checks. Ad
 * details are copied from the session at STATE_LOADING and reused when the video finishes.
 */
package com.norvabex.sspsdk.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvabex.sspsdk.QyBannerStyle;
import com.norvabex.sspsdk.QyVideoPlayOption;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.ad.banner.AdDisplayState;
import com.norvabex.sspsdk.feedback2.CompleteOverlayView;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.adrequest.AdResponseParser;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.type.AdInteractType;
import com.norvabex.sspsdk.util.Logger;
import com.norvabex.sspsdk.util.VisibilityTracker;

import org.json.JSONObject;

/**
 * player must be a TextureVideoPlayer, since every use casts it.
 */
public class BannerVideoView extends BaseVideoView implements View.OnClickListener {

    private QyBannerStyle bannerStyle;

    /**
     * Holds completion, status code, saved progress, thumbnail and play permissions for the
     * current ad; set by setSession.
     */
    AdDisplayState session;

    /**
     * Declared as Callback, but each notification casts it to
     * com.norvabex.sspsdk.ad.banner.BannerVideoView, so another implementation throws
     * ClassCastException on the first reported event.
     */
    Callback callback;

    private FrameLayout centerStart;
    ImageView volumeButton;
    QYNiceImageView coverImage;
    private LinearLayout errorLayout;
    private TextView retryButton;
    private TextView replayButton;
    private FrameLayout completedLayout;
    private LinearLayout loadingLayout;
    private View blankView;
    /**
     * These ad details start empty and are refilled from the session's AdItem on every
     * STATE_LOADING; the completion screen reads whatever the latest load stored.
     */
    private AdInteractType adType = AdInteractType.UNKNOWN;
    private String downloadUrl = "";
    private String appIconUrl = "";
    private String appName = "";
    private String apkName = "";
    String videoUrl = "";
    private String backgroundUrl = "";
    private String buttonText = "";

    /**
     * Overwritten by setSession with session.isMuted().
     */
    boolean muted = true;

    /**
     * Gives the system volume used when unmuting and delivers volume and connectivity events;
     * registered at STATE_STARTED, unregistered on completion and detach.
     */
    private VolumeConnectivityMonitor volumeController;
    private AudioManager audioManager;

    /**
     * Built on the first startTimer and reused after that; its callbacks are the only code that
     * writes windowFocused.
     */
    private VisibilityTracker progressTimer;

    private Context context;

    /**
     * Set only by timerCallback: true after onVisible, false after onInvisible. It gates
     * isAdPlaying and decides which loading control shows.
     */
    private boolean windowFocused;

    /**
     * Set by a click on the retry, replay, start or error views and cleared when the video
     * finishes. While set, isAdPlaying ignores canAutoPlayVideo and replay reloads the ad data.
     */
    private boolean userTriggered = false;
    private boolean showCover;
    /**
     * When true, the volume button stays hidden and no volume listener is registered.
     */
    private boolean noVolume;

    public BannerVideoView(Context context, QyBannerStyle bannerStyle, boolean showCover, boolean noVolume) {
        super(context);
        this.context = context;
        this.bannerStyle = bannerStyle;
        this.showCover = showCover;
        this.noVolume = noVolume;
        initViews();
        initVolume();
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.qy_layout_banner_video_ad_palyer_controller, this, true);
        centerStart = findViewById(R.id.qy_banner_ad_player_center_start);
        volumeButton = findViewById(R.id.qy_banner_ad_player_volume);
        coverImage = findViewById(R.id.qy_banner_ad_player_cover_image);
        errorLayout = findViewById(R.id.qy_banner_ad_player_error);
        retryButton = findViewById(R.id.qy_banner_ad_player_retry);
        replayButton = findViewById(R.id.qy_banner_ad_player_completed_replay);
        completedLayout = findViewById(R.id.qy_banner_ad_player_completed);
        loadingLayout = findViewById(R.id.qy_banner_ad_player_loading);
        blankView = findViewById(R.id.qy_banner_ad_player_blank);

        // With noVolume the button gets no click listener, and updateViewVisibility keeps it GONE
        // in every state.
        if (noVolume) {
            volumeButton.setVisibility(GONE);
        } else {
            volumeButton.setOnClickListener(this);
        }
        centerStart.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        replayButton.setOnClickListener(this);
        errorLayout.setOnClickListener(this);

        // The blank spacer appears only for the title-in style when no cover is shown.
        blankView.setVisibility(bannerStyle == QyBannerStyle.QYBANNER_TITLEIN && !showCover
                ? VISIBLE : GONE);
    }

    private void initVolume() {
        volumeController = new VolumeConnectivityMonitor(context);
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private void updateViewVisibility(int state) {
        // While loading, the start button shows while the view is not visible and the loading
        // layout shows while it is. The volume button hides on completion, for the strip style, or
        // with noVolume.
        centerStart.setVisibility(state == TextureVideoPlayer.STATE_LOADING && !windowFocused
                || state == TextureVideoPlayer.STATE_PAUSED ? VISIBLE : GONE);
        loadingLayout.setVisibility(state == TextureVideoPlayer.STATE_LOADING && windowFocused ? VISIBLE : GONE);
        coverImage.setVisibility(state == TextureVideoPlayer.STATE_LOADING
                || state == TextureVideoPlayer.STATE_PAUSED ? VISIBLE : GONE);
        errorLayout.setVisibility(state == TextureVideoPlayer.STATE_ERROR ? VISIBLE : GONE);
        completedLayout.setVisibility(state == TextureVideoPlayer.STATE_GUIDE_FINISHED ? VISIBLE : GONE);
        replayButton.setVisibility(state == TextureVideoPlayer.STATE_GUIDE_FINISHED ? VISIBLE : GONE);
        volumeButton.setVisibility(state != TextureVideoPlayer.STATE_GUIDE_FINISHED
                && bannerStyle != QyBannerStyle.QYBANNER_STRIP && !noVolume ? VISIBLE : GONE);
    }

    /**
     * Mute sets both channels to zero. Unmute uses the monitor's current volume rather than a
     * fixed level, and the icon is switched to match.
     */
    private void updateMute(boolean muted) {
        if (muted) {
            ((TextureVideoPlayer) player).setVolume(0.0f, 0.0f);
            volumeButton.setImageResource(R.drawable.qy_ic_player_mute);
        } else {
            float volume = volumeController.getVolume();
            ((TextureVideoPlayer) player).setVolume(volume, volume);
            volumeButton.setImageResource(R.drawable.qy_ic_player_unmute);
        }
    }

    /**
     * Safe to call repeatedly: the tracker is built once and restarted with the same callback.
     */
    final void startTimer() {
        if (progressTimer == null) {
            progressTimer = new VisibilityTracker(this, 0.5f, 200);
        }
        progressTimer.start(timerCallback);
    }

    final void stopTimer() {
        if (progressTimer != null) {
            progressTimer.stop();
        }
    }

    /**
     * Resets the player and the session, then reloads the ad only after a user click. Otherwise
     * playback waits for the tracker's onVisible to call handleAutoPlay. Does nothing without a
     * player or session.
     */
    final void replay() {
        if (player == null || session == null) {
            return;
        }
        ((TextureVideoPlayer) player).reset();
        session.reset();
        if (userTriggered) {
            ((TextureVideoPlayer) player).loadAd(session.getAdData());
        }
        startTimer();
    }

    /**
     * A completed session goes through replay, which resets both player and session; any other
     * session gets restart on the existing player. Callers pass isAdPlaying(), or true for a
     * click.
     */
    void handleAutoPlay(boolean isAdPlaying) {
        if (player == null || !isAdPlaying) {
            return;
        }
        if (session.isCompleted()) {
            replay();
        } else {
            ((TextureVideoPlayer) player).restart();
        }
    }

    final void pause() {
        // Progress is saved only when status is non-zero: the current position once completed, the
        // played time otherwise. STATE_PREPARED later seeks to the value read back through
        // getMaxProgress.
        if (session != null && session.getStatus() != 0) {
            int position;
            if (session.isCompleted()) {
                position = ((TextureVideoPlayer) player).getCurrentPosition();
            } else {
                position = ((TextureVideoPlayer) player).getPlayedTime();
            }
            session.updateMaxProgress(position);
        }
        if (player != null) {
            ((TextureVideoPlayer) player).pause();
        }
    }

    @Override
    public void setPlayer(PlayerControl player) {
        this.player = player;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Copies the session's mute flag, so the session must be set before STATE_LOADING applies it.
     */
    public void setSession(AdDisplayState session) {
        this.session = session;
        muted = session.isMuted();
    }

    @MainThread
    @Override
    protected void onStateChanged(final int state) {
        switch (state) {
            case TextureVideoPlayer.STATE_PREPARING:
                if (callback != null && player != null) {
                    int progress = ((TextureVideoPlayer) player).getCurrentPosition();
                    ((com.norvabex.sspsdk.ad.banner.BannerVideoView) callback).onVideoPreparing(progress);
                }
                break;
            case TextureVideoPlayer.STATE_PREPARED:
                // Starts only when isAdPlaying allows. It then seeks to the progress saved by
                // pause; a saved value of 0 leaves playback at the beginning.
                if (isAdPlaying()) {
                    ((TextureVideoPlayer) player).restart();
                    int maxProgress = session != null ? session.getMaxProgress() : 0;
                    if (maxProgress > 0) {
                        ((TextureVideoPlayer) player).seekTo(maxProgress);
                    }
                }
                break;
            case TextureVideoPlayer.STATE_GUIDE_FINISHED: // completed
                updateViewVisibility(TextureVideoPlayer.STATE_GUIDE_FINISHED);
                // The layout is cleared first so a repeated completion doesn't stack end-screen
                // views. A background URL wins over the thumbnail, and with neither no image is
                // added.
                completedLayout.removeAllViews();
                Bitmap thumbnail;
                if (!TextUtils.isEmpty(backgroundUrl)) {
                    QYNiceImageView background = new QYNiceImageView(context);
                    background.loadImage(backgroundUrl);
                    completedLayout.addView(background);
                } else if ((thumbnail = session.getThumbnail()) != null) {
                    ImageView image = new ImageView(context);
                    image.setImageBitmap(thumbnail);
                    completedLayout.addView(image);
                }

                // The action overlay appears only for an enabled session; its first argument is
                // true only for direct-download ads.
                if (session.isEnabled()) {
                    CompleteOverlayView overlayView = new CompleteOverlayView(getContext());
                    overlayView.setClickListener(new ClickCallback(this));
                    overlayView.bind(AdInteractType.DIRECT_DOWNLOAD.equals(adType), appName, apkName,
                            downloadUrl, appIconUrl, buttonText);
                    completedLayout.addView(overlayView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }

                // Stopping the tracker and unregistering the monitor keeps visibility, volume and
                // network events from restarting the finished video.
                stopTimer();
                if (volumeController != null) {
                    volumeController.unregister();
                }
                if (callback != null && player != null) {
                    int progress = ((TextureVideoPlayer) player).getCurrentPosition();
                    ((com.norvabex.sspsdk.ad.banner.BannerVideoView) callback).onVideoComplete(progress);
                }
                // Cleared so that a later replay doesn't reload the ad until the user clicks
                // again.
                userTriggered = false;
                break;
            case TextureVideoPlayer.STATE_ERROR:
                updateViewVisibility(TextureVideoPlayer.STATE_ERROR);
                if (callback != null && player != null) {
                    int progress = ((TextureVideoPlayer) player).getPlayedTime();
                    ((com.norvabex.sspsdk.ad.banner.BannerVideoView) callback).onVideoError(progress);
                }
                break;
            case TextureVideoPlayer.STATE_LOADING:
                updateMute(muted);
                // Focus changes from now on pause the view, replay it, or restart the tracker.
                getViewTreeObserver().addOnWindowFocusChangeListener(new WindowFocusListener(this));
                AdItem adItem = session.getAdData();
                adType = adItem.getClickType();
                downloadUrl = adItem.getClickThroughUrl();
                videoUrl = adItem.getUrl();
                buttonText = adItem.getButtonText();
                // optString returns an empty string for a missing key, so the isEmpty checks below
                // treat absent fields as unset.
                JSONObject creativeObject = adItem.getCreativeObject();
                appIconUrl = creativeObject.optString("appIcon");
                appName = creativeObject.optString("appName");
                apkName = creativeObject.optString("apkName");
                backgroundUrl = creativeObject.optString("background");
                // For the cover, a background image is used when present. Otherwise a first frame
                // is extracted on the background pool, which is skipped when the session already
                // holds a thumbnail.
                if (!TextUtils.isEmpty(backgroundUrl)) {
                    coverImage.loadImage(backgroundUrl);
                } else if (session.getThumbnail() == null) {
                    ThreadPools.backgroundPool().execute(new FrameExtractTask(this));
                }
                updateViewVisibility(TextureVideoPlayer.STATE_LOADING);
                break;
            case TextureVideoPlayer.STATE_STARTED:
                // The monitor is registered only if at least one listener was set: the volume
                // listener unless noVolume, the connectivity listener only for the WIFI play
                // option.
                boolean hasListener = false;
                if (!noVolume) {
                    hasListener = true;
                    volumeController.setVolumeListener(new MuteIconListener(this));
                }
                if (session.getPlayOption() == QyVideoPlayOption.WIFI) {
                    hasListener = true;
                    volumeController.setConnectivityListener(new NetworkPlayListener(this));
                }
                if (hasListener) {
                    volumeController.register();
                }
                updateMute(muted);
                updateViewVisibility(TextureVideoPlayer.STATE_STARTED);
                if (callback != null && player != null) {
                    int progress = ((TextureVideoPlayer) player).getPlayedTime();
                    ((com.norvabex.sspsdk.ad.banner.BannerVideoView) callback).onVideoStart(progress);
                }
                break;
            case TextureVideoPlayer.STATE_PAUSED:
                updateViewVisibility(TextureVideoPlayer.STATE_PAUSED);
                if (callback != null && player != null) {
                    int progress = ((TextureVideoPlayer) player).getPlayedTime();
                    ((com.norvabex.sspsdk.ad.banner.BannerVideoView) callback).onVideoStop(progress);
                }
                break;
        }
    }

    @Override
    protected void onVideoSizeChanged(int width, int height) {
    }

    @Override
    protected void onReset() {
    }

    @Override
    protected void onPrepared() {
    }

    @Override
    protected void onProgress(int progress, int position, int duration, int bufferedPosition) {
        if (callback == null) {
            return;
        }
        // Forwards only the position, and only while the player is playing; the other arguments
        // are ignored.
        if (((TextureVideoPlayer) player).isPlaying()) {
            ((com.norvabex.sspsdk.ad.banner.BannerVideoView) callback).onVideoProgress(position);
        }
    }

    public boolean isAdPlaying() {
        // Equivalent to windowFocused && (userTriggered || canAutoPlayVideo). Example: auto-play
        // disallowed, user tapped, view visible gives true; the same case without the tap gives
        // false.
        if (userTriggered && !session.canAutoPlayVideo()) {
            return windowFocused;
        } else {
            return windowFocused && session.canAutoPlayVideo();
        }
    }

    public void onClick(View v) {
        // Retry and replay do a full reset, and the volume button toggles mute. The remaining
        // registered views, the start button and the error layout, play immediately and skip the
        // visibility check.
        if (v == retryButton || v == replayButton) {
            userTriggered = true;
            replay();
        } else if (v == volumeButton) {
            muted = !muted;
            updateMute(muted);
        } else {
            userTriggered = true;
            handleAutoPlay(true);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skipped for a completed session, so the tracker stays off until a replay restarts it.
        if (!session.isCompleted()) {
            startTimer();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.logError("ssp_player", "onDetachedFromWindow: ", null);
        // pause runs first so progress is saved before the tracker and the monitor stop.
        pause();
        stopTimer();
        if (volumeController != null) {
            volumeController.unregister();
        }
    }

    public void release() {
        if (player != null) {
            ((TextureVideoPlayer) player).release();
        }
        removeAllViews();
        AdResponseParser.clearListener();
    }

    private VisibilityTracker.VisibilityCallback timerCallback = new VisibilityTracker.VisibilityCallback() {

        @Override
        public void onVisible() {
            windowFocused = true;
            // Status 2 or 5 asks handleAutoPlay to start when isAdPlaying allows, and status 4
            // pauses on hiding. Other statuses only update windowFocused.
            if (session.getStatus() == 2 || session.getStatus() == 5) {
                handleAutoPlay(isAdPlaying());
            }
        }

        @Override
        public void onInvisible() {
            windowFocused = false;
            if (session.getStatus() == 4) {
                pause();
            }
        }
    };

    public interface Callback {
    }
}
