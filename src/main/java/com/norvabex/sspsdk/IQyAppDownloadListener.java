/*
 * Receives app download progress and install events for an ad; @MainThread marks every callback as
 * expected on the UI thread.
 */
package com.norvabex.sspsdk;

import android.support.annotation.Keep;
import android.support.annotation.MainThread;

@Keep
@MainThread
public interface IQyAppDownloadListener {

    void onIdle();

    void onDownloadActive(float progress, String message);

    void onDownloadPaused(float progress, String message);

    void onDownloadFailed(String message);

    void onDownloadFinished(String message);

    void onInstalled(String name);
}
