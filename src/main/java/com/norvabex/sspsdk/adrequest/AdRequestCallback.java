/*
 * Receives the outcome of an ad request: either the loaded slot group, or an error code with its
 * message.
 */
package com.norvabex.sspsdk.adrequest;

import android.support.annotation.NonNull;

import com.norvabex.sspsdk.ad.item.AdSlotGroup;

public interface AdRequestCallback {

    void onAdLoaded(@NonNull AdSlotGroup adSlotGroup);

    void onAdFailed(int code, @NonNull String msg);

}
