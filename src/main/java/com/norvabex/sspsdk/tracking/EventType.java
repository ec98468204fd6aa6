package com.norvabex.sspsdk.tracking;

/**
 * Pingback event types. value is distinct and stays in 0..63: AdItem.markStatOnce uses it as a bit
 * index of a long.
 */
public enum EventType {
    AD_START(0),
    AD_1Q(1),
    AD_MID(2),
    AD_3Q(3),
    AD_COMPLETE(4),
    AD_REWARD(5),

    ST_CLICK(6),
    ST_CLOSE(7),
    ST_VIDEO_PLAY_DURATION(8),
    ST_EXT_IMPRESSION(9),
    ST_EXT_CLOSE(10),
    ST_DOWNLOAD(11),
    ST_DOWNLOAD_ERROR(12),
    ST_PRE_DOWNLOAD(13),
    ST_SEND_REWARD_STATE(14),
    ST_SSP_DAU_INFO(15),

    CREATIVE_LOADING(16),
    CREATIVE_SUCCESS(17),
    CREATIVE_HTTP_ERROR(18),
    CREATIVE_HTTP_TIMEOUT(19),

    MIXER_SUCCESS(20),
    MIXER_PARSE_ERROR(21),
    MIXER_HTTP_ERROR(22),
    MIXER_TIMEOUT(23),

    TRACKING_SUCCESS(24),
    TRACKING_PARAM_ERROR(25),
    TRACKING_TIMEOUT(26),
    TRACKING_HTTP_ERROR(27),
    QXT_TRACKING_SUCCESS(28),
    QXT_TRACKING_PARAM_ERROR(29),
    QXT_TRACKING_TIMEOUT(30),
    QXT_TRACKING_HTTP_ERROR(31),
    ADX_TRACKING_SUCCESS(32),
    ADX_TRACKING_PARAM_ERROR(33),
    ADX_TRACKING_TIMEOUT(34),
    ADX_TRACKING_HTTP_ERROR(35);

    public final int value;

    EventType(int value) {
        this.value = value;
    }
}
