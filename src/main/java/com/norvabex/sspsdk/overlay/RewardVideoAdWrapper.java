/*
 * Base class for reward-video ad wrappers that holds the slot and the ad item. It answers
 * getAdExtra with the item's tracking params and logs them under the ad's position before
 * returning them. Subclasses supply the remaining IQyRewardVideoAd methods.
 */
package com.norvabex.sspsdk.overlay;

import com.norvabex.sspsdk.IQyRewardVideoAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.feedback.FeedbackLogger;

import java.util.Map;

/**
 * 激励视频代理类
 */
abstract class RewardVideoAdWrapper implements IQyRewardVideoAd {

    final QyAdSlot adSlot;
    final AdItem adInfo;

    RewardVideoAdWrapper(QyAdSlot adSlot, AdItem adInfo) {
        this.adInfo = adInfo;
        this.adSlot = adSlot;
    }

    /**
     * 返回广告扩展参数。
     *
     * @return 扩展参数
     */
    @Override
    public Map<String, String> getAdExtra() {
        FeedbackLogger.getInstance().append(adInfo.getPosition(), "getAdExtra():", adInfo.getTrackingParams());
        return adInfo.getTrackingParams();
    }
}
