/*
 * Opens the config's deep link and passes its package name along; intercept succeeds whenever a
 * deep link is present, without checking that the package is set or installed.
 */
package com.norvabex.sspsdk.download;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.norvabex.sspsdk.component.webview.AppUtils;

public class DirectLinkHandler extends AbstractDownloadHandler {

    protected DirectLinkHandler(int handlerType) {
        super(handlerType);
    }

    @Override
    public @NonNull
    InterceptResult intercept(ApkDownloadConfig config) {
        InterceptResult result = new InterceptResult();
        result.contentType = config.getDeepLink();
        result.url = config.getPackageName();
        result.success = !TextUtils.isEmpty(result.contentType);
        return result;
    }

    @Override
    public boolean launch(InterceptResult result) {
        return AppUtils.openDeepLink(true, context, result.contentType, result.url);
    }
}
