/*
 * Cleanup run when the developer-info popup closes: destroys its webview and restores the host
 * window's saved alpha, undoing the 0.3 dim.
 */
package com.norvabex.sspsdk.component.webview;

import android.content.Context;
import android.widget.PopupWindow;

final class PopupDismissListener implements PopupWindow.OnDismissListener {

    final AdWebViewCore webView;
    final float alpha;
    final Context context;

    PopupDismissListener(AdWebViewCore webView, float alpha, Context context) {
        this.webView = webView;
        this.alpha = alpha;
        this.context = context;
    }

    @Override
    public void onDismiss() {
        webView.destroy();
        AppUtils.setWindowAlpha(alpha, context);
    }
}
