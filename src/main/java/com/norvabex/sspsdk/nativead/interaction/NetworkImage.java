package com.norvabex.sspsdk.nativead.interaction;

import com.norvabex.sspsdk.QyImage;

/**
 * An ad image given by its URL.
 */
final class NetworkImage extends QyImage {

    private final String url;

    NetworkImage(String url) {
        this.url = url;
    }

    @Override
    public String getHttpUrl() {
        return url;
    }
}
