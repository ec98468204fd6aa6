package com.norvabex.sspsdk;

import android.support.annotation.Keep;

@Keep
public class QyRewardProperty {
    // 字段 videoId
    public static final String VERIFY_VIDEOID = "videoId";

    // 字段 albumId
    public static final String VERIFY_ALBUMID = "albumId";

    // 字段 impressionId
    public static final String VERIFY_IMPRESSIONID = "impressionId";

    // 字段 verifyType
    public static final String VERIFY_TYPE = "verifyType";

    // verifyType 的取值 real
    public static final String VERIFY_TYPE_REAL = "real";
    // verifyType 的取值 pre
    public static final String VERIFY_TYPE_PRE = "pre";

    // 字段 检查信息
    public static final String VERIFY_CHECK_INFO = "checkInfo";

    // 字段 奖励数量
    public static final String VERIFY_REWARD_AMOUNT = "rewardAmount";
    // 字段 奖励信息
    public static final String VERIFY_REWARD_MESSAGE = "rewardMsg";

    // 字段 风险分
    public static final String RISK_LEVEL = "risk";

}
