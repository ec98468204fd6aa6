/*
 * Holds the thresholds for one exposure check and the values that ExposureChecker records when the
 * check succeeds. width, height and exposedTime stay -1 until then, so getSize returns "-1_-1".
 */
package com.norvabex.sspsdk.feedback2;

import android.support.annotation.RestrictTo;
import android.view.View;

/**
 * 广告位曝光的相关参数
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ExposureParams {
    View view;
    int minSize;
    int minPercent;
    // 广告位展示多久统计为广告到达展示到达  默认值 1000毫秒
    long durationThreshold = 1000L;
    int width = -1;
    int height = -1;
    long exposedTime = -1L;
    String tag;

    public String getTag() {
        return tag;
    }

    public String getSize() {
        return width + "_" + height;
    }

    public long getExposedTime() {
        return exposedTime;
    }

    public static final class ExposureParamsBuilder {
        View view;
        int minWidth = 100;
        int minHeight = 100;
        int minPercent = 50;
        long minDuration = 1000L;

        public ExposureParamsBuilder setView(View v) {
            this.view = v;
            return this;
        }

        /**
         * minWidth becomes minSize, which is checked against both width and height. The defaults
         * give 100 px, 50% visible and a 1000 ms recheck interval.
         */
        public ExposureParams build() {
            ExposureParams p = new ExposureParams();
            p.view = view;
            p.minSize = minWidth;
            p.minPercent = minPercent;
            p.durationThreshold = minDuration;
            return p;
        }
    }

}
