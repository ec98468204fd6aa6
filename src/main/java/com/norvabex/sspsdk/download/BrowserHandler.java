/*
 * Hands the download URL to a preinstalled system browser chosen by ROM type, so that browser
 * performs the download. intercept picks the browser package and pairs it with the URL; launch
 * builds a view intent aimed at that browser.
 */
package com.norvabex.sspsdk.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.util.Logger;
import com.norvabex.sspsdk.util.RomUtils;

import java.util.Arrays;

public class BrowserHandler extends AbstractDownloadHandler {
    /**
     * Checked in this order on ROM type 3; the first installed package wins.
     */
    private static String[] browserPackages = { "com.android.browser", "com.coloros.browser", "com.heytap.browser" };

    protected BrowserHandler(int handlerType) {
        super(handlerType);
    }

    @Override
    public @NonNull
    InterceptResult intercept(ApkDownloadConfig config) {
        InterceptResult result = new InterceptResult();
        String matchedPkgName = null;
        // Any ROM type other than 2 or 3 leaves the package null, so intercept fails and the
        // factory moves on to the next handler.
        if (RomUtils.getRomType() == 3) {
            for (String packageName : Arrays.asList(browserPackages)) {
                if (AppUtils.isAppInstalled(packageName)) {
                    matchedPkgName = packageName;
                    break;
                }
            }

        } else if (RomUtils.getRomType() == 2 && AppUtils.isAppInstalled("com.vivo.browser")) {
            matchedPkgName = "com.vivo.browser";
        }
        result.url = matchedPkgName;
        result.filePath = config.getDownloadUrl();
        // Needs both a browser package and a download URL.
        result.success = !TextUtils.isEmpty(result.url) && !TextUtils.isEmpty(result.filePath);
        return result;
    }

    @Override
    public boolean launch(InterceptResult result) {
        final Context context = this.context;
        String downloadUrl = result.filePath;
        String packageName = result.url;

        boolean effective;
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(downloadUrl));
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }

            // ROM type 2 targets an explicit activity inside the browser package, while ROM type 3
            // only restricts the package; the ROM type is read again here rather than carried over
            // from intercept.
            if (RomUtils.getRomType() == 2) {
                intent.setClassName(packageName, "com.vivo.browser.BrowserActivity");
            } else if (RomUtils.getRomType() == 3) {
                intent.setPackage(packageName);
            }
            context.startActivity(intent);
            effective = true;
        } catch (Exception e) {
            Logger.logError("ssp_download", "download by ov browser fail!", e);
            effective = false;
        }
        return effective;
    }
}
