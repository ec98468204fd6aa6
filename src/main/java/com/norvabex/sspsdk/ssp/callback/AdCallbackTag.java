package com.norvabex.sspsdk.ssp.callback;

import com.norvabex.sspsdk.feedback2.ClickBean;

/**
 * Host of a reward video card: reports its show, reward, completion, clicks and errors, loads the
 * next ad and closes it.
 */
public interface AdCallbackTag {
    void onClick(ClickBean clickBean);

    void reportAdShow();

    void reportPreRewardVerify();

    void reportRewardVerify();

    void notifyVideoComplete();

    void onAdError(int errorCode, String message);

    void requestAd(int adSequence);

    void closeAd();
}
