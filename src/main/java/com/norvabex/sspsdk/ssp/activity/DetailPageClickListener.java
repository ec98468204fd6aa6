/*
 * Handles clicks in the detail page activity: it records a click event for the activity's ad data,
 * with parameters built from the click and the banner ad, then dispatches the click through
 * ClickActions.
 */
package com.norvabex.sspsdk.ssp.activity;

import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.feedback2.ClickListener;
import com.norvabex.sspsdk.click.dispatch.ClickActions;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.util.CommonUtils;

class DetailPageClickListener implements ClickListener {
    final QyDetailPageActivityNew detailActivity;

    DetailPageClickListener(QyDetailPageActivityNew detailActivity) {
        this.detailActivity = detailActivity;
    }

    @Override
    public void onClick(ClickBean clickBean) {
        AdEventDispatcher.getInstance().trackAdEvent(detailActivity.adData, AdEvent.AD_EVENT_CLICK,
                CommonUtils.buildClickParams(clickBean, detailActivity.bannerAd));

        // 4: the click was handled as a deeplink
        if (ClickActions.handleClick(detailActivity, detailActivity.adData, clickBean) == 4) {
            // This event is sent in addition to the click event already sent above, so a deeplink
            // click produces two tracking events.
            AdEventDispatcher.getInstance().trackAdEvent(detailActivity.adData, AdEvent.AD_EVENT_DEEPLINK, null);
        }
    }

    /**
     * Click state changes are ignored.
     */
    @Override
    public void onClickState(int state) { }
}
