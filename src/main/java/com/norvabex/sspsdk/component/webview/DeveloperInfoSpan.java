/*
 * Clickable span that, when tapped, opens a popup holding a title and a webview loading the span's
 * url, shown at the bottom in portrait or at the end edge in landscape. Before showing, it saves
 * the host window's alpha, dims the window to 0.3 through AppUtils.setWindowAlpha, and hands the
 * webview and the saved alpha to PopupDismissListener, which destroys the webview and restores the
 * alpha when the popup closes. The close button dismisses through PopupDismissClickListener.
 */
package com.norvabex.sspsdk.component.webview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.util.ViewUtils;

final class DeveloperInfoSpan extends ClickableSpan {

    /**
     * Supplies the context used to build the popup and the window the popup is anchored to, so it
     * must be attached when the span is clicked.
     */
    final View anchor;
    final String title;
    final String url;

    DeveloperInfoSpan(View anchor, String title, String url) {
        this.anchor = anchor;
        this.title = title;
        this.url = url;
    }

    @Override
    public void onClick(@NonNull View widget) {
        final Context context = anchor.getContext();
        final String htmlStr = title;
        final String localUrl = url;

        final Configuration configuration = context.getResources().getConfiguration();
        final int orientation= configuration.orientation;
        final int width,height;
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            // 1.00 * MATCH_PARENT casts back to -1, so portrait width fills the screen; height is
            // 51% of the display, e.g. 2000 px gives 1020 px.
            width = (int) (1.00 * ViewGroup.LayoutParams.MATCH_PARENT);
            height = (int) (1.00 * context.getResources().getDisplayMetrics().heightPixels * .51);
        }else {
            // Landscape swaps the axes: full height and 51% of the display width.
            height = (int) (1.00 * ViewGroup.LayoutParams.MATCH_PARENT);
            width = (int) (1.00 * context.getResources().getDisplayMetrics().widthPixels * .51);
        }

        final LayoutInflater inflater = LayoutInflater.from(context);
        final RelativeLayout inflateView = (RelativeLayout) inflater.inflate(
                R.layout.qy_layout_developer_webview,
                null);
        PopupWindow popup = new PopupWindow(inflateView, width, height, true);
        popup.setContentView(inflateView);
        final TextView labelTv = inflateView.findViewById(R.id.qy_app_developer_info_webview_title);
        labelTv.setText(htmlStr);
        // Built on the application context so the webview holds no activity; PopupDismissListener
        // destroys it when the popup closes.
        AdWebViewCore webView = new AdWebViewCore(context.getApplicationContext(), null);
        webView.setWebViewClient(new BaseWebViewClient(context));
        webView.setWebChromeClient(new BaseWebChromeClient(context));
        webView.loadUrl(localUrl);
        // Height 0 with ALIGN_PARENT_BOTTOM and BELOW the split view stretches the webview over
        // the space between that divider and the bottom edge; the margins are raw pixels.
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0);
        webViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                RelativeLayout.TRUE);
        webViewParams.addRule(RelativeLayout.BELOW,
                R.id.qy_app_developer_info_webview_split);
        webViewParams.setMargins(10, 1, 10, 3);
        inflateView.addView(webView, webViewParams);

        final View closeButton = inflateView.findViewById(R.id.qy_app_developer_info_webview_close);
        closeButton.setOnClickListener(new PopupDismissClickListener(popup));
        float alpha;
        // The current alpha is read before dimming so that dismissing restores the exact previous
        // value; with no activity, or on error, it falls back to 1 (opaque).
        try {
            final Activity activity = ViewUtils.getActivity(context);
            alpha = activity != null ?
                    activity.getWindow().getAttributes().alpha :
                    1.00F;

        } catch (Exception e) {
            alpha = 1.00F;
        }
        AppUtils.setWindowAlpha(0.3f, context);
        popup.setOnDismissListener(new PopupDismissListener(webView, alpha, context));
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        }else {
            popup.showAtLocation(anchor, Gravity.END, 0, 0);
        }
    }
}
