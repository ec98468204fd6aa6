/*
 * Runs every MediaPlayer operation on one worker handler, and turns the player's callbacks into
 * state changes on a PlayerHolder's video, which run on a shared event pool. The constructor posts
 * player creation first, so each operation posted later finds the player already built; position
 * and duration are instead read directly on the caller's thread. A timeout message on a separate
 * handler limits both preparing and buffering. setDataSource and buffering start arm it;
 * onPrepared, buffering end, reset, stop and release cancel it. When it fires it is reported
 * through onError as MEDIA_ERROR_TIMED_OUT. Each reported error either reloads the video for a
 * retry or sets ERROR and tracks a failure event.
 */
package com.norvabex.sspsdk.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.Logger;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a MediaPlayer and runs its calls on a worker handler.
 */
class AsyncMediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = "ssp_media";
    private static final String TAG_PLAYER = "ssp_player";
    private static final int WHAT_PREPARE_TIMEOUT = 110;
    /**
     * Static, so a value set through setTimeoutMs on any instance applies to every instance. It is
     * the delay for both the prepare and the buffering timeout, 20000 ms unless changed.
     */
    private static int prepareTimeoutMs = 20000;
    /**
     * The timeout handler for preparing and buffering.
     */
    private final Handler timeoutHandler;
    /**
     * Single queue on which the MediaPlayer is created and every operation except the two getters
     * runs, so operations run in the order they were called.
     */
    private final Handler workHandler;
    /**
     * Set by setDataSource before its task is queued, and used only to label log lines.
     */
    int sessionId = 0;
    /**
     * Every callback task casts this to PlayerHolder and drives its video's state. When it is
     * null, callbacks do nothing except the timeout handling in onInfo, and onError still returns
     * true.
     */
    private PlayerEvents listener = null;
    /**
     * Built on the work handler after construction and set to null by release. Until the init task
     * runs, the getters see null and return 0.
     */
    MediaPlayer mediaPlayer = null;

    /**
     * Set when the prepare or buffering timeout fires, and cleared by each setDataSource whose
     * prepareAsync call returned. While it is set, a late onPrepared is ignored, so a timed-out
     * load does not move on to PREPARING.
     */
    private final AtomicBoolean errorOccurred = new AtomicBoolean(false);

    AsyncMediaPlayer(PlayerEvents listener) {
        // Timeout messages are handled on the player callback looper rather than on the work
        // handler's looper.
        this.timeoutHandler = new Handler(ThreadPools.playerCallbackLooper()) {

            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case AsyncMediaPlayer.WHAT_PREPARE_TIMEOUT:
                        handleTimeout(AsyncMediaPlayer.this);
                        break;
                    default:
                        break;
                }
            }
        };
        this.listener = listener;
        this.workHandler = new Handler(ThreadPools.playerCallbackBackupLooper());
        // Posted first on the work handler, so it runs before any task posted by later calls.
        initPlayer();
    }

    private void initPlayer() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setOnPreparedListener(AsyncMediaPlayer.this);
                mediaPlayer.setOnCompletionListener(AsyncMediaPlayer.this);
                mediaPlayer.setOnBufferingUpdateListener(AsyncMediaPlayer.this);
                mediaPlayer.setOnErrorListener(AsyncMediaPlayer.this);
                mediaPlayer.setOnInfoListener(AsyncMediaPlayer.this);
                mediaPlayer.setOnVideoSizeChangedListener(AsyncMediaPlayer.this);
            }
        });
    }

    private void cancelTimeout() {
        if (timeoutHandler.hasMessages(WHAT_PREPARE_TIMEOUT)) {
            timeoutHandler.removeMessages(WHAT_PREPARE_TIMEOUT);
        }
    }

    /**
     * onError：handle timeout check.
     *
     * @param player player
     */
    static void handleTimeout(AsyncMediaPlayer player) {
        // The flag is set before onError, so an onPrepared that arrives after the deadline is
        // dropped instead of advancing the state.
        player.errorOccurred.set(true);
        // Timeouts are reported with what = MEDIA_ERROR_TIMED_OUT and extra = 0.
        player.onError(player.mediaPlayer, MediaPlayer.MEDIA_ERROR_TIMED_OUT, 0);
    }

    /**
     * set the surface.
     *
     * @param surface surface
     */
    void setSurface(final Surface surface) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.setSurface(surface);
                    }
                } catch (Exception e) {
                    Logger.logError(TAG, sessionId + ", start: " , e);
                }
            }
        });
    }

    /**
     * Non-positive values are ignored and the previous timeout stays; for example 0 or -5 keep
     * 20000.
     */
    void setTimeoutMs(int timeoutMs) {
        if (timeoutMs > 0) {
            prepareTimeoutMs = timeoutMs;
        }
    }

    /**
     * The datasource adapter.
     *
     * @param sessionId session ID
     * @param data media uri
     */
    void setDataSource(final int sessionId, @NonNull final String data) {
        // Stored on the caller's thread before the task is queued, so tasks still queued for an
        // earlier source already log the new ID.
        this.sessionId = sessionId;
        Logger.logError(TAG_PLAYER, sessionId + ", data: " + data, null);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        HashMap<String, String> headers = new HashMap<>();
                        // The User-Agent joins the device user agent, the QYPlayer/Android tag and
                        // the app version name.
                        headers.put("User-Agent", DeviceInfo.getInstance().getUserAgent()
                                + ";QYPlayer/Android/"
                                + DeviceInfo.getInstance().getAppVersionName());

                        mediaPlayer.setDataSource(
                                AppContext.getAppContext(), Uri.parse(data), headers);
                        // Preparing starts here, so callers do not need prepare after setting a
                        // source.
                        mediaPlayer.prepareAsync();

                        // Reached only if prepareAsync returned; a source that throws goes to the
                        // catch, is reported with what -1 and never arms the timer. Removing
                        // before sending keeps a single pending timeout. With the default value,
                        // onPrepared must arrive within 20000 ms or the load is reported as timed
                        // out.
                        errorOccurred.set(false);
                        timeoutHandler.removeMessages(WHAT_PREPARE_TIMEOUT);
                        timeoutHandler.sendEmptyMessageDelayed(
                                WHAT_PREPARE_TIMEOUT, prepareTimeoutMs);
                    } else {
                        // A null player here means release already ran; this is reported as a
                        // generic failure with what -1.
                        onError(mediaPlayer, -1, 0);
                    }
                } catch (Exception e) {
                    Logger.logError(TAG, sessionId + ", setDataSource: " , e);
                    onError(mediaPlayer, -1, 0);
                }
            }
        });
    }

    /**
     * prepare async.
     */
    public void prepare() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.prepareAsync();
                    }
                } catch (Exception e) {
                    Logger.logError(TAG, sessionId + ", prepareAsync: " , e);
                    onError(mediaPlayer, -1, 0);
                }
            }
        });
    }

    /**
     * start playback.
     */
    void start() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                    }
                } catch (Exception e) {
                    Logger.logError(TAG, sessionId + ", start: " , e);
                    onError(mediaPlayer, -1, 0);
                }
            }
        });
    }

    /**
     * reset.
     */
    void reset() {
        // Cancelled at once on the caller's thread, not in the queued task, so a pending timeout
        // cannot fire while the reset waits in the queue.
        cancelTimeout();
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.reset();
                    }
                } catch (Exception e) {
                    Logger.logError(TAG, sessionId + ", reset: " , e);
                    onError(mediaPlayer, -1, 0);
                }
            }
        });
    }

    /**
     * pause.
     */
    void pause() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                    }
                } catch (Exception e) {
                    Logger.logError(TAG, sessionId + ", start: " , e);
                    onError(mediaPlayer, -1, 0);
                }
            }
        });
    }

    /**
     * set the volume; zero mutes, any other value plays at full volume.
     */
    void setVolume(float volume) {
        workHandler.post(new SetVolumeTask(this, volume));
    }

    /**
     * seek.
     *
     * @param position the position to seek
     */
    void seekTo(final long position) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        // API 26 and above seek to the closest frame using the long position;
                        // older versions take an int, so the position is narrowed by the cast.
                        if (Build.VERSION.SDK_INT >= 26) {
                            mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
                        } else {
                            mediaPlayer.seekTo((int) position);
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(TAG, sessionId + ", start: " , e);
                    onError(mediaPlayer, -1, 0);
                }
            }
        });
    }

    /**
     * stop.
     */
    void stop() {
        cancelTimeout();
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Failures here are only logged and are not reported through onError.
                    mediaPlayer.stop();
                } catch (Exception e) {
                    Logger.logError(TAG, sessionId + ", stop: " , e);
                }
            }
        });
    }

    /**
     * release.
     */
    void release() {
        cancelTimeout();
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaPlayer.setSurface(null);
                    mediaPlayer.release();
                } catch (Exception e) {
                    Logger.logError(TAG, sessionId + ", release: " , e);
                }
                // Cleared even when release threw, so later queued tasks skip the player and the
                // getters return 0.
                mediaPlayer = null;
            }
        });
    }

    /**
     * get playing position.
     *
     * @return position
     */
    int getCurrentPosition() {
        try {
            // Read on the calling thread, not through the work queue; returns 0 before the player
            // exists, after release, and on any exception.
            return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            Logger.logError(TAG, sessionId + ", getCurrentPosition: ", e);
            return 0;
        }
    }

    /**
     * @return the duration
     */
    int getDuration() {
        try {
            return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
        } catch (Exception e) {
            Logger.logError(TAG, sessionId + ", getDuration: ", e);
            return 0;
        }
    }

    /**
     * onPrepared.
     *
     * @param mp player
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Dropped once a timeout has already reported an error, so the state does not move
        // forward.
        if (listener == null || errorOccurred.get()) {
            return;
        }
        // The prepare timeout is cancelled on the callback thread before dispatching, so it cannot
        // fire while the state task waits in the pool.
        timeoutHandler.removeMessages(WHAT_PREPARE_TIMEOUT);
        ThreadPools.eventPool().execute(new Runnable() {
            @Override
            public void run() {
                PlayerHolder playerHolder = (PlayerHolder) listener;
                // The video is marked as playing before any state change is announced.
                playerHolder.video.playing.set(true);

                playerHolder.video.adInfo.getPosition();

                int lastState = playerHolder.video.state;
                // PAUSED is kept as is. Otherwise the state moves to PREPARING and, only when the
                // surface is ready, on to PREPARED, notifying listeners at each step.
                if (playerHolder.video.state != TextureVideoPlayer.STATE_PAUSED) {
                    playerHolder.video.state = TextureVideoPlayer.STATE_PREPARING;
                    playerHolder.video.onStateChanged(playerHolder.video.state);

                    if (playerHolder.video.surfaceReady.get()) {
                        playerHolder.video.state = TextureVideoPlayer.STATE_PREPARED;
                        playerHolder.video.onStateChanged(playerHolder.video.state);
                    }
                }
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            ThreadPools.eventPool().execute(new Runnable() {
                @Override
                public void run() {
                    PlayerHolder playerHolder = (PlayerHolder) listener;
                    // Listeners always see COMPLETED first, then GUIDE_SHOWING when a duration is
                    // known (greater than 0), else GUIDE_FINISHED.
                    playerHolder.video.state = TextureVideoPlayer.STATE_COMPLETED;
                    playerHolder.video.onStateChanged(playerHolder.video.state);

                    playerHolder.video.adInfo.getPosition();

                    if (playerHolder.video.duration > 0) {
                        playerHolder.video.state = TextureVideoPlayer.STATE_GUIDE_SHOWING;
                    } else {
                        playerHolder.video.state = TextureVideoPlayer.STATE_GUIDE_FINISHED;
                    }
                    playerHolder.video.onStateChanged(playerHolder.video.state);
                }
            });
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, final int percent) {
        if (listener != null) {
            ThreadPools.eventPool().execute(new Runnable() {
                @Override
                public void run() {
                    PlayerHolder playerHolder = (PlayerHolder) listener;
                    playerHolder.video.adInfo.getPosition();
                }
            });
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, final int what, final int extra) {
        if (listener != null) {
            ThreadPools.eventPool().execute(new Runnable() {
                @Override
                public void run() {
                    PlayerHolder playerHolder = (PlayerHolder) listener;

                    Logger.logError(TAG_PLAYER, playerHolder.video.adInfo.getPosition()
                            + ", onError ——> STATE_ERROR ———— what：" + what
                            + ", extra: " + extra, null);

                    // Errors with -38 in either code are only logged; no state change, retry or
                    // tracking follows.
                    if (what == -38 || extra == -38) {
                        return;
                    }

                    AdEvent eventType = AdEvent.AD_EVENT_FAILURE_HTTP_ERROR;
                    // Only MEDIA_ERROR_TIMED_OUT is tracked as a timeout. Every other code is
                    // tracked as an HTTP error.
                    if (what == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                        eventType = AdEvent.AD_EVENT_FAILURE_TIMEOUT;
                    }

                    // The task is reset in both branches, before the retry decision is made.
                    if (playerHolder.video.task != null) {
                        playerHolder.video.task.reset();
                    }

                    // On retry the video is reloaded and no failure is tracked. Otherwise ERROR
                    // is set, the event is tracked with pec = what and pem = extra, and listeners
                    // are notified last.
                    if (playerHolder.video.task != null && TextureVideoPlayer.canRetry(playerHolder.video, playerHolder.video.retryIndex, eventType)) {
                        playerHolder.video.loadVideo();
                    } else {
                        playerHolder.video.state = TextureVideoPlayer.STATE_ERROR;

                        HashMap<String, String> params = new HashMap<>();
                        params.put("pec", String.valueOf(what));
                        params.put("pem", String.valueOf(extra));

                        AdEventDispatcher.getInstance().trackCreativeEvent(playerHolder.video.adInfo, eventType, params);

                        playerHolder.video.onStateChanged(playerHolder.video.state);
                    }
                }
            });
        }

        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion; this holds even when no listener is set.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, final int what, final int extra) {
        if (listener != null) {
            ThreadPools.eventPool().execute(new Runnable() {
                @Override
                public void run() {
                    PlayerHolder playerHolder = (PlayerHolder) listener;
                    playerHolder.video.adInfo.getPosition();
                    final int lastState = playerHolder.video.state;
                    // Rendering start moves the state to STARTED whatever the previous state was.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        // 渲染视频数据时回调
                        playerHolder.video.state = TextureVideoPlayer.STATE_STARTED;
                        playerHolder.video.onStateChanged(playerHolder.video.state);

                        playerHolder.video.adInfo.getPosition();
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        // 缓冲，buffering扭转前状态
                        if ((playerHolder.video.state != TextureVideoPlayer.STATE_PAUSED) &&
                                (playerHolder.video.state != TextureVideoPlayer.STATE_BUFFERING_PAUSED)) {
                            // Buffering that begins while paused becomes BUFFERING_PAUSED, so that
                            // buffering end returns to PAUSED rather than STARTED.
                            playerHolder.video.state = TextureVideoPlayer.STATE_BUFFERING;
                            playerHolder.video.adInfo.getPosition();
                        } else {
                            playerHolder.video.state = TextureVideoPlayer.STATE_BUFFERING_PAUSED;
                            playerHolder.video.adInfo.getPosition();
                        }
                        playerHolder.video.onStateChanged(playerHolder.video.state);
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        // 缓冲，buffering完成
                        if (playerHolder.video.state == TextureVideoPlayer.STATE_BUFFERING) {
                            playerHolder.video.state = TextureVideoPlayer.STATE_STARTED;
                            playerHolder.video.onStateChanged(playerHolder.video.state);

                            playerHolder.video.adInfo.getPosition();
                        }
                        // Checked after the first branch, which can only leave STARTED, so at most
                        // one of the two transitions happens per event.
                        if (playerHolder.video.state == TextureVideoPlayer.STATE_BUFFERING_PAUSED) {
                            playerHolder.video.state = TextureVideoPlayer.STATE_PAUSED;
                            playerHolder.video.onStateChanged(playerHolder.video.state);

                            playerHolder.video.adInfo.getPosition();
                        }
                    } else if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
                        // Not-seekable and all other info codes only read the ad position and
                        // leave the state unchanged.
                        playerHolder.video.adInfo.getPosition();
                    } else {
                        playerHolder.video.adInfo.getPosition();
                    }
                }
            });
        }

        // Buffering gets the same limit as preparing. If buffering lasts longer than
        // prepareTimeoutMs, it is reported as a MEDIA_ERROR_TIMED_OUT error.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            // Runs on the callback thread outside the listener check, so the timer applies even
            // when no listener is set. Buffering end removes every pending timeout message,
            // including one armed by setDataSource.
            timeoutHandler.sendEmptyMessageDelayed(WHAT_PREPARE_TIMEOUT, prepareTimeoutMs);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            timeoutHandler.removeMessages(WHAT_PREPARE_TIMEOUT);
        }
        // Returning false reports the info as not handled.
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, final int width, final int height) {
        if (listener != null) {
            ThreadPools.eventPool().execute(new Runnable() {
                @Override
                public void run() {
                    PlayerHolder playerHolder = (PlayerHolder) listener;
                    // The render view is resized first, on the event thread; SizeChangeTask then
                    // runs on its own on the scheduler.
                    if (playerHolder.video.renderView != null) {
                        playerHolder.video.renderView.onVideoSizeChanged(width, height);
                    }

                    ThreadPools.scheduler().execute(new SizeChangeTask(playerHolder, width, height));

                    playerHolder.video.adInfo.getPosition();
                }
            });
        }
    }
}
