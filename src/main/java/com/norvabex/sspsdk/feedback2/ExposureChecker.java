/*
 * Decides whether an ad view counts as exposed. The view must be shown, the screen must be on,
 * both dimensions must be at least minSize, and a large enough share of the view must be visible.
 * The checks run in that order, and the first one that fails decides the return code. On success,
 * the exposure time, the view description and the size are written back into the ExposureParams.
 */
package com.norvabex.sspsdk.feedback2;

import android.content.Context;
import android.graphics.Rect;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.view.View;

import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An util class for check view's visibility.
 */
class ExposureChecker {
    /**
     * 获取当前屏幕是否亮屏，反射失败时返回 defValue
     */
    public static boolean isScreenOn(Context context, boolean defValue) {
        // Calls PowerManager.isScreenOn through reflection. defValue is returned only when
        // reflection fails; a missing PowerManager or a null result gives false.
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            Method mIsScreenOn = pm != null ? pm.getClass().getMethod("isScreenOn") : null;
            Object isScreenOn = mIsScreenOn != null ? mIsScreenOn.invoke(pm) : null;
            return isScreenOn != null ? (Boolean) isScreenOn : Boolean.FALSE;
        } catch (NoSuchMethodException e) {
            Logger.logError("ssp_sdk", "", e);
        } catch (IllegalAccessException e) {
            Logger.logError("ssp_sdk", "", e);
        } catch (InvocationTargetException e) {
            Logger.logError("ssp_sdk", "", e);
        }
        return defValue;
    }

    /**
     * 广告位的可见状态 0:可见 1:未显示 3:可见面积不足 4:屏幕关闭 6:尺寸不足
     */
    private static int checkVisibility(ExposureParams p) throws Throwable {
        View view = p.view;
        boolean viewIsShown = view != null && view.isShown();
        // Check if it is visible.
        if (!viewIsShown) {
            return 1;
        }

        // Check if the screen is on.
        if (!isScreenOn(view.getContext(), false)) {
            return 4;
        }

        // Check size of the view.
        boolean matchMinSizeAdapter = view.getWidth() >= p.minSize && view.getHeight() >= p.minSize;
        if (!matchMinSizeAdapter) {
            return 6;
        }

        // Check if visible-rect of view match the specific percent.
        boolean matchVisibilityPercent = false;
        Rect rect = new Rect();

        // 广告位可见、有父布局且能获取到可见区域
        boolean visible = view != null && view.getVisibility() == View.VISIBLE
                && view.getParent() != null && view.getGlobalVisibleRect(rect);

        if (visible) {
            long area = (long) rect.height() * rect.width();
            int height = view.getHeight();
            int width = view.getWidth();
            long total = (long) height * width;
            // 验证当前广告曝光的宽高面积 ，大于设置的最小比例
            if (total > 0 && area * 100 >= total * p.minPercent) {
                matchVisibilityPercent = true;
                // These fields are filled only on success, so getExposedTime stays -1 until then.
                p.exposedTime = CommonUtils.currentTimeMillis();
                p.tag = CommonUtils.describeViewRect(view);
                p.width = width;
                p.height = height;
            }
        }
        if (!matchVisibilityPercent) {
            return 3;
        }
        return 0;
    }

    public static boolean isExposed(@NonNull ExposureParams p) {
        // Any Throwable from the checks counts as not exposed.
        try {
            return checkVisibility(p) == 0;
        } catch (Throwable e) {
            return false;
        }
    }
}
