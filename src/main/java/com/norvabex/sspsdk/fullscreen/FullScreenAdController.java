/*
 * Tracks and handles user interaction for one full-screen ad item. After bindView attaches it to
 * the container, touches recorded through recordTouch are packed into a ClickBean on click. That
 * bean is reported to the event dispatcher and then passed to the click dispatcher. Lifecycle
 * report methods send ad events and notify the optional interaction listener. Subclasses override
 * those methods to add extra reporting.
 */
package com.norvabex.sspsdk.fullscreen;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norvabex.sspsdk.IQyFullScreenAd;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.click.dispatch.ClickActions;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.CommonUtils;

class FullScreenAdController implements View.OnClickListener {
    private final AdItem adInfo;
    /**
     * Optional; every callback checks for null, so events are still tracked when no listener is
     * set.
     */
    private IQyFullScreenAd.AdInteractionListener interactionListener;

    /**
     * 视频广告容器页
     */
    protected ViewGroup container;

    /**
     * 下载广告按钮
     */
    protected DownloadButtonView downloadButton;

    /**
     * 视频播放进度
     */
    protected long playedTime;

    /*搜集视图交互点位置信息*/
    private float touchDownX = -999f;
    /**
     * Each coordinate starts at -999 and keeps that value until the first ACTION_DOWN overwrites
     * it.
     */
    private float touchDownY = -999f;
    private float touchX = -999f;
    private float touchY = -999f;
    private float touchRawX = -999f;
    private float touchRawY = -999f;

    /**
     * 是否已发生点击
     */
    private boolean clicked = false;

    FullScreenAdController(AdItem adInfo) {
        this.adInfo = adInfo;
    }

    void setInteractionListener(IQyFullScreenAd.AdInteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    /**
     * Creative and button share this one listener; onClick tells them apart by view id.
     */
    void bindView(ViewGroup fullScreenContainer) {
        this.container = fullScreenContainer;
        downloadButton = container.findViewById(R.id.qy_full_screen_ad_button);
        container.findViewById(R.id.qy_full_screen_main_creative).setOnClickListener(this);
        container.findViewById(R.id.qy_full_screen_ad_button).setOnClickListener(this);
    }

    /**
     * 记录触摸发生时的触摸点。
     */
    void recordTouch(MotionEvent event) {
        // DOWN sets all six fields, while UP updates only touchX/touchY. So the down pair and the
        // raw position always describe the press, and touchX/touchY describe the release.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.touchDownX = event.getX();
                this.touchDownY = event.getY();
                this.touchX = event.getX();
                this.touchY = event.getY();
                this.touchRawX = event.getRawX();
                this.touchRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                this.touchX = event.getX();
                this.touchY = event.getY();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Set first, so isClicked reports true even if the reporting or dispatch below throws.
        clicked = true;
        AdClickArea clickAction = AdClickArea.GRAPHIC;

        // A null view stands for a click with no tap, reported as AUTO_ACT; ids other than close
        // or button keep GRAPHIC.
        if (v == null) {
            clickAction = AdClickArea.AUTO_ACT;
        } else if (v.getId() == R.id.qy_full_screen_ad_close_icon) {
            clickAction = AdClickArea.CLOSE_ACT;
        } else if (v.getId() == R.id.qy_full_screen_ad_button) {
            // The button area depends on whether the item shows app info.
            clickAction = adInfo.shouldShowAppInfo()
                ? AdClickArea.DIRECT_ACTION_BTN
                : AdClickArea.BUTTON;
        }

        ClickBean clickBean;
        if (v != null) {
            clickBean = new ClickBean.ClickBeanBuilder()
                .setPoints(touchDownX, touchDownY, touchX, touchY)
                .setPosition(touchRawX, touchRawY)
                .setView(v)
                .setTag(CommonUtils.describeViewRect(v))
                .setAction(clickAction)
                .build();
        } else {
            // Without a view there are no touch points, so the bean carries only the container and
            // the action.
            clickBean = new ClickBean.ClickBeanBuilder()
                .setView(container)
                .setAction(clickAction)
                .build();
        }
        // 判断按钮的状态，修改点击方向
        if (downloadButton != null) {
            // The button's current state and label go into the bean, so the reported click
            // reflects the download state at tap time.
            clickBean.setClickDirection(downloadButton.getState());
            clickBean.setClickTag(downloadButton.getLabel());
        }

        // 上报点击后进行点击跳转
        reportClick(clickBean);
        // Reporting always happens before the click is dispatched.
        int result = ClickActions.handleClick(AppContext.getAppContext(), adInfo, clickBean);
        // 4 代表已执行直达deepLink
        if (result == 4) {
            AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_DEEPLINK, null);
        }
    }

    /**
     * Stored for later error and close reports; the tracked value is cast to int and would wrap
     * for values above Integer.MAX_VALUE.
     */
    void reportPlayProgress(long psTime) {
        this.playedTime = psTime;
        AdEventDispatcher.getInstance().trackPlayProgress(adInfo, (int) psTime);
    }

    void reportImpression() {
        AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_IMPRESSION, null);
        if (interactionListener != null) {
            interactionListener.onAdShow();
        }
    }

    void reportStart() {
        AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_START, null);
    }

    void reportComplete() {
        AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_COMPLETE, null);
        if (interactionListener != null) {
            interactionListener.onVideoComplete();
        }
    }

    void reportClick(ClickBean clickBean) {
        // AUTO_ACT maps to "2", CLOSE_ACT to "1", and everything else to "" when looking up the
        // cached act result.
        String clickType = "";
        if (AdClickArea.AUTO_ACT.equals(clickBean.getClickAction())) {
            clickType = "2";
        } else if (AdClickArea.CLOSE_ACT.equals(clickBean.getClickAction())) {
            clickType = "1";
        }
        int interactionType = adInfo.getCachedActResult(clickType);
        AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_CLICK,
            CommonUtils.buildClickParams(clickBean, container));
        // The click event is always tracked, but the listener hears onAdClick only when the cached
        // result is non-zero.
        if (interactionType != 0) {
            if (interactionListener != null) {
                interactionListener.onAdClick();
            }
        }
    }

    void reportClose() {
        // STOP is tracked only for items with a playable video; onAdClose fires either way.
        if (adInfo.hasPlayableVideo()) {
            AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_STOP, null);
        }
        if (interactionListener != null) {
            interactionListener.onAdClose();
        }
    }

    /**
     * Empty hook for subclasses that report start failures elsewhere.
     */
    void onVideoStartError() {
    }

    void reportError(String message) {
        if (interactionListener != null) {
            // Every error reaches the listener under the fixed code 14 with the caller's message.
            interactionListener.onError(14, message);
        }
    }

    boolean isClicked() {
        return this.clicked;
    }
}
