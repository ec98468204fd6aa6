/*
 * Integer codes shared across the SDK: six template types numbered 0 to 5, and two orientations,
 * portrait 1 and landscape 2. QyAdSlot uses the orientation pair as the bounds when it clamps
 * video orientation.
 */
package com.norvabex.sspsdk;

import android.support.annotation.Keep;

/**
 * Entity of ADs type and orientation
 */
@Keep
public final class QyConstant {

    public static final int QY_TEMPLATE_TYPE_NORMAL = 0;
    public static final int QY_TEMPLATE_TYPE_VIDEO = 1;
    public static final int QY_TEMPLATE_TYPE_VERTICAL_IMG = 2;
    public static final int QY_TEMPLATE_TYPE_VERTICAL_VIDEO = 3;
    public static final int QY_TEMPLATE_TYPE_SMALL_IMG = 4;
    public static final int QY_TEMPLATE_TYPE_LARGE_IMG = 5;

    public static final int QY_ORIENTATION_PORTRAIT = 1;
    public static final int QY_ORIENTATION_LANDSCAPE = 2;
}
