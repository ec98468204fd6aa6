package com.norvabex.sspsdk.ssp.callback;

import com.norvabex.sspsdk.feedback2.ClickBean;

/**
 * Receives player status, play progress and clicks of a reward video.
 */
public interface AdCallbackMarker {
    void onPlayStatus(int status);

    void onProgress(int progress);

    void onAdClick(ClickBean clickBean);
}
