/*
 * Shows a video advertisement on a surface and drives playback through a private
 * MediaPlayerManager. setVideoPath turns a local path or an android.resource URI into a URI that
 * the player opens. The SurfaceHolder callbacks attach, refresh and detach the display as the
 * surface comes and goes. Window focus, attach and detach events start, pause or release the
 * player. The manager's targetState lets a start requested before preparation take effect once the
 * video is ready.
 */
package com.norvabex.sspsdk.media.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.RestrictTo;
import android.view.SurfaceHolder;

import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.media.widget.video.ScalableVideoView;

import java.io.File;

/**
 * Video play view.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@SuppressLint("ViewConstructor")
public class AdVideoView extends ScalableVideoView {
    private Uri videoUri;
    /**
     * One player per view; it owns the MediaPlayer and the playback state that the callbacks below
     * consult.
     */
    private final MediaPlayerManager player = new MediaPlayerManager();

    /**
     * Null until surfaceCreated runs; setVideoPath passes whatever holder is current, and a later
     * surfaceCreated attaches the real one.
     */
    private SurfaceHolder surfaceHolder;

    public AdVideoView(Context context, int zoomMode) {
        super(context);
        // Field initializers have already run after super(), so surfaceCallback and
        // videoSizeCallback are non-null when initView registers them.
        initView(context, zoomMode);
        setZOrderMediaOverlay(true);
    }

    private void initView(Context context, int zoomMode) {
        scaleMode = 2;
        getHolder().addCallback(surfaceCallback);
        player.setContext(context);
        player.setSizeCallback(videoSizeCallback);
    }

    public void setErrorListener(MediaPlayer.OnErrorListener listener) {
        player.setErrorCallback(listener);
    }

    public void setPreparedListener(MediaPlayer.OnPreparedListener listener) {
        player.setPreparedCallback(listener);
    }

    public void setVideoPath(String videoUrl) {
        if (AppUtils.isNullOrEmpty(videoUrl)) {
            return;
        }

        String urlString = videoUrl;
        if (urlString.startsWith("/")) {
            File videoFile = new File(urlString);
            if (videoFile.exists() && videoFile.isFile()) {
                urlString = Uri.fromFile(videoFile).toString();
            }
        } else if (urlString.startsWith("android.resource://")) {
            Uri uri = Uri.parse(urlString);
            Uri.Builder builder = new Uri.Builder().scheme("res");
            builder.authority(uri.getAuthority());
            builder.path(uri.getPath());
            urlString = builder.build().toString();
        }

        Uri uri = Uri.parse(urlString);
        videoUri = uri;
        if (uri != null) {
            player.openVideo(videoUri, surfaceHolder, null);
        }
    }

    public void mute() {
        player.mute();
    }

    public void start() {
        player.start();
    }

    public void release(boolean clearTargetState) {
        player.release(clearTargetState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Regaining focus resumes playback, or only records the start request if the player is not
        // prepared yet.
        if (hasWindowFocus) {
            player.start();
        } else {
            player.pause();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also clears targetState, so no pending start survives the detach.
        player.release(true);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        player.start();
    }

    private final MediaPlayerManager.VideoSizeCallback videoSizeCallback =
            new MediaPlayerManager.VideoSizeCallback() {
                @Override
                public void onSizeChanged(int videoWidth, int videoHeight) {
                    // Fired from the player's onPrepared and from each of its size-change events.
                    setVideoSize(videoWidth, videoHeight);
                }
            };

    private final class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceHolder = holder;
            // If the player has no valid display yet, this reopens the current video with the new
            // holder.
            player.updateDisplay(surfaceHolder, null);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            String dbgInfo = "ImageMaxAdVideoView surfaceChanged ,mCurrentState="
                    + player.getCurrentState();
            // Resumes only when a start was requested earlier, e.g. before the surface or the
            // player was ready.
            if (player.getTargetState() == MediaPlayerManager.PLAYER_STATE_STARTED) {
                start();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Detaches the display without releasing the player, so a later surfaceCreated can
            // attach the new surface.
            player.clearDisplay();
        }
    }

    private final SurfaceCallback surfaceCallback = new SurfaceCallback();
}
