/*
 * Decides how a WebView reacts to SSL errors, failed main-frame loads and navigation. With
 * allowProceed false, each SSL error is cancelled at once, and an information dialog appears only
 * for the first error in this client's life. With it true, the first error asks the user, and
 * choosing to proceed records that host so its later errors pass silently. Load failures raise a
 * toast only for the main frame, and URLs whose scheme does not start with http are kept out of
 * the WebView.
 */
package com.norvabex.sspsdk.component.webview;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvabex.sspsdk.toast.ToastUtil;
import com.norvabex.sspsdk.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles SSL errors with a warning dialog, reports main-frame load errors and blocks non-http navigation.
 */
class BaseWebViewClient extends WebViewClient {
    /**
     * Set once the user chooses to proceed. Later SSL errors on the same host then proceed without
     * asking, and nothing here resets it.
     */
    private boolean proceedAllowed = false;
    /**
     * Host of the error URL the user chose to proceed on; it is compared with the host of each
     * later error URL.
     */
    private String proceededHost = null;
    /**
     * Becomes true when the first dialog is requested and is never cleared, so at most one SSL
     * dialog appears per client instance.
     */
    private final AtomicBoolean dialogShown = new AtomicBoolean(false);

    private Context context = null;
    /**
     * Set through setAllowProceed; while false, no SSL error can proceed.
     */
    private boolean allowProceed = false;

    public BaseWebViewClient(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Shows the SSL warning; when isAllow is set the user may choose to proceed anyway.
     */
    private void showSslErrorDialog(final SslErrorHandler handler, final SslError error, boolean isAllow) {
        try {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(context);
            builder.setTitle("安全警告");
            // The wording depends on isAllow, and the primary error code is appended at the end.
            builder.setMessage("该网站的安全证书存在问题，原网页内容可能已被非法篡改，" + (isAllow ? "请勿打开！必要时请联系您的网络服务运营商，反馈【网页劫持】问题。" : "已为您屏蔽显示。") + "\n\n错误码：" + error.getPrimaryError());

            if (isAllow) {
                builder.setPositiveButton("坚持打开", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The host is recorded before proceed(), so the next error from the same
                        // host skips the dialog.
                        proceededHost = Uri.parse(error.getUrl()).getHost();
                        proceedAllowed = true;
                        handler.proceed();
                    }
                });
            }
            builder.setNegativeButton(isAllow ? "取消" : "确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    handler.cancel();
                }
            });
            // Not cancelable, so the handler is settled only through a button.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();

        } catch (Exception e) {
            Logger.logError("ssp_sdk", "ssl dialog error.", e);
        }
    }

    @Override
    public void onReceivedSslError(WebView web, SslErrorHandler handler, SslError error) {
        error.toString();
        if (!allowProceed) {
            // Cancelled before the dialog is shown, so that dialog only informs; its button calls
            // cancel again.
            handler.cancel();
            if (dialogShown.compareAndSet(false, true)) {
                showSslErrorDialog(handler, error, false);
            }
            return;
        }

        // For example, after the user proceeds on host A, another error from host A proceeds at
        // once, while one from host B falls through to the checks below.
        if (proceedAllowed && proceededHost != null
                && proceededHost.equals(Uri.parse(error.getUrl()).getHost())) {
            handler.proceed();
            return;
        }
        // compareAndSet lets only the first caller show the dialog, and the handler stays pending
        // until a button is chosen; every later error is cancelled.
        if (dialogShown.compareAndSet(false, true)) {
            showSslErrorDialog(handler, error, true);
            return;
        }
        handler.cancel();
    }

    @RequiresApi(api = 21)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
        request.getUrl().toString();
        super.onReceivedError(view, request, error);
        // Failed subresources are ignored; only a failed main document shows a toast.
        if (request.isForMainFrame()) {
            ToastUtil.showToast(context, "页面加载出错");
        }
    }

    @RequiresApi(api = 21)
    @Override
    public void onReceivedHttpError(WebView web, WebResourceRequest request, WebResourceResponse webResourceResponse) {
        request.getUrl().toString();
        super.onReceivedHttpError(web, request, webResourceResponse);
        int stateCode = webResourceResponse.getStatusCode();
        // For example, a main-frame 404 shows a toast with (404), while a 302, or a 500 on an
        // image, does not.
        if (request.isForMainFrame() && 400 <= stateCode) {
            ToastUtil.showToast(context, "页面加载出错:(" + stateCode + ")");
        }
    }

    /** Non-http schemes are swallowed instead of loaded. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // For example, tel: and intent: URLs return true and load nothing, while https URLs go to
        // the default handling.
        if (!url.startsWith("http")) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @RequiresApi(api = 21)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        request.getUrl();
        String scheme = request.getUrl().getScheme();
        // A URL without a scheme also returns true and is not loaded.
        if (scheme != null) {
            if (scheme.startsWith("http")) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }
        return true;
    }

    /**
     * Takes effect for SSL errors that arrive after this call.
     */
    public void setAllowProceed(boolean proceed) {
        this.allowProceed = proceed;
    }
}
