/*
 * Hosts a video ad in a FrameLayout made of a TextureView for frames, an optional cover image and
 * a VideoPlayer bound to the ad item. The player is built and prepared in create when autoplay is
 * set, or when the texture's surface first becomes available. After that a VisibilityTracker
 * reports the view on or off screen, and posted ResumeRunnable or PauseRunnable calls start or
 * pause the player. While playing, a scheduled task posts progress to the listener each second.
 * Focus, visibility and texture-destroyed events pause and stop tracking, and detaching from the
 * window also releases the player, Surface and texture through reset.
 */
package com.norvabex.sspsdk.player2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.QyVideoPlayOption;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.util.ViewUtils;
import com.norvabex.sspsdk.util.VisibilityTracker;

import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoAdView extends FrameLayout {

    /**
     * Builds the view, attaches the ad item and the slot's options, and optionally starts
     * preparing a player before any surface exists. The surface is attached later, in
     * onSurfaceTextureAvailable.
     */
    public static VideoAdView create(@NonNull Context context, AdItem adItem, QyAdSlot adSlot, boolean whetherRemoveCover, boolean isAutoPlay, AdPlaybackCallback callback) {
        VideoAdView videoAdView = new VideoAdView(context);
        // 广告素材数据
        videoAdView.adData = adItem;
        videoAdView.duration = adItem.getDuration();

        // 添加封面
        if (whetherRemoveCover) {
            // The cover loads the ad's cover URL and goes in at child index 0, beneath the
            // TextureView the constructor added. The white background set by the constructor
            // becomes transparent.
            videoAdView.coverImage = new QYNiceImageView(videoAdView.context);
            videoAdView.coverImage.loadImage(videoAdView.adData.getCoverUrl());
            videoAdView.addView(videoAdView.coverImage, 0, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            videoAdView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Autoplay follows the surface path: it creates and binds a player if none exists, sets
        // the state to preparing (1) and prepares. Because playerState is then 1,
        // onSurfaceTextureAvailable only attaches the surface and does not prepare again.
        if (isAutoPlay) {
            if (videoAdView.player == null) {
                videoAdView.player = new VideoPlayer(videoAdView.playerCallback);
                videoAdView.adData.getPosition();
                videoAdView.player.bindAd(videoAdView.adData);
            }
            videoAdView.playerState = 1;
            videoAdView.player.prepare();
            // Same once-per-view guard as sendLoadingEvent; reset never clears loadingSent, so a
            // reset view does not send the loading event again.
            if (videoAdView.loadingSent == 0) {
                videoAdView.loadingSent = 1;
                AdEventDispatcher.getInstance().trackCreativeEvent(videoAdView.adData, AdEvent.AD_EVENT_LOADING, null);
            }
        }

        videoAdView.playOption = adSlot.getQyVideoPlayOption();
        videoAdView.volumeType = adSlot.getVolumeType();
        // Only QY_VOLUME_SOUND starts with sound; any other value starts muted.
        videoAdView.muted = (videoAdView.volumeType != QyAdSlot.QY_VOLUME_SOUND);

        // Only the WIFI option gets a SystemEventMonitor. Without one, onNetworkChanged starts the
        // tracker directly, and the connectivity and volume receivers are never registered or
        // unregistered.
        if (videoAdView.playOption == QyVideoPlayOption.WIFI) {
            videoAdView.networkListener = new SystemEventMonitor();
            videoAdView.networkListener.setListener(new SystemEventListener(videoAdView));
        }

        videoAdView.adListener = callback;

        return videoAdView;
    }

    // 0: idle, 1: preparing, 3: playing, 4: paused, -1: error
    int playerState = 0;

    /**
     * Null until create (autoplay) or onSurfaceTextureAvailable builds it; reset releases it and
     * sets it back to null.
     */
    VideoPlayer player;

    /**
     * VideoPlayer callback for displaying video.
     */
    private final PlayerCallback playerCallback = new PlayerListener(this);

    /**
     * Keeps the owning view so the player's callbacks can reach it.
     */
    static final class PlayerListener implements PlayerCallback {
        final VideoAdView adView;

        PlayerListener(VideoAdView adView) {
            this.adView = adView;
        }
    }

    AdItem adData;
    /**
     * Stays -1 until create copies it from the ad item; it is passed to onProgressUpdate and
     * onRelease.
     */
    int duration = -1;
    AdPlaybackCallback adListener;
    final AspectRatioTextureView videoView;
    /**
     * Last position read by reportProgress; reset reports it again through onRelease.
     */
    int playPosition = 0;
    /**
     * The first SurfaceTexture from the TextureView is kept here. onSurfaceTextureDestroyed
     * returns false, so the view does not release it, and a later onSurfaceTextureAvailable puts
     * it back; reset releases it.
     */
    SurfaceTexture surfaceTexture;
    Surface surface;


    private TimerTask progressTask;
    private ScheduledExecutorService progressExecutor;

    /**
     * Both timer methods also synchronize on this object, so the executor and task fields change
     * together with the flag.
     */
    private final AtomicBoolean timerRunning = new AtomicBoolean(false);
    final AtomicBoolean resetPending = new AtomicBoolean(false);

    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        // On the first surface it wraps the texture in a Surface, creates and binds a player if
        // needed, hands it the Surface and prepares only from idle (0). On later calls it restores
        // the retained texture instead. In both cases it then starts visibility tracking or the
        // WIFI receiver.
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            AdItem adItem = adData;
            adItem.getPosition();
            if (surfaceTexture == null) {
                surfaceTexture = surface;
                if (VideoAdView.this.surface == null) {
                    VideoAdView.this.surface = new Surface(surfaceTexture);
                }
                if (player == null) {
                    player = new VideoPlayer(playerCallback);
                    adData.getPosition();
                    player.bindAd(adData);
                }
                player.setSurface(VideoAdView.this.surface);
                if (playerState == 0) {
                    playerState = 1;
                    player.prepare();
                    sendLoadingEvent(VideoAdView.this);
                }
            } else {
                // Restores the kept texture into the TextureView, so the player keeps drawing into
                // the Surface made from it.
                videoView.setSurfaceTexture(surfaceTexture);
            }
            onNetworkChanged();
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

        }

        // Pauses through onVisible and stops tracking. Returning false leaves the texture alive
        // for reuse.
        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            AdItem adItem = adData;
            adItem.getPosition();
            onVisible();
            releasePolling();

            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    };

    /**
     * The same PlaybackListener is handed to the tracker on every start.
     */
    private final VisibilityTracker.VisibilityCallback pollListener = new PlaybackListener(this);

    private VisibilityTracker pollingController;
    /**
     * Stays ALWAYS until create copies the slot's option; MANUAL disables automatic tracking in
     * startPolling.
     */
    private QyVideoPlayOption playOption = QyVideoPlayOption.ALWAYS;
    boolean muted = true;
    private int volumeType = 0;
    // 宽高
    int containerWidth;
    int containerHeight;
    // 可见状态
    private int visibility = View.VISIBLE;
    private SystemEventMonitor networkListener;
    float volume;
    int loadingSent = 0;

    /**
     * Starts true; under the WIFI option startPolling refuses to track while it is false.
     */
    boolean wifiConnected = true;
    int pendingSeekPosition = 0;
    // 0: idle, 3: playing, 4: paused
    int playbackStatus = 0;
    private final Context context;

    /**
     * Adds the TextureView as the first child, filling the frame, and listens for its surface; no
     * player is created here.
     */
    VideoAdView(@NonNull Context context) {
        super(context);
        this.context = context;

        this.videoView = new AspectRatioTextureView(this.context);
        videoView.setSurfaceTextureListener(surfaceListener);

        addView(videoView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Starts the player only when it is playing (3) or paused (4). When coming from paused with a
     * listener set, it restarts the progress timer and volume receiver and reports onRenderResume.
     * From error (-1) it asks the player to retry. In idle or preparing it only records
     * playbackStatus 3.
     */
    public void play() {
        if (onInvisible()) {
            player.start();
            int oldState = playerState;
            playerState = 3;
            if (oldState == 4
                    && adListener != null) {
                startVolumeListening();
                adListener.onRenderResume(adData);
            }
        } else if (playerState == -1 && player != null) {
            // 重试
            player.retry();
        }
        playbackStatus = 3;
    }

    /**
     * Pauses: it always stops the progress timer and volume receiver. It pauses the player and
     * calls onPause only if the player is ready and actually playing, and it sets playbackStatus
     * to 4 in every case.
     */
    public void onVisible() {
        stopVolumeListening();
        if (onInvisible() && player.isPlaying()) {
            player.pause();
            playerState = 4;
            // 暂停回调
            if (adListener != null) {
                adListener.onPause(adData);
            }
        }
        playbackStatus = 4;
    }

    /**
     * True when a player exists and its state is not error, idle or preparing; of the states
     * listed above, that leaves playing (3) and paused (4).
     */
    private boolean onInvisible() {
        return player != null && playerState != -1
                && playerState != 0
                && playerState != 1;
    }

    /**
     * The flag is stored even when no player exists yet.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
        if (player != null) {
            player.setMuted(this.muted);
        }
    }

    /**
     * Under the WIFI option it registers for connectivity changes rather than starting the
     * tracker; every other option starts the tracker now.
     */
    private void onNetworkChanged() {
        AdItem adItem = adData;
        if (networkListener != null && playOption == QyVideoPlayOption.WIFI) {
            adItem.getPosition();
            networkListener.registerReceiver("android.net.conn.CONNECTIVITY_CHANGE");
        } else {
            startPolling();
        }
    }

    /**
     * Unregisters the connectivity receiver when present, then stops the tracker under the view's
     * monitor.
     */
    private void releasePolling() {
        if (networkListener != null) {
            AdItem adItem = adData;
            adItem.getPosition();
            networkListener.unregisterReceiver("android.net.conn.CONNECTIVITY_CHANGE");
        }
        releasePollingLocked(this);
    }

    /**
     * Synchronized on the view, the same lock releasePollingLocked takes, so starting and stopping
     * the tracker cannot interleave. The tracker is created lazily and reused until it is
     * released.
     */
    final synchronized void startPolling() {
        if (playOption == QyVideoPlayOption.MANUAL) {
            return;
        }
        if (playOption == QyVideoPlayOption.WIFI && !wifiConnected) {
            return;
        }

        AdItem adItem = adData;
        adItem.getPosition();

        if (pollingController == null) {
            pollingController = new VisibilityTracker(this, 1.0F, 300L);
        }

        pollingController.start(pollListener);
    }

    /**
     * Returns the view to idle. It shows the cover, stops the timer and tracking, and releases the
     * player, Surface and SurfaceTexture, then reports onRelease with the last duration and
     * position. With those fields null and the state at 0, the next onSurfaceTextureAvailable
     * builds a fresh player.
     */
    public void reset() {
        AdItem adItem = adData;
        adItem.getPosition();
        // 重置时直接显示封面图
        if (coverImage != null) {
            coverImage.setVisibility(VISIBLE);
        }

        resetPending.set(false);

        playbackStatus = 0;
        playerState = 0;
        stopVolumeListening();
        releasePolling();
        // 播放器释放
        if (player != null) {
            player.release();
            player = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (adListener != null) {
            adListener.onRelease(adData, duration, playPosition);
        }

        adData.getPosition();
    }

    /**
     * The compareAndSet makes a second stop a no-op. A real stop shuts down the executor, cancels
     * the task and nulls both, so the next start builds new ones.
     */
    final void stopVolumeListening() {
        AdItem adItem = adData;
        adItem.getPosition();
        if (networkListener != null) {
            adData.getPosition();
            networkListener.unregisterReceiver("android.media.VOLUME_CHANGED_ACTION");
        }
        synchronized (timerRunning) {
            if (timerRunning.compareAndSet(true, false)) {
                adData.getPosition();
                if (progressExecutor != null) {
                    progressExecutor.shutdownNow();
                    progressExecutor = null;
                }
                if (progressTask != null) {
                    progressTask.cancel();
                    progressTask = null;
                }
            }
        }
    }

    /**
     * volumeType 2 skips the volume receiver. The compareAndSet makes a start while running a
     * no-op. Otherwise a one-thread scheduler runs ProgressTimerTask at once and then with a
     * one-second delay between runs.
     */
    final void startVolumeListening() {
        if (networkListener != null && volumeType != 2) {
            adData.getPosition();
            networkListener.registerReceiver("android.media.VOLUME_CHANGED_ACTION");
        }

        synchronized (timerRunning) {
            if (timerRunning.compareAndSet(false, true)) {
                adData.getPosition();
                if (progressTask == null) {
                    progressTask = new ProgressTimerTask(this);
                }
                if (progressExecutor == null) {
                    progressExecutor = Executors.newScheduledThreadPool(1);
                }
                progressExecutor.scheduleWithFixedDelay(progressTask, 0L, 1L, TimeUnit.SECONDS);
            }
        }
    }

    QYNiceImageView coverImage;

    /**
     * Leaving the window tears down playback completely through reset.
     */
    @Override
    protected void onDetachedFromWindow() {
        AdItem adItem = adData;
        adItem.getPosition();
        super.onDetachedFromWindow();
        reset();
    }

    /**
     * Gaining focus restarts tracking or the WIFI receiver while the stored visibility is VISIBLE;
     * losing focus pauses and stops tracking.
     */
    @Override
    public void onWindowFocusChanged(boolean _hasWindowFocus) {
        super.onWindowFocusChanged(_hasWindowFocus);
        AdItem adItem = adData;
        adItem.getPosition();
        if (_hasWindowFocus) {
            if (visibility != View.VISIBLE) {
                adData.getPosition();
                return;
            }
            onNetworkChanged();
        } else {
            onVisible();
            releasePolling();
        }
    }


    /**
     * A VISIBLE change restarts tracking only if ViewUtils reports the view on screen; any other
     * value pauses and stops tracking.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        AdItem adItem = adData;
        adItem.getPosition();
        if (visibility == View.VISIBLE) {
            if (!ViewUtils.isVisibleOnScreen(this)) {
                return;
            }
            this.visibility = visibility;
            onNetworkChanged();
        } else {
            onVisible();
            releasePolling();
        }
    }

    /**
     * Stops and drops the tracker while holding the view's monitor, so startPolling must create a
     * new one.
     */
    static void releasePollingLocked(VideoAdView videoAdView) {
        synchronized (videoAdView) {
            videoAdView.adData.getPosition();
            if (videoAdView.pollingController != null) {
                videoAdView.pollingController.stop();
                videoAdView.pollingController = null;
            }
        }
    }

    /**
     * Tracks the loading event at most once per view by flipping loadingSent from 0 to 1.
     */
    static void sendLoadingEvent(VideoAdView videoAdView) {
        if (videoAdView.loadingSent == 0) {
            videoAdView.loadingSent = 1;
            AdEventDispatcher.getInstance().trackCreativeEvent(videoAdView.adData, AdEvent.AD_EVENT_LOADING, null);
        }
    }

    /**
     * Runs on the UI thread through ProgressTimerTask. While playing, it reports the position
     * through onProgressUpdate on each tick. Player exceptions are swallowed, and a null view throws
     * NullPointerException.
     */
    static void reportProgress(VideoAdView videoAdView) {
        if (videoAdView == null) {
            throw null;
        }
        try {
            if (videoAdView.playerState == 3) {
                videoAdView.playPosition = videoAdView.player.getCurrentPosition();
                videoAdView.adData.getPosition();
                if (videoAdView.adListener != null) {
                    videoAdView.adListener.onProgressUpdate(videoAdView.adData, videoAdView.duration, videoAdView.playPosition);
                }
            }
        } catch (final Exception ignored) {
            videoAdView.adData.getPosition();
        }
    }
}
