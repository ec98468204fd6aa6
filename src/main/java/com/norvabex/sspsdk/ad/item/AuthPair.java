/*
 * Holds one key and token pair read from a response entry; AdSession indexes these by key, and a
 * missing field reads as "".
 */
package com.norvabex.sspsdk.ad.item;

import org.json.JSONObject;

class AuthPair {

    private final String token;
    private final String key;

    public AuthPair(JSONObject json) {
        this.token = json.optString("token");
        this.key = json.optString("key");
    }

    public String getToken() {
        return token;
    }

    public String getKey() {
        return key;
    }
}
