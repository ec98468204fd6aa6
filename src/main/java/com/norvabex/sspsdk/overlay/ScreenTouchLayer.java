/*
 * Draws a dimmed click hint over a parent view as soon as it is constructed. Releases on the
 * hint's first view are reported to the bound OverlayListener as graphic-layer ad clicks. The hint
 * text is picked from the ad type, the click-area text and the ad item, and destroy cancels and
 * removes every hint view.
 */
package com.norvabex.sspsdk.overlay;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.Size;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.ViewUtils;

import java.util.List;

/**
 * Touch layer that shows a click hint over the parent and reports taps on it.
 */
class ScreenTouchLayer implements Overlay {
    private final List<View> views;
    private OverlayListener listener;

    ScreenTouchLayer(ViewGroup parent, AdItem adItem, int adType, String clickAreaText) {
        // Only ad type 1 uses the click-area text or the creative's fullScreenAnimationTitle.
        // Every other type, and type 1 with an empty creative title, falls back to '点击屏幕 ' plus
        // the button text, with a space that the click-area form omits.
        String tipText = null;
        if (adType == 1) {
            if (TextUtils.isEmpty(clickAreaText)) {
                tipText = adItem.getCreativeObject().optString("fullScreenAnimationTitle");
            } else {
                tipText = "点击屏幕" + clickAreaText;
            }
        }
        if (TextUtils.isEmpty(tipText)) {
            tipText = "点击屏幕 " + adItem.getButtonText();
        }
        // The point is centered horizontally and a third of the way down, based on the parent's
        // size at this moment. Before layout both sizes are 0, which gives (0, 0).
        this.views = ViewUtils.showClickHint(parent,
                new Point(parent.getWidth() / 2, parent.getHeight() / 3),
                new Size(ViewUtils.dpToPx(parent.getContext(), 22.0f), ViewUtils.dpToPx(parent.getContext(), 22.0f)),
                new Size(ViewUtils.dpToPx(parent.getContext(), 64.0f), ViewUtils.dpToPx(parent.getContext(), 64.0f)),
                Color.parseColor("#aa01050d"), tipText, 4);

        // Only the first hint view receives the touch listener; with no views, taps are never
        // reported.
        if (!views.isEmpty()) {
            views.get(0).setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Reports on release with raw screen coordinates. Returning true for every
                    // event keeps touches from reaching views beneath.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ClickBean clickBean = new ClickBean.ClickBeanBuilder().setAction(AdClickArea.LAYER_GRAPHIC).setView(view).setTag(CommonUtils.describeViewRect(view)).setPosition((int) event.getRawX(), (int) event.getRawY()).build();
                        if (listener != null) {
                            listener.onAdClick(clickBean);
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * The hint is visible from construction until destroy, so show, resume and pause have nothing
     * to do.
     */
    @Override
    public void show() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void destroy() {
        ViewUtils.cancelAndRemove(views, true);
    }

    @Override
    public void setListener(OverlayListener listener) {
        this.listener = listener;
    }
}
