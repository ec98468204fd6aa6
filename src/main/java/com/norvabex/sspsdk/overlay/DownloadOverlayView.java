/*
 * Provides the shared base for white ConstraintLayout overlays built around a download button,
 * which subclasses create and assign to downloadButton. playAnimation attaches one of three
 * looping attention effects to that button. Each call first runs clearAnimations, so at most one
 * effect, with its helper view in cycleView and its click-hint views, is active at a time.
 * Subclasses supply the callback wiring, activation and state handling, and reset clears the
 * effects.
 */
package com.norvabex.sspsdk.overlay;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.ad.item.Size;
import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.type.RewardCardStyle;
import com.norvabex.sspsdk.util.ViewUtils;

import java.util.List;

/**
 * Base class for overlays that contain a download button.
 */
abstract class DownloadOverlayView extends ConstraintLayout implements View.OnClickListener {

    /**
     * Helper view placed over the button for the current effect; clearAnimations removes it from
     * the layout and sets it to null.
     */
    private View cycleView;
    private Animator animator;
    /**
     * Views returned by ViewUtils.showClickHint for effect 5; they are canceled and removed on
     * every clear.
     */
    private List<View> views;
    protected final Context context;
    protected DownloadButtonView downloadButton;
    protected final AdStyleConfig config;

    interface Callback {
        void onAdClick(ClickBean clickBean);
    }

    public DownloadOverlayView(@NonNull Context context, AdStyleConfig config) {
        super(context);
        this.context = context;
        setBackgroundColor(Color.WHITE);
        this.config = config;
    }

    boolean isInteractive() {
        return false;
    }

    protected abstract void setCallback(Callback callback);

    protected abstract void setActive(boolean active);

    protected abstract void applyState(int state, RewardCardStyle evt);

    void playAnimation(int animationType) {
        // Nothing is played until a subclass has created the button. Types other than 3, 4 and 5
        // only clear the current effect.
        if (downloadButton == null) {
            return;
        }

        clearAnimations();

        switch (animationType) {
            case 5: // click hint over the download button
                if (downloadButton == null) return;

                ViewUtils.cancelAndRemove(views, true);
                // An empty frame the size of the button, pinned to all four button edges, serves
                // as the hint's parent. Storing it in cycleView lets the next clear remove it.
                FrameLayout invisibleHeart = new FrameLayout(context);
                invisibleHeart.setId(R.id.qy_card_download_cycle_heart_img);
                LayoutParams lp = new LayoutParams(downloadButton.getWidth(), downloadButton.getHeight());
                lp.topToTop = R.id.qy_card_download_btn;
                lp.leftToLeft = R.id.qy_card_download_btn;
                lp.rightToRight = R.id.qy_card_download_btn;
                lp.bottomToBottom = R.id.qy_card_download_btn;
                addView(invisibleHeart, lp);
                cycleView = invisibleHeart;

                // The hint point sits three quarters across and halfway down the button, for
                // example (75, 20) for a 100 by 40 px button.
                views = ViewUtils.showClickHint(invisibleHeart,
                        new Point(downloadButton.getWidth() * 3 / 4, downloadButton.getHeight() / 2),
                        new Size(ViewUtils.dpToPx(getContext(), 21.0f), ViewUtils.dpToPx(getContext(), 21.0f)),
                        new Size(ViewUtils.dpToPx(getContext(), 48.0f), ViewUtils.dpToPx(getContext(), 48.0f)),
                        Color.TRANSPARENT, null, -1);
                break;

            case 3: // cycling heart and pulsing button
                // clearAnimations has just set cycleView to null, so a fresh 14 dp heart image is
                // built here.
                if (cycleView == null) {
                    ImageView heartView = new ImageView(context);
                    heartView.setImageResource(R.drawable.qy_trueview_cycle);
                    heartView.setId(R.id.qy_card_download_cycle_heart_img);
                    heartView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    cycleView = heartView;
                }
                // The heart is added only when no view with this id is already in the layout. It
                // is centered on the button and kept square by the ratio.
                if (findViewById(R.id.qy_card_download_cycle_heart_img) == null) {
                    LayoutParams lps = new LayoutParams(ViewUtils.dpToPx(context, 14.0f), ViewUtils.dpToPx(context, 14.0f));
                    lps.topToTop = R.id.qy_card_download_btn;
                    lps.leftToLeft = R.id.qy_card_download_btn;
                    lps.rightToRight = R.id.qy_card_download_btn;
                    lps.bottomToBottom = R.id.qy_card_download_btn;
                    lps.dimensionRatio = "H,1:1";
                    addView(cycleView, lps);
                }

                final View cycleCopy = cycleView;
                // In each one-second loop the heart grows to 2.5 times its size, holds there for
                // the second half and fades from opaque to clear, then restarts at full size.
                final ObjectAnimator animX = ObjectAnimator.ofFloat(cycleCopy, "scaleX", 1.0f, 2.5f, 2.5f);
                animX.setRepeatMode(ObjectAnimator.RESTART);
                animX.setRepeatCount(ObjectAnimator.INFINITE);
                animX.setDuration(1000);
                final ObjectAnimator animY = ObjectAnimator.ofFloat(cycleCopy, "scaleY", 1.0f, 2.5f, 2.5f);
                animY.setRepeatMode(ObjectAnimator.RESTART);
                animY.setRepeatCount(ObjectAnimator.INFINITE);
                animY.setDuration(1000);
                final ObjectAnimator animAlpha = ObjectAnimator.ofFloat(cycleCopy, "alpha", 1.0f, 0.0f);
                animAlpha.setDuration(1000);
                animAlpha.setRepeatMode(ObjectAnimator.RESTART);
                animAlpha.setRepeatCount(ObjectAnimator.INFINITE);
                animAlpha.setTarget(cycleCopy);
                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(animX, animY, animAlpha);

                final DownloadButtonView btn = this.downloadButton;
                // The button pulses to 1.1 times its size and back. With REVERSE mode every other
                // pass runs the same keyframes backwards, which looks the same because they are
                // symmetric.
                final ObjectAnimator animButtonX = ObjectAnimator.ofFloat(btn, "scaleX", 1.0f, 1.1f, 1.0f);
                animButtonX.setRepeatMode(ObjectAnimator.REVERSE);
                animButtonX.setRepeatCount(ObjectAnimator.INFINITE);
                animButtonX.setDuration(1000);
                final ObjectAnimator animButtonY = ObjectAnimator.ofFloat(btn, "scaleY", 1.0f, 1.1f, 1.0f);
                animButtonY.setRepeatMode(ObjectAnimator.REVERSE);
                animButtonY.setRepeatCount(ObjectAnimator.INFINITE);
                animButtonY.setDuration(1000);
                final AnimatorSet animatorSet1 = new AnimatorSet();
                // Nesting the heart set inside this set lets a single cancel in clearAnimations
                // stop both effects.
                animatorSet1.playTogether(animButtonX, animButtonY, animatorSet);
                animator = animatorSet1;
                animator.start();
                break;

            case 4: // shake button
                final DownloadButtonView button = this.downloadButton;
                // Rocks the button between 0 and 5 degrees, 300 ms each way, without end.
                ObjectAnimator shake = ObjectAnimator.ofFloat(button, View.ROTATION, 0f, 5f);
                shake.setDuration(300);
                shake.setInterpolator(new AccelerateDecelerateInterpolator());
                shake.setRepeatCount(ObjectAnimator.INFINITE);
                shake.setRepeatMode(ObjectAnimator.REVERSE);
                shake.addListener(new RotationResetListener(button));
                AnimatorSet animatorSet2 = new AnimatorSet();
                animatorSet2.play(shake);
                animator = animatorSet2;
                animator.start();
                break;
        }
    }

    protected void clearAnimations() {
        // Only a running animator is canceled. The field keeps the old reference until the next
        // effect replaces it.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        if (cycleView != null) {
            removeView(cycleView);
            cycleView = null;
        }
        ViewUtils.cancelAndRemove(views, true);
    }

    protected void reset() {
        clearAnimations();
    }
}
