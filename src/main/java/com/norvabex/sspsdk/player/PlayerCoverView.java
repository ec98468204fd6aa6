/*
 * Draws a cover over the video made of a cover image, a dimmed loading overlay, a centered 43 dp
 * spinner and a hidden 60 dp play button. They are added in that order, so each is drawn above the
 * one before. State changes from the player show or hide these views and are passed on, with
 * progress, to the callback as a TrueViewCard. The play, pause, stop and volume methods turn user
 * actions into calls on the TextureVideoPlayer given to setPlayer; before setPlayer each of them
 * returns without doing anything.
 */
package com.norvabex.sspsdk.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.overlay.TrueViewCard;
import com.norvabex.sspsdk.ssp.callback.AdCallbackMarker;
import com.norvabex.sspsdk.util.ViewUtils;

@SuppressLint("ViewConstructor")
public class PlayerCoverView extends BaseVideoView {
    private final QYNiceImageView coverImage;
    private final ImageView playButton;
    private final ProgressBar loadingBar;
    private final ImageView loadingOverlay;
    /**
     * Used only for the volume that unmute restores.
     */
    private final VolumeConnectivityMonitor helperView;
    private PlayerControl controller;
    /**
     * Captured once in setPlayer and used by onProgress; onStateChanged instead fetches the
     * callback again on every call.
     */
    private AdCallbackMarker callback;

    /**
     * Default Ctor.
     *
     * @param context for this view
     */
    public PlayerCoverView(Context context, String imageUrl) {
        super(context);
        helperView = new VolumeConnectivityMonitor(context);
        coverImage = new QYNiceImageView(context);
        coverImage.setId(R.id.qy_trueview_cover_img);
        coverImage.loadImage(imageUrl);
        coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.addView(coverImage, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadingOverlay = new ImageView(context);
        loadingOverlay.setId(R.id.qy_loading_overlay_id);
        // A translucent color drawn over the cover image while loading; it is hidden together with
        // the spinner.
        loadingOverlay.setImageResource(R.color.qy_text_color_black_35alpha);
        this.addView(loadingOverlay, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadingBar = new ProgressBar(context);
        loadingBar.setId(R.id.qy_loading_img_id);
        loadingBar.setIndeterminateDrawable(this.getResources().getDrawable(R.drawable.qy_player_loading_1));
        LayoutParams iconParams = new LayoutParams(
                ViewUtils.dpToPx(context, 43.0F), ViewUtils.dpToPx(context, 43.0F));
        iconParams.gravity = Gravity.CENTER;
        this.addView(loadingBar, iconParams);

        playButton = new ImageView(context);
        playButton.setImageResource(R.drawable.qy_ic_player_center_start);
        LayoutParams playBntParams = new LayoutParams(
                ViewUtils.dpToPx(context, 60.0F), ViewUtils.dpToPx(context, 60.0F));
        playBntParams.gravity = Gravity.CENTER;
        // Hidden until the player reports PAUSED.
        playButton.setVisibility(GONE);
        this.addView(playButton, playBntParams);
    }

    private void hideLoading() {
        // Exceptions while hiding are swallowed, so state handling still goes on to show or hide
        // the cover.
        try {
            loadingBar.setVisibility(GONE);
            loadingOverlay.setVisibility(GONE);
        } catch (Exception e) {
        }
    }

    @Override
    public void setPlayer(PlayerControl player) {
        controller = player;
        // The player must be a TextureVideoPlayer; the cast throws otherwise.
        callback = ((TextureVideoPlayer) controller).getCallback();
    }

    @Override
    protected void onStateChanged(int state) {
        // Error and completion show the cover, started hides the cover and play button, and
        // paused shows the play button. Any other state only passes through to the callback.
        switch (state) {
            case TextureVideoPlayer.STATE_ERROR:
            case TextureVideoPlayer.STATE_COMPLETED:
                hideLoading();
                coverImage.setVisibility(View.VISIBLE);
                break;
            case TextureVideoPlayer.STATE_PAUSED:
                playButton.setVisibility(VISIBLE);
                break;
            case TextureVideoPlayer.STATE_STARTED:
                hideLoading();
                coverImage.setVisibility(INVISIBLE);
                playButton.setVisibility(GONE);
                break;
            default:
                break;
        }

        // Every state, including those the switch ignores, reaches the callback, which is read
        // again from the controller each time.
        AdCallbackMarker callback = ((TextureVideoPlayer) controller).getCallback();
        if (callback != null) {
            ((TrueViewCard) callback).onPlayStatus(state);
        }
    }

    @Override
    protected void onVideoSizeChanged(int width, int height) {

    }

    @Override
    protected void onPrepared() {

    }

    @Override
    protected void onReset() {
        hideLoading();
        coverImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onProgress(int progress, int played, int duration, int percentage) {
        if (callback == null) {
            return;
        }

        // When played exceeds duration, status 11 is sent instead of progress; for example, played
        // 31000 with duration 30000 sends 11.
        if (duration < played) {
            ((TrueViewCard) callback).onPlayStatus(11);
            return;
        }

        // Progress is passed on only while the player reports playing.
        if (((TextureVideoPlayer) controller).isPlaying()) {
            ((TrueViewCard) callback).onProgress(played);
        }
    }

    public void togglePlayback() {
        if (controller == null) {
            return;
        }

        // An idle player restarts before any of the other checks.
        if (((TextureVideoPlayer) controller).isIdle()) {
            ((TextureVideoPlayer) controller).restart();
            return;
        }

        // Playing, buffering and guide-counting states pause. Paused, preparing, paused-buffering
        // and paused-guide states restart. Any other state does nothing.
        if (((TextureVideoPlayer) controller).isPlaying()
                || ((TextureVideoPlayer) controller).isBuffering()
                || ((TextureVideoPlayer) controller).isGuideShowing()) {
            ((TextureVideoPlayer) controller).pause();
        } else if (((TextureVideoPlayer) controller).isPaused()
                || ((TextureVideoPlayer) controller).isPreparing()
                || ((TextureVideoPlayer) controller).isBufferingPaused() || ((TextureVideoPlayer) controller).isGuidePaused()) {
            ((TextureVideoPlayer) controller).restart();
        }
    }

    /**
     * resume when ready.
     */
    public void playIfReady() {
        if (controller == null) {
            return;
        }

        // resume from reset, just restart it
        boolean needToRestart = ((TextureVideoPlayer) controller).isIdle()
                || ((TextureVideoPlayer) controller).isPaused()
                || ((TextureVideoPlayer) controller).isBufferingPaused()
                || ((TextureVideoPlayer) controller).isGuidePaused();
        // Preparing also restarts, along with idle, paused, paused-buffering and paused-guide.
        boolean needToRestart2 = ((TextureVideoPlayer) controller).isPreparing();

        if (needToRestart || needToRestart2) {
            ((TextureVideoPlayer) controller).restart();
        }
    }

    public void pauseIfPlaying() {
        if (controller == null) {
            return;
        }

        if (((TextureVideoPlayer) controller).isPlaying()
                || ((TextureVideoPlayer) controller).isBuffering()
                || ((TextureVideoPlayer) controller).isGuideShowing()) {
            ((TextureVideoPlayer) controller).pause();
        }
    }

    /**
     * Releases the player rather than pausing it.
     */
    public void stopPlayback() {
        if (controller == null) {
            return;
        }

        ((TextureVideoPlayer) controller).release();
    }

    /**
     * mute it.
     */
    public void mute() {
        if (controller == null) {
            return;
        }

        ((TextureVideoPlayer) controller).setVolume(0f, 0f);
    }

    /**
     * unmute it.
     */
    public void unmute() {
        if (controller == null) {
            return;
        }
        // Restores the level reported by the helper on both channels.
        final float volume = helperView.getVolume();
        ((TextureVideoPlayer) controller).setVolume(volume, volume);
    }
}
