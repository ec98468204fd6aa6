/*
 * Opens an app through a deep link: intercept succeeds only when the config has a deep link and
 * the target package is installed, and launch hands both to AppUtils.openDeepLink.
 */
package com.norvabex.sspsdk.download;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.norvabex.sspsdk.component.webview.AppUtils;

public class BaiduSearchHandler extends AbstractDownloadHandler {
    protected BaiduSearchHandler(int handlerType) {
        super(handlerType);
    }

    @Override
    public @NonNull
    InterceptResult intercept(ApkDownloadConfig config) {
        InterceptResult result = new InterceptResult();
        result.contentType = config.getDeepLink();
        // An empty package name falls back to a fixed default package; url carries the package
        // name and contentType carries the deep link.
        result.url = AppUtils.isNullOrEmpty(config.getPackageName()) ? "com.baidu.searchbox" : config.getPackageName();
        result.success = !TextUtils.isEmpty(result.contentType) && AppUtils.isAppInstalled(result.url);
        return result;
    }

    @Override
    public boolean launch(InterceptResult result) {
        return AppUtils.openDeepLink(true, context, result.contentType, result.url);
    }
}
