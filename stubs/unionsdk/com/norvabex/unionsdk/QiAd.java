/*
 * Stand-in for the maker's ad-network SDK (com.norvabex.unionsdk), which can't be had: not the
 * real thing. It holds only the members the SDK calls and lets its ad-network path run.
 */
package com.norvabex.unionsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A template ad that draws itself: show() puts a plain full-screen view with the ad's data and a
 * close button over the activity. Tapping the view is a click; closing it ends the ad as watched.
 */
public class QiAd {
    final int adnType;
    final QiSlot slot;
    private InteractionListener listener;
    private Dialog dialog;
    private boolean shown;
    private boolean destroyed;

    QiAd(int adnType, QiSlot slot) {
        this.adnType = adnType;
        this.slot = slot;
    }

    public interface InteractionListener {
        void onAdShow();

        void onAdClose();

        void onVideoComplete();

        void onVideoError(int code, String message);

        void onAdClick();

        void onRewardVerify(boolean rewardVerify, int rewardType, String rewardName, int errorCode, String message);

        void onSkippedVideo();

        void onDownloadStatusChanged(int status, int progress);
    }

    public void setInteractionListener(InteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        if (destroyed || shown) {
            if (listener != null) {
                listener.onVideoError(-1, destroyed ? "ad destroyed" : "ad already shown");
            }
            return;
        }
        shown = true;
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.DKGRAY);
        TextView content = new TextView(activity);
        content.setTextColor(Color.WHITE);
        content.setGravity(Gravity.CENTER);
        content.setText("Ad " + adnType + "/" + slot.codeId + "\n" + slot.token);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClick();
                }
            }
        });
        root.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Button close = new Button(activity);
        close.setText("Close");
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        dialog.setCancelable(false);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                InteractionListener l = listener;
                if (l != null) {
                    l.onVideoComplete();
                    l.onRewardVerify(true, 0, "", 0, "");
                    l.onAdClose();
                }
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onAdShow();
        }
    }

    /** Valid until shown or destroyed. */
    public boolean isValid() {
        return !shown && !destroyed;
    }

    public void destroy() {
        destroyed = true;
        if (dialog != null && dialog.isShowing()) {
            listener = null;
            dialog.dismiss();
        }
        dialog = null;
    }
}
