/*
 * Builds an ordered chain of download handlers and tries them in turn until one reports success.
 */
package com.norvabex.sspsdk.download;

import android.support.annotation.NonNull;

import com.norvabex.sspsdk.util.AppContext;

import java.util.HashSet;
import java.util.LinkedHashSet;

public class DownloadHandlerFactory {
    /**
     * Types below 3 are not added as preferred handlers, and type 0 is always appended last as the
     * fallback. The LinkedHashSet keeps insertion order, so targetDl is tried before extraDl.
     * Without an application context the chain is empty and the result is false.
     */
    public static boolean dispatch(int targetDl, int extraDl, @NonNull final ApkDownloadConfig downloadInfo) {
        HashSet<DownloadInterceptor> handlers = new LinkedHashSet<>();
        if (AppContext.getAppContext() != null) {
            if (targetDl >= 3) {
                handlers.add(createHandler(targetDl));
            }
            if (extraDl >= 3) {
                handlers.add(createHandler(extraDl));
            }
            handlers.add(createHandler(0));
        }

        for (DownloadInterceptor h : handlers) {
            if (h.process(downloadInfo)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private static DownloadInterceptor createHandler(@NonNull int handlerType) {
        // Types 3 and 5 share the market handler, which still receives the original type; unknown
        // types fall through to DownloadHandler.
        switch (handlerType) {
            case 3:
            case 5:
                return new MarketHandler(handlerType);
            case 4:
                return new BrowserHandler(handlerType);
            case 6:
                return new BaiduSearchHandler(handlerType);
            case 8:
                return new DirectLinkHandler(handlerType);
            default:
                return new DownloadHandler(handlerType);
        }
    }
}
