/*
 * Receives playback lifecycle events for an ad item: preparation, render start and resume,
 * buffering, progress, pause, completion, errors with a code and position, and release with
 * duration and position.
 */
package com.norvabex.sspsdk.player2;

import com.norvabex.sspsdk.ad.item.AdItem;

public interface AdPlaybackCallback {
    void onPrepared(AdItem item);

    void onError(AdItem item, int errCode, int errPosition);

    void onCompletion(AdItem item);

    void onBufferingUpdate(AdItem item, int percent);

    void onRenderStart(AdItem item);

    void onPause(AdItem item);

    void onRenderResume(AdItem item);

    void onRelease(AdItem item, long duration, long position);

    void onBufferingStart(AdItem item);

    void onBufferingEnd(AdItem item);

    void onProgressUpdate(AdItem item, long duration, long position);
}
