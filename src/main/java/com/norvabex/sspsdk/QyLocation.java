/*
 * Holds a latitude and longitude pair in public fields; the only constructor always overwrites
 * both initializer values.
 */
package com.norvabex.sspsdk;

import android.support.annotation.Keep;

@Keep
public class QyLocation {

    public double mLatitude = 999.0;
    public double mLongitude = 999.0;

    /**
     * 设置位置信息
     *
     * @param latitude  地理坐标中纬度，范围-90~90，北纬为正，南纬为负
     * @param longitude 地理坐标中经度，范围-180~180，东经为正，西经为负
     */
    public QyLocation(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }
}
