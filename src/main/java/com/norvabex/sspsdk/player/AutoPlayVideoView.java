/*
 * Shows an ad video that plays and pauses by itself on top of a TextureVideoPlayer. That player
 * must be passed to setPlayer before the view is attached, because most callbacks cast and
 * dereference it without a null check. The player reports each state through onStateChanged. That
 * method forwards the state to the PlayerEventListener, shows or hides the optional cover image,
 * and registers the volume and connectivity monitor on STARTED. Attach, focus and temporary-detach
 * callbacks set the hidden flag and start or cancel a VisibilityTracker. The tracker's callbacks
 * in fadeListener pause the player or resume it through autoPlayIfVisible, which also checks the
 * play option against the network.
 */
package com.norvabex.sspsdk.player;

import android.content.Context;
import android.support.annotation.MainThread;
import android.view.Gravity;
import android.view.View;

import com.norvabex.sspsdk.QyVideoPlayOption;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.util.VisibilityTracker;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Auto play video view.
 */
public class AutoPlayVideoView extends BaseVideoView {

    private int mode = 0;
    // true: the player is muted
    private boolean soundEnabled = true;

    private final boolean showCover;
    /**
     * Width divided by height; it stays 16:9 until onVideoSizeChanged reports the real video size.
     */
    private float aspectRatio = 16 / 9f;
    // network condition under which playback resumes automatically
    private QyVideoPlayOption playOption = QyVideoPlayOption.ALWAYS;

    /**
     * Only the first STARTED state reports onAdStarted; every later STARTED reports onAdResumed
     * instead.
     */
    private final AtomicBoolean firstPlay = new AtomicBoolean(true);
    /**
     * Starts true, so nothing auto-plays until an attach, focus or tracker callback marks the view
     * shown; autoPlayIfVisible needs it false.
     */
    private final AtomicBoolean hidden = new AtomicBoolean(true);

    private QYNiceImageView coverView;
    private PlayerEventListener listener;
    private final VolumeConnectivityMonitor volumeMonitor;

    /**
     * setMode installs this for every mode except 2; it pushes each new system volume to the
     * player and then reports it to the listener.
     */
    private final VolumeConnectivityMonitor.VolumeListener volumeListener = new VolumeConnectivityMonitor.VolumeListener() {

        @Override
        public void onVolumeChanged(float currVolume) {
            if (player != null) {
                ((TextureVideoPlayer)player).setVolume(currVolume, currVolume);
            }
            if (listener != null && player != null) {
                listener.onAdVolumeChanged(((TextureVideoPlayer)player).getAdInfo(), currVolume);
            }
        }
    };

    private final VolumeConnectivityMonitor.ConnectivityListener connectivityListener = new VolumeConnectivityMonitor.ConnectivityListener() {

        // Losing Wi-Fi only pauses; getting Wi-Fi back does not resume here, that waits for the
        // next autoPlayIfVisible call.
        @Override
        public void onNetworkChanged(boolean isWifiConnected) {
            if (!isWifiConnected && playOption != QyVideoPlayOption.ALWAYS) { //Wi-Fi断开，若还在播放，强制暂停
                pausePlayer();
            }
        }
    };


    /**
     * Constructor of AutoPlayVideoView.
     *
     * @param context   Current context.
     * @param mode      Play mode, see setMode(int).
     * @param showCover Whether to show the cover image.
     */
    public AutoPlayVideoView(Context context, int mode, boolean showCover) {
        super(context);

        // Only the connectivity listener is set here; setMode decides whether the volume listener
        // is added too.
        volumeMonitor = new VolumeConnectivityMonitor(context);
        volumeMonitor.setConnectivityListener(connectivityListener);

        setMode(mode);
        this.showCover = showCover;
    }

    private VisibilityTracker fadeAnimator;

    /**
     * The tracker is built once and restarted with fadeListener on each attach or focus gain.
     */
    private void startFade() {
        if (fadeAnimator == null) {
            fadeAnimator = new VisibilityTracker(this, 1.0F, 200L);
        }

        fadeAnimator.start(fadeListener);
    }

    private void cancelFade() {
        if (fadeAnimator != null) {
            fadeAnimator.stop();
        }
    }


    /**
     * Sets the play mode.
     *
     * @param mode 1 starts at the system volume, other modes start muted; 2 doesn't follow volume changes.
     */
    private void setMode(int mode) {
        // Example: mode 1 gives false, so LOADING applies the system volume; modes 0 and 2 give
        // true and start muted.
        soundEnabled = mode != 1;
        this.mode = mode;

        if (mode != 2) {
            volumeMonitor.setVolumeListener(volumeListener);
        }
    }

    /**
     * Stop the VolumeConnectivityMonitor.
     */
    private void unregisterMonitor() {
        if (volumeMonitor != null) {
            volumeMonitor.unregister();
        }
    }

    /**
     * Pause the player.
     */
    private void pausePlayer() {
        if (player != null) {
            ((TextureVideoPlayer)player).pause();
        }
    }


    @Override
    public void setPlayer(PlayerControl player) {
        super.player = player;
        // The cover URL comes from the player's ad, so the player must already hold an AdItem; the
        // cover fills the view, is hidden at STARTED and shown again on ERROR or COMPLETED.
        if (showCover) {
            coverView = new QYNiceImageView(getContext());
            coverView.loadImage(((TextureVideoPlayer)super.player).getAdInfo().getCoverUrl());
            addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
    }

    /**
     * Set player state listener.
     *
     * @param listener Player state listener.
     */
    public void setStateListener(PlayerEventListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the main thread because TextureVideoPlayer posts every state change there.
     */
    @Override
    @MainThread
    protected void onStateChanged(int newState) {
        ((TextureVideoPlayer) super.player).getAdInfo().getPosition();

        switch (newState) {
            case TextureVideoPlayer.STATE_ERROR:
                if (coverView != null) {
                    coverView.setVisibility(VISIBLE);
                }

                if (listener != null) {
                    listener.onAdError(((TextureVideoPlayer) super.player).getAdInfo(), 0, 0);
                }

                unregisterMonitor();
                break;

            case TextureVideoPlayer.STATE_LOADING:
                // Applies the mute choice from setMode once a data source is set; when not muted,
                // the system volume is read at this moment.
                setSoundEnabled(soundEnabled);
                break;

            case TextureVideoPlayer.STATE_PREPARING:
                if (listener != null) {
                    listener.onAdLoaded(((TextureVideoPlayer) super.player).getAdInfo());
                }
                break;

            case TextureVideoPlayer.STATE_PREPARED:
                // PREPARED follows the texture surface becoming available; playback starts only if
                // the view is shown and the play option allows it.
                autoPlayIfVisible();
                break;

            case TextureVideoPlayer.STATE_STARTED:
                if (coverView != null) {
                    coverView.setVisibility(GONE);
                }

                if (firstPlay.getAndSet(false)) {
                    if (listener != null) {
                        listener.onAdStarted(((TextureVideoPlayer) super.player).getAdInfo());
                    }
                } else {
                    if (listener != null) {
                        listener.onAdResumed(((TextureVideoPlayer) super.player).getAdInfo());
                    }
                }

                // Broadcasts are listened to while started; PAUSED, COMPLETED, ERROR and a full
                // detach unregister the monitor again.
                volumeMonitor.register();
                break;

            case TextureVideoPlayer.STATE_PAUSED:
                if (listener != null) {
                    listener.onAdPaused(((TextureVideoPlayer) super.player).getAdInfo());
                }

                unregisterMonitor();
                break;

            case TextureVideoPlayer.STATE_COMPLETED:
                if (coverView != null) {
                    coverView.setVisibility(VISIBLE);
                }

                if (listener != null) {
                    listener.onAdCompleted(((TextureVideoPlayer) super.player).getAdInfo());
                }

                unregisterMonitor();
                break;
            default:
        }
    }

    /**
     * Sets the player volume.
     *
     * @param isEnabled true mutes the player, false applies the system volume.
     */
    public void setSoundEnabled(boolean isEnabled) {
        soundEnabled = isEnabled;

        // true sets both channels to 0; false uses the music stream volume, which getVolume
        // returns as -1 when there is no audio manager.
        if (isEnabled) {
            ((TextureVideoPlayer) super.player).setVolume(0, 0);
        } else {
            float volume = volumeMonitor.getVolume();
            ((TextureVideoPlayer) super.player).setVolume(volume, volume);
        }
    }

    /**
     * Whether the player is muted.
     *
     * @return true if the player is muted.
     */
    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    @Override
    public void onFinishTemporaryDetach() {
        ((TextureVideoPlayer) super.player).getAdInfo().getPosition();
        super.onFinishTemporaryDetach();
        hidden.set(false);
        startFade();
    }

    /**
     * A temporary detach hides and pauses but leaves the monitor registered, unlike
     * onDetachedFromWindow.
     */
    @Override
    public void onStartTemporaryDetach() {
        ((TextureVideoPlayer) super.player).getAdInfo().getPosition();
        hidden.set(true);
        super.onStartTemporaryDetach();
        cancelFade();
        pausePlayer();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        ((TextureVideoPlayer) super.player).getAdInfo().getPosition();
        super.onWindowFocusChanged(hasWindowFocus);

        // The view counts as shown only with window focus and a visible window; anything else
        // hides it and pauses.
        if (hasWindowFocus && getWindowVisibility() == View.VISIBLE) {
            hidden.set(false);
            startFade();
        } else {
            hidden.set(true);
            cancelFade();
            pausePlayer();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ((TextureVideoPlayer) super.player).getAdInfo().getPosition();
        hidden.set(false);
        startFade();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ((TextureVideoPlayer) super.player).getAdInfo().getPosition();
        hidden.set(true);
        cancelFade();
        // A full detach also stops the monitor, so no volume or network callbacks arrive while the
        // view is off screen.
        unregisterMonitor();
        pausePlayer();
    }

    /**
     * Restarts playback if the view is visible and the play option allows it.
     */
    public void autoPlayIfVisible() {
        if (super.player != null) {
            boolean visible = getWindowVisibility() == View.VISIBLE && !hidden.get();
            // && binds tighter than ||, so ALWAYS restarts whenever visible, WIFI only on Wi-Fi,
            // and any other option never restarts here; example: WIFI on mobile data gives false.
            boolean doLoop = visible && (
                    playOption.equals(QyVideoPlayOption.ALWAYS) ||
                            playOption.equals(QyVideoPlayOption.WIFI) && DeviceInfo.isNetworkWifi());

            // restart chooses the action from the player's state, so a paused player resumes and a
            // completed one is prepared again.
            if (doLoop) {
                ((TextureVideoPlayer) super.player).restart();
            }
        }
    }


    /**
     * Pauses or resumes playback as the view's visibility changes.
     */
    private final VisibilityTracker.VisibilityCallback fadeListener = new VisibilityTracker.VisibilityCallback() {

        // onVisible clears hidden before calling autoPlayIfVisible, which would otherwise refuse
        // to play.
        @Override
        public void onVisible() {
            ((TextureVideoPlayer) player).getAdInfo().getPosition();
            hidden.set(false);
            autoPlayIfVisible();
        }

        @Override
        public void onInvisible() {
            ((TextureVideoPlayer) player).getAdInfo().getPosition();
            hidden.set(true);
            pausePlayer();
        }
    };


    @Override
    protected void onVideoSizeChanged(int videoWidth, int videoHeight) {
        // Example: 1280 by 720 gives about 1.78; a height of 0 gives Infinity under float
        // division.
        aspectRatio = videoWidth / (float) videoHeight;
    }

    @Override
    protected void onPrepared() {
        //Do nothing
    }

    @Override
    protected void onReset() {
        //Do nothing
    }

    @Override
    protected void onProgress(int percent, int playedTime, int duration, int totalTime) {
        // Only the total video duration and the played time are passed on; the percent and
        // remaining time are dropped.
        if (listener != null) {
            listener.onAdProgress(((TextureVideoPlayer)super.player).getAdInfo(), duration, playedTime);
        }
    }

    /**
     * Release resources.
     */
    public void release() {
        // The player is released first, then the monitor and tracker are stopped; removeAllViews
        // also drops the cover image.
        if (player != null) {
            ((TextureVideoPlayer) super.player).release();
        }

        unregisterMonitor();
        cancelFade();
        removeAllViews();
    }

    /**
     * Get ratio of width-height.
     *
     * @return ratio of width-height.
     */
    public float getAspectRatio() {
        return aspectRatio;
    }

}
