/*
 * Base for download strategies: process runs the subclass's intercept check, and only if it
 * succeeds does it record the handler type, sync the stored record keyed by APK name, report a
 * download event when needed and then call the subclass's launch. The handler type passed to the
 * constructor also serves as the real download type written to the config and as the download type
 * in the event extras.
 */
package com.norvabex.sspsdk.download;

import android.content.Context;
import android.support.annotation.NonNull;

import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.util.AppContext;

import java.util.HashMap;

abstract class AbstractDownloadHandler implements DownloadInterceptor {

    /**
     * Value chosen by the factory; copied into the config's real download type and into the
     * event's download type extra.
     */
    protected int handlerType;
    /*
     * 上下文信息
     */
    protected Context context;

    protected AbstractDownloadHandler(int handlerType) {
        this.handlerType = handlerType;
        context = AppContext.getAppContext();
    }

    /**
     * Returns false without touching the database when intercept fails; otherwise the result is
     * launch's outcome, whatever happened to the stored record.
     */
    @Override
    public boolean process(@NonNull final ApkDownloadConfig downloadInfo) {
        InterceptResult result = intercept(downloadInfo);
        if (!result.success) {
            return false;
        }

        downloadInfo.setRealDt(handlerType);
        int downloadType = handlerType;
        ApkDownloadConfig dbInfo = ApkDownloadDao.getInstance(context).query(
                downloadInfo.getApkName());
        HashMap<AdDataKey, Object> extraInfo = new HashMap<>();
        extraInfo.put(AdDataKey.KEY_DOWNLOAD_TYPE, downloadType);
        // With no stored record, the config is inserted and a download event is tracked. A stored
        // event type of 0 or 5 is rewritten to 9 and the event is tracked again. Any other stored
        // record only gets its real download type updated, with no event.
        if (dbInfo == null) {
            ApkDownloadDao.getInstance(context).insert(downloadInfo);
            AdEventDispatcher.getInstance().trackDownloadEvent(downloadInfo.getDownloadKey(), downloadInfo.getExtraJson(), AdEvent.AD_EVENT_DOWNLOAD, extraInfo);
        } else if (dbInfo.getDbEventType() == 0 || dbInfo.getDbEventType() == 5) {
            dbInfo.setDbEventType(9);
            ApkDownloadDao.getInstance(context).update(dbInfo);
            AdEventDispatcher.getInstance().trackDownloadEvent(downloadInfo.getDownloadKey(), downloadInfo.getExtraJson(), AdEvent.AD_EVENT_DOWNLOAD, extraInfo);
        } else if (dbInfo.getRealDt() != downloadInfo.getRealDt()){
            dbInfo.setRealDt(downloadInfo.getRealDt());
            ApkDownloadDao.getInstance(context).update(dbInfo);
        }
        boolean effective = launch(result);
        String configMsg = ",config:" + downloadInfo.toDebugString();
        return effective;
    }

}
