/*
 * Wraps one android.media.MediaPlayer in a small state machine for AdVideoView. currentState
 * tracks what the player has reached, while targetState records what the caller last asked for.
 * Start, pause and seek requests made before the asynchronous preparation finishes are applied
 * later in onPrepared or onSeekComplete. openVideo resets the player, installs the internal
 * listeners, sets the data source and display and calls prepareAsync; the listeners then update
 * the state and forward events to the callbacks the view set. release frees the player, and
 * updateDisplay or openVideo create a new one on demand.
 */
package com.norvabex.sspsdk.media.cache;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.norvabex.sspsdk.util.Logger;

import java.io.IOException;

@SuppressWarnings({"PMD.OnOffSimilarity", "PMD.TooManyMethods", "PMD.StdCyclomaticComplexity"})
class MediaPlayerManager {

    private Context context;
    private Uri sourceUri;
    private MediaPlayer mediaPlayer;

    private MediaPlayer.OnPreparedListener preparedCallback;
    private MediaPlayer.OnCompletionListener completionCallback;
    private MediaPlayer.OnErrorListener errorCallback;
    private VideoSizeCallback sizeCallback;

    // One of the PLAYER_STATE values; isInPlaybackState decides from it whether MediaPlayer calls
    // are made.
    private int currentState = PLAYER_STATE_IDLE;
    // The requested state, applied once the player is ready; AdVideoView reads it in
    // surfaceChanged to resume playback.
    private int targetState = PLAYER_STATE_IDLE;

    private int videoWidth;
    private int videoHeight;
    // Position saved by seekTo while the player is not ready; -1 means no pending seek.
    private int seekPosition = -1;

    private int bufferPercent;
    private boolean prepared;
    private boolean ready;
    private boolean hasVideoSize;

    private static final int PLAYER_STATE_ERROR = -1;
    private static final int PLAYER_STATE_IDLE = 0;
    private static final int PLAYER_STATE_PREPARING = 1;
    private static final int PLAYER_STATE_PREPARED = 2;
    // Package-visible so AdVideoView can compare getTargetState against it.
    static final int PLAYER_STATE_STARTED = 3;
    private static final int PLAYER_STATE_PAUSED = 4;
    private static final int PLAYER_STATE_COMPLETED = 5;
    private static final int PLAYER_STATE_SEEKING = 6;

    // Receives the video's pixel size on prepare and on each size change.
    interface VideoSizeCallback {
        void onSizeChanged(int videoWidth, int videoHeight);
    }

    private final MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer player, int percent) {
            bufferPercent = percent;
        }
    };

    private final MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            currentState = PLAYER_STATE_COMPLETED;
            // Both states become completed, so a later surfaceChanged does not restart playback.
            targetState = PLAYER_STATE_COMPLETED;

            if (completionCallback != null) {
                completionCallback.onCompletion(player);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            currentState = PLAYER_STATE_PREPARED;

            prepared = true;
            ready = true;
            hasVideoSize = true;

            videoWidth = player.getVideoWidth();
            videoHeight = player.getVideoHeight();
            if (sizeCallback != null) {
                sizeCallback.onSizeChanged(videoWidth, videoHeight);
            }

            // A seek requested before preparation is issued first, and targetState is set to
            // started so onSeekComplete then starts playback.
            if (targetState == PLAYER_STATE_SEEKING && seekPosition >= 0) {
                seekTo(seekPosition);
                targetState = PLAYER_STATE_STARTED;
            } else if (targetState == PLAYER_STATE_STARTED) {
                start();
            }

            // The view's listener runs only after any pending start or seek has been issued.
            if (preparedCallback != null) {
                preparedCallback.onPrepared(player);
            }
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer player) {
            if (targetState == PLAYER_STATE_STARTED) {
                start();
                // After starting, targetState moves to completed, so a later surfaceChanged will
                // not call start again.
                targetState = PLAYER_STATE_COMPLETED;
            }
        }
    };

    private final MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            currentState = PLAYER_STATE_ERROR;
            targetState = PLAYER_STATE_ERROR;

            if (errorCallback != null) {
                errorCallback.onError(player, what, extra);
            }

            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
            videoWidth = player.getVideoWidth();
            videoHeight = player.getVideoHeight();
            if (sizeCallback != null) {
                sizeCallback.onSizeChanged(videoWidth, videoHeight);
            }
        }
    };

    public void setContext(Context context) {
        this.context = context;
        // Resets both states; the MediaPlayer itself is created in openVideo.
        currentState = PLAYER_STATE_IDLE;
        targetState = PLAYER_STATE_IDLE;
    }

    void setSizeCallback(VideoSizeCallback callback) {
        this.sizeCallback = callback;
    }

    void setErrorCallback(MediaPlayer.OnErrorListener listener) {
        this.errorCallback = listener;
    }

    void setPreparedCallback(MediaPlayer.OnPreparedListener listener) {
        this.preparedCallback = listener;
    }

    public void release(boolean clearTargetState) {
        try {
            if (mediaPlayer != null) {
                // If reset or release throws, the player reference and both states are left as
                // they were.
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                currentState = PLAYER_STATE_IDLE;
                // Keeping targetState lets a reopened player resume: after release(false), a
                // started target is applied again in onPrepared.
                if (clearTargetState) {
                    targetState = PLAYER_STATE_IDLE;
                }
            }
        } catch (Exception e) {
        }
    }

    void openVideo(Uri uri, SurfaceHolder surfaceHolder, Surface surface) {
        sourceUri = uri;

        // Created lazily here, including after release has cleared it.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        // A call during preparation only records the new URI; the running preparation is not
        // restarted.
        if (currentState == PLAYER_STATE_PREPARING) {
            return;
        }

        try {
            // reset returns a reused player to its idle state, so a new data source can be set.
            mediaPlayer.reset();
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnSeekCompleteListener(seekListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);

            // URIs starting with "http" are passed as strings; every other URI is resolved through
            // the context.
            if (sourceUri.toString().startsWith("http")) {
                mediaPlayer.setDataSource(sourceUri.toString());
            } else {
                mediaPlayer.setDataSource(context, sourceUri);
            }

            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            if (surface != null) {
                mediaPlayer.setSurface(surface);
                // The caller's Surface is released right after being handed to the player.
                surface.release();
            }

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();

            // The state changes only after prepareAsync returns, so a failure above never leaves
            // the manager in preparing.
            currentState = PLAYER_STATE_PREPARING;
        } catch (IOException ioe) {
            Logger.logError("ssp_splash_manager", "IamgeMaxAdVideoView on open video IOException error", null);
            // Only the IOException path notifies the error listener, which also sets targetState
            // to error and calls the view's callback.
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_IO,
                    MediaPlayer.MEDIA_ERROR_IO);
            currentState = PLAYER_STATE_ERROR;
        } catch (IllegalStateException ise) {
            Logger.logError("ssp_splash_manager", "IamgeMaxAdVideoView on open video IllegalStateException error", null);
            currentState = PLAYER_STATE_ERROR;
        } catch (IllegalArgumentException exception) {
            Logger.logError("ssp_splash_manager", "IamgeMaxAdVideoView on open video "
                    + "IllegalArgumentException error", null);
            // For this one message the player is reopened from the URI alone, without a display or
            // surface, after installing the listeners again.
            if ("The surface has been released".equals(exception.getMessage())) {
                if (mediaPlayer == null) {
                    currentState = PLAYER_STATE_ERROR;
                } else {
                    try {
                        mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
                        mediaPlayer.setOnCompletionListener(internalCompletionListener);
                        mediaPlayer.setOnErrorListener(internalErrorListener);
                        mediaPlayer.setOnSeekCompleteListener(seekListener);
                        mediaPlayer.setOnPreparedListener(internalPreparedListener);
                        mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);

                        mediaPlayer.reset();
                        // The retry always uses the context form of setDataSource, even for http
                        // URIs.
                        mediaPlayer.setDataSource(context, sourceUri);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.prepareAsync();

                        currentState = PLAYER_STATE_PREPARING;
                    } catch (IOException ioe) {
                        Logger.logError("ssp_splash_manager", "IamgeMaxAdVideoView"
                                + " on reopen video IOException", null);
                        currentState = PLAYER_STATE_ERROR;
                    } catch (IllegalStateException ise) {
                        Logger.logError("ssp_splash_manager", "IamgeMaxAdVideoView on reopen "
                                + "video IllegalStateException", null);
                        currentState = PLAYER_STATE_ERROR;
                    } catch (IllegalArgumentException ex) {
                        Logger.logError("ssp_splash_manager", "IamgeMaxAdVideoView on reopen video "
                                + "IllegalArgumentException", null);
                        currentState = PLAYER_STATE_ERROR;
                    }
                }
            } else {
                currentState = PLAYER_STATE_ERROR;
            }
        } catch (NullPointerException npe) {
            // Reached, for example, when updateDisplay runs before any URI was set, because
            // sourceUri.toString() throws.
            Logger.logError("ssp_splash_manager", "IamgeMaxAdVideoView have null point ", null);
            currentState = PLAYER_STATE_ERROR;
        }
    }

    void mute() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0, 0);
        }
    }

    // targetState is recorded even when the player cannot start yet, unless a seek is pending.
    // onPrepared or surfaceChanged then starts playback later.
    void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = PLAYER_STATE_STARTED;
        }
        if (isInPlaybackState() || targetState != PLAYER_STATE_SEEKING) {
            targetState = PLAYER_STATE_STARTED;
        }
    }

    void pause() {
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                currentState = PLAYER_STATE_PAUSED;
            }
        }
        // The pause request is kept even if the player is not ready, so onPrepared will not start
        // it.
        targetState = PLAYER_STATE_PAUSED;
    }

    void seekTo(int msec) {
        // When the player is ready the seek is issued now; otherwise it is stored and replayed by
        // onPrepared.
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            currentState = PLAYER_STATE_SEEKING;
        } else {
            this.seekPosition = msec;
            targetState = PLAYER_STATE_SEEKING;
        }
    }

    void updateDisplay(SurfaceHolder surfaceHolder, Surface surface) {
        if (mediaPlayer != null && surfaceHolder != null && surfaceHolder.getSurface() != null
                && surfaceHolder.getSurface().isValid()) {
            mediaPlayer.setDisplay(surfaceHolder);
        } else {
            openVideo(sourceUri, surfaceHolder, surface);
        }
    }

    void clearDisplay() {
        if (mediaPlayer != null) {
            // Clears both display forms, so the player keeps no reference to the destroyed
            // surface.
            mediaPlayer.setDisplay(null);
            mediaPlayer.setSurface(null);
        }
    }

    private boolean isInPlaybackState() {
        // True in the prepared, started, paused, completed and seeking states, the only ones in
        // which start, pause and seekTo call MediaPlayer.
        return mediaPlayer != null && currentState != PLAYER_STATE_ERROR
                && currentState != PLAYER_STATE_IDLE
                && currentState != PLAYER_STATE_PREPARING;
    }

    int getCurrentState() {
        return currentState;
    }

    int getTargetState() {
        return targetState;
    }
}
