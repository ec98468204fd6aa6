package com.norvabex.sspsdk.type;

import android.support.annotation.RestrictTo;

/**
 * Keys for getting ad data to upLoad on.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public enum AdDataKey {
    /**
     * request duration key
     */
    KEY_REQUEST_DURATION,
    /**
     * request count key
     */
    KEY_REQUEST_COUNT,
    /**
     * ad event upload location key
     */
    KEY_TRACKING_URL,
    /**
     * true view type key
     */
    KEY_TRUEVIEW_TYPE,
    /**
     * ad click area key
     */
    KEY_CLICK_AREA,
    /**
     * ad extra area key
     */
    KEY_EXTRA_AREA,
    /**
     * ad viewable event coordinate info
     */
    KEY_VIEW_COORDINATE,
    /**
     * token value key
     */
    KEY_TOKEN_VIEW_COORDINATE,
    /**
     * ad impression interval time key
     */
    KEY_IMPRESSION_INTERVAL_TIME,
    /**
     * key of key_ad_view_rect
     */
    KEY_AD_VIEW_RECT,
    /**
     * ad click coordinates info
     */
    KEY_CLICK_COORDINATE,
    /**
     * ad click and move coordinates info
     */
    KEY_CLICK_VIEW_COORDINATE,
    /**
     * apk name key
     */
    KEY_REAL_APK_NAME,
    /**
     * download type key
     */
    KEY_DOWNLOAD_TYPE,
    /**
     * No doc of its own. It sits between the download type key and the tunnel key.
     */
    KEY_INSTALL_EVENT_TYPE,
    /**
     * extra tunnel eti
     */
    KEY_EXTRA_TUNNEL_ETI,
    /**
     * Tracking their extended information
     */
    KEY_TRACKING_EXT_INFO,
    /**
     * container width of ad slot key
     */
    KEY_CONTAINER_WIDTH,
    /**
     * container height of ad slot key
     */
    KEY_CONTAINER_HEIGHT,
    /**
     * MotionEvent touch start coordinate
     */
    KEY_TOUCH_START_X,
    /**
     * Pairs with KEY_TOUCH_START_X under the touch start comment.
     */
    KEY_TOUCH_START_Y,
    /**
     * MotionEvent touch end coordinate
     */
    KEY_TOUCH_END_X,
    /**
     * Pairs with KEY_TOUCH_END_X under the touch end comment.
     */
    KEY_TOUCH_END_Y,
    /**
     * download message
     */
    KEY_DOWNLOAD_MSG,
    /**
     * custom info key
     */
    KEY_DOWNLOAD_CUSTOM_INFO,
    /**
     * The last two keys carry no doc. A trailing comma before the closing brace is legal in an
     * enum.
     */
    KEY_AD_DOWNLOAD_STATE,
    KEY_AD_INSTALL_TIME,
}
