package com.norvabex.sspsdk.overlay;

import android.content.DialogInterface;

import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;

import java.util.HashMap;

class ExtAreaShowListener implements DialogInterface.OnShowListener {
  final WelfareDialog owner;

  ExtAreaShowListener(WelfareDialog owner) {
    this.owner = owner;
  }

  @Override
  public void onShow(DialogInterface dialog) {
    // Tracks the extra-area show event for the reward gift area. Nothing is tracked without a
    // callback.
    if (owner.callback != null) {
      HashMap<AdDataKey, Object> extras = new HashMap<>(1);
      extras.put(AdDataKey.KEY_EXTRA_AREA, AdClickArea.REWARD_GIFT);
      AdEventDispatcher.getInstance().trackAdEvent(owner.adInfo, AdEvent.AD_EVENT_EXT_ARE_SHOW, extras);
    }
  }
}
