/*
 * Renders the close action inside countdown text as plain white, non-underlined clickable text. On
 * tap, it casts the owner view's listener to TrueViewController and, depending on the host's
 * state, closes the ad, shows the end card or opens the exit dialog.
 */
package com.norvabex.sspsdk.overlay;

import android.app.Dialog;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.norvabex.sspsdk.ssp.activity.QyTrueViewActivity;

/**
 * A clickable span for close in countdown text.
 */
class CloseSpan extends ClickableSpan {
    final CountdownTextView owner;

    CloseSpan(CountdownTextView owner) {
        this.owner = owner;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        ds.setColor(Color.WHITE);
    }

    @Override
    public void onClick(@NonNull View widget) {
        if (owner.listener != null) {
            TrueViewController trueViewController = (TrueViewController) owner.listener;
            // A finished host takes priority. If the host is not finished and there is no exit
            // dialog, the tap does nothing.
            if (trueViewController.host.finished.get()) {
                ((QyTrueViewActivity) trueViewController.host.activity).closeAd();
            } else if (trueViewController.host.exitDialog != null) {
                if (trueViewController.host.closed.get()) {
                    trueViewController.host.showEndCard();
                } else {
                    ((Dialog) trueViewController.host.exitDialog).show();
                }
            }
        }
    }
}
