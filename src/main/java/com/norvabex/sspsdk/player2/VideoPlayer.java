/*
 * Wraps a single MediaPlayer for an ad video and routes its callbacks to a VideoAdView, reached by
 * casting the owner to VideoAdView.PlayerListener, so the owner must be of that type. The usual
 * order is bindAd to set the primary URL, prepare to start asynchronous preparation, and then
 * onPrepared applies any pending seek and mute and starts playback when the view's playbackStatus
 * is 3. Callbacks also update the view's state fields, cover image and volume listening, and
 * forward events to its adListener. retry switches to the fallback URL, resetting and preparing
 * the player itself.
 */
package com.norvabex.sspsdk.player2;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.View;

import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.Logger;

import java.util.HashMap;

/**
 * video player
 *
 */
class VideoPlayer {
    /**
     * Every listener callback casts this to VideoAdView.PlayerListener to reach the view.
     */
    private final PlayerCallback owner;
    private final MediaPlayer mediaPlayer;
    private final MediaListener listener;
    private int playId;
    private String videoUrl;
    private String fallbackUrl;
    /**
     * Counts setUrl calls since bindAd; 0 selects the primary URL, any higher value the fallback.
     */
    private int urlIndex = 0;
    private int[] bitrates;
    /**
     * Rebuilt by each bindAd and sent with every data source request.
     */
    private HashMap<String, String> headers;

    class MediaListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            final VideoAdView videoAdView = ((VideoAdView.PlayerListener) owner).adView;
            videoAdView.volume = percent;
            if (videoAdView.adListener != null) {
                videoAdView.adListener.onBufferingUpdate(videoAdView.adData, percent);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            final VideoAdView videoAdView = ((VideoAdView.PlayerListener) owner).adView;
            if (videoAdView.coverImage != null) {
                videoAdView.coverImage.setVisibility(View.VISIBLE);
            }
            // The cover image is shown again on completion and error and hidden at render start.
            videoAdView.playerState = 5;
            videoAdView.stopVolumeListening();
            if (videoAdView.adListener != null) {
                videoAdView.adListener.onCompletion(videoAdView.adData);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not go on to call
            // onCompletion; for this code no state, callback or tracking changes.
            if (what == -38) {
                // not to handle this.
                return true;
            }

            final VideoAdView videoAdView = ((VideoAdView.PlayerListener) owner).adView;
            if (videoAdView.coverImage != null) {
                videoAdView.coverImage.setVisibility(View.VISIBLE);
            }
            videoAdView.playerState = -1;
            videoAdView.stopVolumeListening();
            if (videoAdView.adListener != null) {
                videoAdView.adListener.onError(videoAdView.adData, what, extra);
            }

            // Failure tracking fires only while loadingSent is 1 and moves it to 2, so repeated
            // errors report once.
            if (videoAdView.loadingSent == 1) {
                videoAdView.loadingSent = 2;
                HashMap<String, String> methodExt = new HashMap<>(2);
                methodExt.put("pec", String.valueOf(what));
                methodExt.put("pem", String.valueOf(extra));
                methodExt.put("url", videoAdView.adData.getUrl());
                AdEventDispatcher.getInstance().trackCreativeEvent(videoAdView.adData,
                        AdEvent.AD_EVENT_FAILURE_HTTP_ERROR, methodExt);
            }
            // Returning true keeps MediaPlayer from also calling onCompletion after an error.
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            final VideoAdView videoAdView;
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                videoAdView = ((VideoAdView.PlayerListener) owner).adView;
                if (videoAdView.coverImage != null) {
                    videoAdView.coverImage.setVisibility(View.GONE);
                }
                videoAdView.playerState = 3;
                videoAdView.startVolumeListening();
                if (videoAdView.adListener != null) {
                    // The first render start while the flag is false sets it and reports
                    // onRenderStart; later render starts report onRenderResume until the flag is
                    // cleared elsewhere.
                    if (videoAdView.resetPending.compareAndSet(false, true)) {
                        videoAdView.adListener.onRenderStart(videoAdView.adData);
                    } else {
                        videoAdView.adListener.onRenderResume(videoAdView.adData);
                    }
                }
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                videoAdView = ((VideoAdView.PlayerListener) owner).adView;
                if (videoAdView.adListener != null) {
                    videoAdView.adListener.onBufferingStart(videoAdView.adData);
                }
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                videoAdView = ((VideoAdView.PlayerListener) owner).adView;
                if (videoAdView.adListener != null) {
                    videoAdView.adListener.onBufferingEnd(videoAdView.adData);
                }
            }
            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            VideoAdView videoAdView = ((VideoAdView.PlayerListener) owner).adView;
            videoAdView.playPosition = 0;
            videoAdView.duration = videoAdView.player.getDuration();
            videoAdView.playerState = 2;
            // A stored seek position is applied only when positive, so 0 keeps playback at the
            // start.
            if (videoAdView.pendingSeekPosition > 0) {
                videoAdView.player.seekTo(videoAdView.pendingSeekPosition);
            }
            if (videoAdView.muted) {
                videoAdView.player.setMuted(true);
            }

            if (videoAdView.adListener != null) {
                videoAdView.adListener.onPrepared(videoAdView.adData);
            }

            // Preparation alone does not start playback; the view's playbackStatus decides.
            if (videoAdView.playbackStatus == 3) {
                videoAdView.player.start();
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            final VideoAdView videoAdView = ((VideoAdView.PlayerListener) owner).adView;
            videoAdView.containerWidth = width;
            videoAdView.containerHeight = height;
            videoAdView.videoView.setVideoSize(width, height);
        }
    }

    /**
     * The MediaPlayer is created once here; each of the six listener interfaces is served by the
     * same MediaListener.
     */
    VideoPlayer(PlayerCallback owner) {
        this.owner = owner;
        this.listener = new MediaListener();

        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnBufferingUpdateListener(listener);
        mediaPlayer.setOnErrorListener(listener);
        mediaPlayer.setOnInfoListener(listener);
        mediaPlayer.setOnVideoSizeChangedListener(listener);
    }

    /**
     * The first call after bindAd only sets the primary URL and leaves preparation to the caller;
     * later calls reset the player, set the fallback URL and prepare it here. For example, bindAd
     * sets urlIndex to 1 using the primary URL, and each retry after that resets and uses the
     * fallback.
     */
    private void setUrl() {
        int bitRate = 0;
        if (bitrates != null && bitrates.length > urlIndex) {
            bitRate = bitrates[urlIndex];
        }

        try {
            // Post-increment: the test reads the old value, so only the first call takes this
            // branch.
            if (urlIndex++ == 0) {
                // use standard url at first time
                mediaPlayer.setDataSource(AppContext.getAppContext(), Uri.parse(videoUrl), headers);
            } else {
                // use fallback url next time.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(AppContext.getAppContext(), Uri.parse(fallbackUrl), headers);
                prepare();
            }
        } catch (Exception e) {
            Logger.logError("ssp_player_", playId + " setUrl", e);
            // A failed data source is reported through the same onError path as player errors, so
            // the view state and tracking update as for a playback failure.
            listener.onError(mediaPlayer, -999, -1);
        }
    }

    void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    /**
     * Bind video url to current player.
     *
     */
    void bindAd(AdItem ad) {
        // Resetting the counter makes a newly bound ad start with its primary URL.
        urlIndex = 0;
        playId = ad.getPosition();
        videoUrl = ad.getUrl();
        fallbackUrl = ad.getPlayableUrl();
        bitrates = ad.getVideoPlayerTimeOutConfig();

        headers = new HashMap<>(1);
        headers.put("User-Agent",
                DeviceInfo.getInstance().getUserAgent() + ";QYPlayer/Android/" + DeviceInfo.getInstance().getAppVersionName());

        setUrl();
    }

    /**
     * Prepare player.
     *
     */
    void prepare() {
        // Does nothing when no primary URL is bound, including on the fallback path.
        if (videoUrl != null) {
            try {
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                // prepareAsync throws when the player is in the wrong state; the failure goes
                // through onError instead of reaching the caller.
                listener.onError(mediaPlayer, -999, -1);
            }
        }
    }

    /**
     * Start player.
     *
     */
    void start() {
        mediaPlayer.start();
    }

    /**
     * Pause player.
     *
     */
    void pause() {
        mediaPlayer.pause();
    }

    /**
     * Release player.
     *
     */
    void release() {
        // A released MediaPlayer cannot be reused, and this class never creates another, so this
        // instance is finished after the call.
        mediaPlayer.release();
    }

    /**
     * Retry player.
     *
     */
    void retry() {
        setUrl();
    }

    /**
     * Set player is muted.
     *
     */
    void setMuted(boolean muted) {
        // These are scalars applied on top of the music stream volume: 0 silences, 1 plays at the
        // stream level.
        if (muted) {
            mediaPlayer.setVolume(0.0f, 0.0f);
        } else {
            mediaPlayer.setVolume(1.0f, 1.0f);
        }
    }

    boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Use Android official way to seek video.
     *
     * @param msec the offset in milliseconds from the start of the video.
     */
    void seekTo(long msec) {
        // On API 26 and later SEEK_CLOSEST seeks to the nearest frame rather than a sync frame;
        // older versions take an int millisecond offset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.seekTo(msec, MediaPlayer.SEEK_CLOSEST);
        } else {
            mediaPlayer.seekTo((int) msec);
        }
    }

    /**
     * Get duration of the video.
     *
     */
    int getDuration() {
        // MediaPlayer returns -1 when no duration is available, for example before preparation
        // completes.
        return mediaPlayer.getDuration();
    }

    /**
     * Get current seek position of the video.
     *
     */
    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }
}
