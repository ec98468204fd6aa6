/*
 * Tells the container whether to take a vertical slide to resize the card rather than leave it to
 * the web view, judged by which height stop the card is at.
 */
package com.norvabex.sspsdk.overlay;

import android.webkit.WebView;

import com.norvabex.sspsdk.component.webview.AdWebView;
import com.norvabex.sspsdk.touch.SlideInterceptor;

/**
 * Sheet页状态检查
 */
class SheetStateChecker implements SlideInterceptor {

    final RewardVideoCard owner;

    SheetStateChecker(RewardVideoCard owner) {
        this.owner = owner;
    }

    @Override
    public boolean onSlide(boolean up) {
        boolean shouldIntercept = false;

        int cardHeight = owner.getMeasuredHeight();
        // At the low stop, an upward slide is taken and a downward one is not. At the high stop,
        // an upward slide is left alone and a downward one is taken only when the page is scrolled
        // to its top.
        if (up) {
            if (cardHeight == owner.heights[1]) {
                shouldIntercept = false;
            } else if (cardHeight == owner.heights[0]) {
                shouldIntercept = true;
            }
        } else {
            if (cardHeight == owner.heights[1]) {
                AdWebView webView = owner.webView;
                shouldIntercept = webView != null && ((WebView) webView.getWebView()).getScrollY() <= 0;
            } else if (cardHeight == owner.heights[0]) {
                shouldIntercept = false;
            }
        }

        // Heights strictly between the stops always take the slide; heights outside both stops end
        // up false.
        boolean isBetweenState = cardHeight < owner.heights[1] && cardHeight > owner.heights[0];
        if (isBetweenState) {
            shouldIntercept = true;
        }

        return shouldIntercept;
    }
}
