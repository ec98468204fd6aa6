/*
 * Holds an ad slot id, a slot type and optional string extras.
 */
package com.norvabex.sspsdk.type;

import android.text.TextUtils;

import java.util.Map;

public class AdSlotInfo {

    public String adSlotId;
    public int type = 0;
    public Map<String, String> extras;


    public AdSlotInfo(String adSlotId, int type) {
        // Type 1 with a null or empty id falls back to a fixed default id; every other case stores
        // the given id unchanged.
        if (type == 1 && TextUtils.isEmpty(adSlotId)) {
            this.adSlotId = "604";
        } else {
            this.adSlotId = adSlotId;
        }
        this.type = type;
    }
}
