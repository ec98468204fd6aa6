package com.norvabex.sspsdk;

import android.support.annotation.Keep;

/**
 * Entity of image frame. User-defined
 */
@Keep
public abstract class QyImage {

    /**
     * The only member; each image supplies its own URL.
     */
    public abstract String getHttpUrl();
}
