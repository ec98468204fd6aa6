/*
 * Configures a WebView subclass for ad pages when it is built: configure() runs from the
 * constructor, so each instance gets JavaScript, DOM storage, a wide viewport, third-party cookies
 * and an extended user agent before any page loads. destroy() and onTouchEvent() change teardown
 * and touch handling on top of the platform behaviour.
 */
package com.norvabex.sspsdk.component.webview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.norvabex.sspsdk.util.Logger;

/**
 * WebView with the SDK's default settings applied.
 */
public class AdWebViewCore extends WebView {

    public AdWebViewCore(Context context, AttributeSet attrs) {
        super(context, null);
        configure();
    }

    /**
     * WebView相关配置请放这里
     */
    private void configure() {
        // Removes these three named bridges from the interfaces that page script can reach, before
        // any page is loaded.
        removeJavascriptInterface("searchBoxJavaBridge_");
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging is switched on only for debuggable app builds on API 19 and later.
            if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // Any failure in this block is logged, and the settings after the failing call keep their
        // defaults.
        try {
            WebSettings settings = getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);  //缓存策略
            settings.setSupportZoom(false);     //不支持缩放
            settings.setBuiltInZoomControls(true);  //支持缩放手势
            settings.setDomStorageEnabled(true);
            settings.setDisplayZoomControls(false);
            // Appends a fixed SDK tag to the platform user agent instead of replacing it.
            settings.setUserAgentString(settings.getUserAgentString() + " iad-version/" + "1.16.001");  //设置userAgentString

            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);   //允许https页面兼容加载http资源
            }
            settings.setSavePassword(false);
        } catch (Throwable e) {
            Logger.logError("ssp_web_view", "setWebView: ", e);
        }
    }

    @Override
    public void destroy() {
        // Loads an empty page and drops the history first, so the current content is unloaded
        // before the native view is released.
        loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        clearHistory();
        super.destroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // When a touch starts at the very top, the view is moved to scrollY 1; for example,
            // scrollY 0 becomes 1, while 50 is left alone.
            if (getScrollY() <= 0) {
                scrollTo(0, 1);
            }
        }
        return super.onTouchEvent(ev);
    }
}
