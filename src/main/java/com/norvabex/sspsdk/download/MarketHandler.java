/*
 * Sends the user to an app store page for the config's package, preferring the store preinstalled
 * for the detected ROM type. intercept chooses the store package and copies the APK name; launch
 * opens a market details URI, restricted to that store when one was chosen.
 */
package com.norvabex.sspsdk.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.norvabex.sspsdk.util.Logger;
import com.norvabex.sspsdk.util.RomUtils;

public class MarketHandler extends AbstractDownloadHandler {

    protected MarketHandler(int handlerType) {
        super(handlerType);
    }

    @Override
    public @NonNull
    InterceptResult intercept(ApkDownloadConfig config) {
        InterceptResult result = new InterceptResult();
        String marketPackage = null;
        // ROM types 1 to 5 each map to a vendor store, and type 3 picks a different store package
        // from Android Q on. Other types leave the store unset.
        if (RomUtils.getRomType() == 2) {
            marketPackage = "com.bbk.appstore";
        } else if (RomUtils.getRomType() == 3) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                marketPackage = "com.heytap.market";
            } else {
                marketPackage = "com.oppo.market";
            }
        } else if (RomUtils.getRomType() == 1) {
            marketPackage = "com.huawei.appmarket";
        } else if (RomUtils.getRomType() == 5) {
            marketPackage = "com.hihonor.appmarket";

        } else if (RomUtils.getRomType() == 4) {
            marketPackage = "com.xiaomi.market";
        }

        result.url = marketPackage;
        result.fileName = config.getApkName();
        // Only the APK name is required, so this handler succeeds on any ROM once a package name
        // is present; it does not check that the store is installed.
        result.success = !TextUtils.isEmpty(config.getApkName());
        return result;
    }

    /**
     * 方法描述：打开手机市场
     *
     * @param result 下载 的包名
     * @return boolean
     */
    @Override
    public boolean launch(InterceptResult result) {
        final Context context = this.context;
        String packageName = result.url;
        String apkName = result.fileName;

        boolean launched;
        try {
            Uri uri = Uri.parse("market://details?id=" + apkName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // setFlags replaces all flags with NEW_TASK, which the application context needs in
            // order to start an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without a store package the intent is left open, so any app that handles market URIs
            // may take it.
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }

            context.startActivity(intent);

            RomUtils.getRomType();
            launched = true;
        } catch (Exception e) {
            // A failure, for example when nothing handles the URI, returns false so the next
            // handler runs.
            Logger.logError("ssp_download", "launcherMarket: ", e);
            launched = false;
        }
        return launched;
    }
}
