/*
 * Resizes the card while a finger drags in the web view container, keeping the height between the
 * card's two stops, and records taps for the quick-tap check.
 */
package com.norvabex.sspsdk.overlay;

import android.view.ViewGroup;

import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdInteractType;
import com.norvabex.sspsdk.touch.TouchFrameLayout;

/**
 * Sheet页拖动效果
 */
class SheetDragListener implements TouchFrameLayout.TouchListener {

    final RewardVideoCard owner;

    SheetDragListener(RewardVideoCard owner) {
        this.owner = owner;
    }

    @Override
    public void onMove(float dx, float dy) {
        ViewGroup.LayoutParams params = owner.getLayoutParams();
        // A negative dy grows the card. dy is adjusted so an out-of-range result lands exactly on
        // a stop: with stops 904 and 1653, height 1600 and dy -100 give 1700, so dy becomes -53
        // and the height 1653.
        int height = owner.getMeasuredHeight() - (int) dy;
        if (height < owner.heights[0]) {
            dy -= owner.heights[0] - height;
        } else if (height > owner.heights[1]) {
            dy -= owner.heights[1] - height;
        }
        params.height = owner.getMeasuredHeight() - (int) dy;
        owner.setLayoutParams(params);
    }

    @Override
    public void onTap() {
        // 记录半屏点击时间,支持快速点击打开半屏网页
        owner.clickTimes[0] = 1L;
        owner.clickTimes[1] = System.currentTimeMillis();
        // Only DEFAULT click-type ads open the half web view on a single tap; for others the tap
        // stays recorded.
        if (owner.adInfo.getClickType() == AdInteractType.DEFAULT) {
            owner.dispatchAction(AdClickArea.HALF_WEBVIEW);
        }
    }
}
