/*
 * Plays one ad video through an AsyncMediaPlayer that renders into a TextureView, and tracks
 * playback with its own integer state machine. loadAd or loadAdWithTimes picks a URL and timeout
 * and sets LOADING. The surface becoming available turns PREPARING into PREPARED. restart and
 * pause then move between the started, paused, buffering and guide states. Each transition goes
 * through onStateChanged, which starts a one-second progress timer on STARTED, stops it on PAUSED,
 * ERROR or GUIDE_FINISHED, and posts the state to the render view on the main thread. release
 * tears down the task, the surface and the texture.
 */
package com.norvabex.sspsdk.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.norvabex.sspsdk.player2.AspectRatioTextureView;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.ssp.callback.AdCallbackMarker;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.util.Logger;

import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TextureVideoPlayer extends FrameLayout implements PlayerControl, TextureView.SurfaceTextureListener {

    static final int STATE_ERROR = -1; // Error
    static final int STATE_IDLE = 0; // Default
    static final int STATE_LOADING = 1; // Data source set
    static final int STATE_PREPARING = 2;// Preparing
    static final int STATE_PREPARED = 3;// Prepared
    static final int STATE_STARTED = 4;// Started
    static final int STATE_PAUSED = 5;// Paused
    static final int STATE_BUFFERING = 6;// Buffering while playing
    static final int STATE_BUFFERING_PAUSED = 7;// Buffering while paused
    static final int STATE_COMPLETED = 8; // Playback completed
    static final int STATE_GUIDE_SHOWING = 9; // Counting up to the guide show duration
    static final int STATE_GUIDE_PAUSED = 10; // Paused while counting
    static final int STATE_GUIDE_FINISHED = 11; // Guide show duration reached

    private final Context context;
    /**
     * Black backing layer that holds the texture view at index 0 and the render view above it.
     */
    private final FrameLayout container;

    private final PlayerHolder callbackSource;

    /**
     * @see BaseVideoView#setPlayer(PlayerControl)
     **/
    BaseVideoView renderView;

    /**
     * Player state.
     */
    int state = STATE_IDLE;
    /**
     * Set by openSurface only after a Surface has been handed to the task.
     */
    final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    final AtomicBoolean playing = new AtomicBoolean(false); // Playing control

    /**
     * player and render view.
     */
    final AspectRatioTextureView textureView;
    private Surface surface;
    private SurfaceTexture surfaceTexture;

    /**
     * release sets this to null; loadVideo, restart, pause and the other task calls check it
     * first.
     */
    AsyncMediaPlayer task;
    /**
     * URL of the latest load attempt; restart reuses it after an error.
     */
    private String url;

    private AdCallbackMarker callback;


    /**
     * Ad being played.
     */
    AdItem adInfo;


    /*
     * To schedule the progress callback.
     */
    private final Object lock = new Object();
    /**
     * Created on STARTED and shut down by stopProgressTimer; lock guards both this and
     * progressTask.
     */
    private ScheduledExecutorService progressExecutor;
    private TimerTask progressTask;

    private int playedTime = 0;
    private int videoDuration = 0;
    /**
     * The remaining time sent to the render view is skipTime minus playedTime, while
     * Integer.MAX_VALUE is passed on unchanged.
     */
    private int skipTime = 0;
    /**
     * The ad's guide show duration in ms; the guide count ends once elapsedTime reaches it.
     */
    int duration = 0;
    /**
     * Milliseconds counted in the guide state, 1000 per timer tick; loadAd resets it to 0.
     */
    private int elapsedTime = 0;

    /**
     * Number of load attempts made so far; 0 selects the ad's primary URL and anything higher its
     * playable URL.
     */
    int retryIndex;
    /**
     * Per-attempt timeouts in ms from the ad's config; it may be null.
     */
    private int[] retryTimeouts;

    public TextureVideoPlayer(Context context, AttributeSet attrs) {
        super(context, null);
        this.callbackSource = new PlayerHolder(this);
        this.context = context;
        // The holder receives the media player's events and reaches back into this view through
        // its video field.
        task = new AsyncMediaPlayer(callbackSource);

        container = new FrameLayout(this.context);
        container.setBackgroundColor(Color.BLACK);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Index 0 keeps the video below any render view added later.
        textureView = new AspectRatioTextureView(this.context);
        textureView.setSurfaceTextureListener(this);
        container.addView(textureView,
                0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Example with retryTimeouts {8000, 5000}: the first call uses the primary URL with 8000 ms,
     * the second the playable URL with 5000 ms, and any later call 12000 ms, which is also the
     * default for a null config.
     */
    final void loadVideo() {
        if (task == null) {
            adInfo.getPosition();
            return;
        }
        String videoUrl;
        if (retryIndex == 0) {
            videoUrl = adInfo.getUrl();
            // The loading event is tracked only for the first attempt, not for retries.
            AdEventDispatcher.getInstance().trackCreativeEvent(adInfo, AdEvent.AD_EVENT_LOADING, null);
        } else {
            videoUrl = adInfo.getPlayableUrl();
        }
        url = videoUrl;
        int timeout;
        if (retryTimeouts != null && retryTimeouts.length > retryIndex) {
            timeout = retryTimeouts[retryIndex];
        } else {
            timeout = 12000;
        }
        retryIndex++;
        task.setTimeoutMs(timeout);
        task.setDataSource(adInfo.getPosition(), videoUrl);
        state = STATE_LOADING;
        onStateChanged(state);
    }

    /**
     * Returns early until a SurfaceTexture exists, and onSurfaceTextureAvailable calls it again
     * later; the Surface is created once and reused after an error.
     */
    private void openSurface() {
        try {
            if (surfaceTexture == null) {
                return;
            }
            container.setKeepScreenOn(true);
            if (surface == null) {
                surface = new Surface(surfaceTexture);
            }
            if (task != null) {
                task.setSurface(surface);
                surfaceReady.set(true);
            }
        } catch (Exception e) {
            Logger.logError("ssp_player", url + ", open player error:", e);
        }
    }

    /**
     * Example: with a null config, count 1 and an HTTP error event give true, while count 2 gives
     * false; with three timeouts configured, counts 0 to 2 give true for any event.
     */
    static boolean canRetry(TextureVideoPlayer player, int count, AdEvent event) {
        if (player.retryTimeouts != null && player.retryTimeouts.length > count
                || count == 1 && AdEvent.AD_EVENT_FAILURE_HTTP_ERROR.equals(event)) {
            return true;
        }
        return false;
    }

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        // Colors the backing container rather than this view.
        container.setBackgroundColor(color);
    }

    public void loadAd(@NonNull AdItem adInfo) {
        try {
            this.adInfo = adInfo;
            // Resetting retryIndex makes loadVideo start from the primary URL and the first
            // timeout; any exception during the load is caught here.
            this.retryTimeouts = adInfo.getVideoPlayerTimeOutConfig();
            this.elapsedTime = 0;
            this.retryIndex = 0;
            loadVideo();
        } catch (Exception e) {
            this.adInfo.getPosition();
        }
    }


    /**
     * Sets the progress values and loads the ad.
     */
    public void loadAdWithTimes(@NonNull AdItem adInfo, int videoDuration, int skipTime) {
        // updateProgress divides by videoDuration for the percent and subtracts from skipTime for
        // the remaining time.
        this.videoDuration = videoDuration;
        this.skipTime = skipTime;
        duration = adInfo.getGuideShowDuration();
        loadAd(adInfo);
    }

    public void setCallback(@NonNull AdCallbackMarker callback) {
        this.callback = callback;
    }

    public AdCallbackMarker getCallback() {
        return callback;
    }


    /**
     * Sets the view that renders state and progress.
     */
    public void setRenderView(BaseVideoView view) {
        // The old view gets onPrepared before it is removed; the new one gets onPrepared and then
        // setPlayer, and is added last so it sits above the texture view.
        try {
            if (renderView != view) {
                if (renderView != null) {
                    renderView.onPrepared();
                    container.removeView(renderView);
                }

                renderView = view;
                renderView.onPrepared();
                renderView.setPlayer(this);

                LayoutParams layoutParams = new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                container.addView(renderView, layoutParams);
            } else {
                // Passing the current view again only repeats onPrepared.
                view.onPrepared();
            }
        } catch (Exception e) {
            adInfo.getPosition();
        }
    }

    /**
     * Get ad info.
     *
     * @return AdItem.
     */
    public AdItem getAdInfo() {
        return adInfo;
    }

    /**
     * Resumes or restarts playback depending on the current state.
     */
    public void restart() {
        if (task == null) {
            return;
        }
        try {
            adInfo.getPosition();
            // LOADING stays LOADING. PAUSED becomes STARTED and BUFFERING_PAUSED becomes BUFFERING.
            // COMPLETED and GUIDE_FINISHED re-prepare. ERROR reloads the same url on a fresh surface.
            if (state == STATE_LOADING) {
                task.start();
                state = STATE_LOADING;
                onStateChanged(state);

            } else if (state == STATE_PAUSED) {
                task.start();
                state = STATE_STARTED;
                onStateChanged(state);

            } else if (state == STATE_BUFFERING_PAUSED) {
                task.start();
                state = STATE_BUFFERING;
                onStateChanged(state);

            } else if (state == STATE_COMPLETED || state == STATE_GUIDE_FINISHED) {
                // Stops and prepares the task again; the state is not changed here.
                task.stop();
                task.prepare();

            } else if (state == STATE_ERROR) {
                // The state stays ERROR here; the task is reset and reloaded from the saved url on
                // the same Surface.
                task.reset();
                openSurface();
                task.setDataSource(adInfo.getPosition(), url);

            } else if (state == STATE_GUIDE_PAUSED) {
                state = STATE_GUIDE_SHOWING;
                onStateChanged(state);

            } else if (state == STATE_PREPARED) {
                task.start();
                state = STATE_STARTED;

            } else {
                adInfo.getPosition();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Pause player.
     */
    public void pause() {
        if (task == null) {
            return;
        }
        try {
            adInfo.getPosition();
            // STARTED, LOADING and PREPARED all map to PAUSED. BUFFERING maps to BUFFERING_PAUSED.
            // The guide count pauses without touching the task.
            if (state == STATE_STARTED || state == STATE_LOADING || state == STATE_PREPARED) {
                task.pause();
                state = STATE_PAUSED;
                onStateChanged(state);

            } else if (state == STATE_BUFFERING) {
                task.pause();
                state = STATE_BUFFERING_PAUSED;
                onStateChanged(state);

            } else if (state == STATE_GUIDE_SHOWING) {
                state = STATE_GUIDE_PAUSED;
                onStateChanged(state);
            }
        } catch (Exception e) {
            adInfo.getPosition();
        }
    }

    /**
     * Seek to.
     *
     * @param msec milliseconds.
     */
    public void seekTo(long msec) {
        try {
            if (task != null) {
                task.seekTo(msec);
            }
        } catch (Exception e) {
            Logger.logError("ssp_player", "" + adInfo.getPosition(), e);
        }
    }

    /**
     * Set volume.
     *
     * @param left  Left volume.
     * @param right Right volume.
     */
    public void setVolume(float left, float right) {
        try {
            if (task != null) {
                // Only the left value is passed to the task.
                task.setVolume(left);
            }
        } catch (Exception e) {
            Logger.logError("ssp_player", "" + adInfo.getPosition(), e);
        }
    }

    /**
     * Resets the played time and the media player.
     */
    public void reset() {
        try {
            playedTime = 0;
            playing.set(false);
            if (task != null) {
                task.reset();
            }
        } catch (Exception e) {
            Logger.logError("ssp_player", "" + adInfo.getPosition(), e);
        }
    }

    public boolean isIdle() {
        return state == STATE_IDLE;
    }

    public boolean isPreparing() {
        return state == STATE_PREPARING;
    }

    public boolean isBuffering() {
        return state == STATE_BUFFERING;
    }

    public boolean isBufferingPaused() {
        return state == STATE_BUFFERING_PAUSED;
    }

    public boolean isPlaying() {
        return state == STATE_STARTED;
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    public boolean isGuideShowing() {
        return state == STATE_GUIDE_SHOWING;
    }

    public boolean isGuidePaused() {
        return state == STATE_GUIDE_PAUSED;
    }

    public boolean isGuideFinished() {
        return state == STATE_GUIDE_FINISHED;
    }

    public int getCurrentPosition() {
        return task != null ? task.getDuration() + elapsedTime : 0;
    }

    public int getPlayedTime() {
        return playedTime;
    }

    /**
     * Render surface is ready.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (adInfo != null) {
            adInfo.getPosition();
        }
        // The first texture is kept; when the TextureView later offers a new one, the kept texture
        // is put back so the existing Surface and task keep working.
        if (surfaceTexture == null) {
            surfaceTexture = surface;
            openSurface();
        } else {
            textureView.setSurfaceTexture(surfaceTexture);
        }

        // A ready surface completes preparation: PREPARING moves to PREPARED, and an ERROR state
        // is announced again.
        if (state == STATE_PREPARING) {
            state = STATE_PREPARED;
            onStateChanged(state);
        } else if (state == STATE_ERROR) {
            onStateChanged(state);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false while the texture is held tells the TextureView not to release it, so it
        // can be reattached; once release has cleared it, this returns true.
        return surfaceTexture == null;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }


    /**
     * Release the player.
     */
    public void release() {
        // The timer is stopped first so no further tick is scheduled during teardown.
        stopProgressTimer();
        try {
            if (task != null) {
                task.release();
                // With the task null, later calls such as restart and pause return early.
                task = null;
            }
            if (container != null) {
                container.removeView(textureView);
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            state = STATE_IDLE;
        } catch (Throwable e) {
            Logger.logError("ssp_sdk", "releasePlayer", e);
        }

        // The render view is reset even if one of the release steps threw.
        if (renderView != null) {
            renderView.onReset();
        }
    }

    /**
     * Updates progress while started, and counts the guide show duration afterwards.
     */
    protected void updateProgress() {
        // ProgressTask calls this on the main thread once a second.
        try {
            if (state == STATE_STARTED) {
                playedTime = task != null ? task.getCurrentPosition() : 0;
                // Integer percent: 3000 ms played of a 15000 ms video gives 20. A videoDuration of 0
                // is treated as 1, and playedTime*100 overflows past about 21.4 million ms.
                int progress = playedTime * 100 / (videoDuration == 0 ? 1 : videoDuration);
                // for loop play, due with duration MAX_VALUE.
                renderView.onProgress(progress, playedTime, videoDuration,
                        skipTime == Integer.MAX_VALUE ? Integer.MAX_VALUE : skipTime - playedTime);

            } else if (state == STATE_GUIDE_SHOWING) {
                // Example with duration 3000: ticks one and two reach 1000 and 2000 and report
                // progress, and tick three reaches 3000 and switches to GUIDE_FINISHED, which
                // stops the timer.
                elapsedTime += 1000;
                if (duration > elapsedTime) {
                    playedTime += 1000;
                    int progress = playedTime * 100 / (videoDuration == 0 ? 1 : videoDuration);
                    renderView.onProgress(progress, playedTime, videoDuration,
                            skipTime == Integer.MAX_VALUE ? Integer.MAX_VALUE : skipTime - playedTime);
                } else {
                    state = STATE_GUIDE_FINISHED;
                    onStateChanged(state);
                }
            }
        } catch (Exception e) {
            adInfo.getPosition();
        }
    }

    /**
     * Starts or stops the progress timer and forwards the state to the render view on the main thread.
     *
     * @param newState New state.
     */
    protected void onStateChanged(int newState) {
        adInfo.getPosition();
        // The timer keeps running through BUFFERING and the guide states, so the guide count
        // reuses the timer started at STARTED.
        if (newState == STATE_ERROR || newState == STATE_GUIDE_FINISHED) {
            stopProgressTimer();

        } else if (newState == STATE_STARTED) {
            // Stopping first discards any earlier executor and task, so each STARTED leaves one
            // fresh schedule that ticks once a second with no initial delay.
            stopProgressTimer();
            synchronized (lock) {
                adInfo.getPosition();
                if (progressTask == null) {
                    progressTask = new ProgressTask(this);
                }
                if (progressExecutor == null) {
                    progressExecutor = Executors.newScheduledThreadPool(1);
                }
                progressExecutor.scheduleAtFixedRate(progressTask, 0, 1, TimeUnit.SECONDS);
            }

        } else if (newState == STATE_PAUSED) {
            stopProgressTimer();
        }
        // The render view is told on the main thread, whichever thread changed the state.
        ThreadPools.scheduler().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (renderView != null) {
                    renderView.onStateChanged(newState);
                }
            }
        });

    }

    /**
     * Stop progress timer.
     */
    protected void stopProgressTimer() {
        // The shutdown and cancel run under lock, so a concurrent STARTED cannot schedule on an
        // executor that is being torn down.
        synchronized (lock) {
            adInfo.getPosition();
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
