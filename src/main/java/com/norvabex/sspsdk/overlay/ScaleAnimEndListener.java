/*
 * Runs when the welfare dialog's entrance animation ends. It starts an endless pulse on the
 * content view, then creates and starts the countdown. The countdown is stored in the dialog's
 * countDownTimer so that pause, resume and destroy there can reach it.
 */
package com.norvabex.sspsdk.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.norvabex.sspsdk.click.dispatch.CountdownTimer;

class ScaleAnimEndListener extends AnimatorListenerAdapter {

    final WelfareDialog welfareDialog;
    final View view;

    ScaleAnimEndListener(WelfareDialog welfareDialog, View view) {
        this.welfareDialog = welfareDialog;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Each cycle scales from 1 to 1.2 and back over one second; with INFINITE repeats the set
        // never ends by itself.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.2f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.2f, 1f);

        scaleX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleY.setRepeatCount(ObjectAnimator.INFINITE);

        scaleX.setDuration(1000);
        scaleY.setDuration(1000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.start();

        // Duration is converted to milliseconds as a long. Each tick shows whole seconds left, so
        // with 9400 ms left, 9 followed by s后 replaces %dcd. Finishing dismisses the dialog.
        welfareDialog.countDownTimer = new CountdownTimer(welfareDialog.durationSeconds * 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // 更新倒计时文本
                welfareDialog.subTitleView.setText(welfareDialog.descriptionTemplate.replace("%dcd", (millisUntilFinished / 1000L + "s后")));
            }

            @Override
            public void onFinish() {
                // 倒计时结束，关闭dialog
                welfareDialog.dialog.dismiss();
            }
        };

        welfareDialog.countDownTimer.start();
    }
}
