/*
 * Holds the request parameters for one ad slot. Callers get one of five builders from the static
 * factories, chain setters, and call build(), which passes the builder to a matching constructor
 * that copies only the fields that kind of ad uses. Fields a constructor skips keep their
 * initializer values, so the same getter can report different defaults depending on which builder
 * made the slot. After construction the object also carries mutable per-slot state: setters for
 * some request fields, a session key, load and play counters, and a lazily created unique id.
 */
package com.norvabex.sspsdk;

import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.norvabex.sspsdk.util.CommonUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class QyAdSlot {

    /**
     * All-purpose builder that covers banner, splash and reward fields at once; instances come
     * from newQyAdSlot().
     */
    @Keep @Deprecated
    public static final class Builder {

        private boolean mSupportDeeplink = true;
        private boolean mSupportPreRequest = true;
        private boolean mSupportNegativeFeedback = true;
        private int mAdCount = 1;
        @DrawableRes
        private int mSplashLogo = 0;
        @DrawableRes
        private int mSplashLogoDark = 0;
        private int mTimeout = 3000;
        private String mVideoId;
        /**
         * Long.MIN_VALUE is the channel id a slot reports when channelId() is never called; slots
         * from BuilderSplash or BuilderNative never assign the field and report 0 instead.
         */
        private long mChannelId = Long.MIN_VALUE;

        private String mCodeId;
        private String mMediaExtra;

        private QyBannerStyle mQyBannerStyle = QyBannerStyle.QYBANNER_FULL;

        /**
         * Stored unchecked; getVideoAdOrientation() later maps anything outside 1..2 to portrait,
         * so for example 5 is reported as 1.
         */
        private int mRewardVideoAdOrientation = QyConstant.QY_ORIENTATION_PORTRAIT;
        /**
         * Defaults to sound: the constructor turns false into QY_VOLUME_SOUND.
         */
        private boolean mIsMute = false;

        private boolean mIsAutoDownloadInLandingPage = true;
        private String mAlbumId;

        private Builder() {
        }

        /**
         * Each call makes a new slot from the builder's current values, so one builder can produce
         * several slots, and later setter calls do not reach slots already built.
         */
        public QyAdSlot build() {
            return new QyAdSlot(this);
        }

        public Builder bannerStyle(QyBannerStyle qyBannerStyle) {
            this.mQyBannerStyle = qyBannerStyle;
            return this;
        }

        public Builder videoId(String videoId) {
            this.mVideoId = videoId;
            return this;
        }

        public Builder channelId(long cid) {
            this.mChannelId = cid;
            return this;
        }

        public Builder supportDeeplink(boolean supportDeeplink) {
            this.mSupportDeeplink = supportDeeplink;
            return this;
        }

        public Builder supportNegativeFeedback(boolean supportNegativeFeedback) {
            this.mSupportNegativeFeedback = supportNegativeFeedback;
            return this;
        }

        public Builder codeId(String codeId) {
            this.mCodeId = codeId;
            return this;
        }

        public Builder mediaExtra(String mediaExtra) {
            this.mMediaExtra = mediaExtra;
            return this;
        }

        /**
         * The range annotation is only a lint hint; this setter stores any value, including 0 or
         * negatives, unlike BuilderNative.adCount.
         */
        public Builder adCount(@IntRange(from = 1, to = 10) int count) {
            this.mAdCount = count;
            return this;
        }

        public Builder splashLogo(@DrawableRes int logo) {
            this.mSplashLogo = logo;
            return this;
        }

        public Builder splashLogoDark(@DrawableRes int darkLogo) {
            this.mSplashLogoDark = darkLogo;
            return this;
        }

        /**
         * whether the ad may be requested in advance.
         * @param supportPreRequest
         * @return
         */
        public Builder supportPreRequest(boolean supportPreRequest) {
            this.mSupportPreRequest = supportPreRequest;
            return this;
        }

        /**
         * The 400..200000 range is checked only by lint; any int is stored and copied into
         * timeOut.
         */
        public Builder timeout(@IntRange(from = 400, to = 200000) int timeout) {
            this.mTimeout = timeout;
            return this;
        }

        public Builder rewardVideoAdOrientation(int orientation) {
            this.mRewardVideoAdOrientation = orientation;
            return this;
        }

        /**
         * whether initial mute.
         *
         * <p>If true, initial mute. If false, initial sound.
         * </p>
         * @param isMute true is mute, false is not mute
         * @return builder of QyAdSlot
         */
        public Builder isMute(boolean isMute) {
            this.mIsMute = isMute;
            return this;
        }
        /**
         * whether auto download in landing page.
         * @param download
         * @return
         */
        public Builder setAutoDownloadInLandingPage(boolean download) {
            this.mIsAutoDownloadInLandingPage = download;
            return this;
        }

        /**
         * @param albumId
         * @return this
         */
        public Builder albumId(String albumId) {
            this.mAlbumId = albumId;
            return this;
        }
    }

    /**
     * Source retention means the allowed set is enforced only at compile time; at runtime any int
     * can reach volumeType through BuilderNative.volumeType or setVolumeType.
     */
    @Keep @IntDef({QY_VOLUME_MUTE, QY_VOLUME_SOUND, QY_VOLUME_ALWAYS_MUTE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface QyVolumeType{}

    @Keep
    public static final int QY_AD_TYPE_BANNER = 2;
    @Keep
    public static final int QY_AD_TYPE_SPLASH = 3;
    /**
     * Mute volume type, the default value.
     */
    @Keep
    public static final int QY_VOLUME_MUTE = 0;
    /**
     * Non-mute volume type.
     */
    @Keep
    public static final int QY_VOLUME_SOUND = 1;
    /**
     * isMute() treats this the same as QY_VOLUME_MUTE. The boolean isMute paths in the builders
     * only ever produce MUTE or SOUND, so this value arrives only through BuilderNative.volumeType
     * or setVolumeType.
     */
    @Keep
    public static final int QY_VOLUME_ALWAYS_MUTE = 2;

    /**
     * Default countdown style.
     */
    @Keep
    public static final int QY_COUNTDOWN_STYLE_DEFAULT = 0;
    @Keep
    public static final int QY_COUNTDOWN_STYLE_TIMER = 1;
    @Keep
    public static final int QY_COUNTDOWN_STYLE_PROGRESS = 2;

    @Keep @IntDef({QY_COUNTDOWN_STYLE_DEFAULT, QY_COUNTDOWN_STYLE_TIMER, QY_COUNTDOWN_STYLE_PROGRESS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface QyCountdownStyle{}

    /**
     * Only the native constructor assigns this; slots from other builders report 0, which is
     * neither AdType constant.
     */
    private int adType = 0;

    /**
     * The initializer value true survives for banner and award slots, whose constructors do not
     * assign this field.
     */
    private boolean supportPreRequest = true;
    /**
     * Only the deprecated Builder sets this, so slots from the other builders report false.
     */
    private boolean supportDeepLink;
    private boolean supportNegativeFeedback;
    /**
     * Stays 1 for banner, splash and award slots; only the deprecated Builder, BuilderNative and
     * setAdCount change it.
     */
    private int adCount = 1;
    @DrawableRes
    private int splashLogo;
    @DrawableRes
    private int splashLogoDark;
    /**
     * Set only by the deprecated Builder, BuilderSplash and setTimeOut; other slots report 0.
     */
    private int timeOut;

    private String codeId;
    private String mediaExtra;


    private String videoId;
    private long channelId;
    private String albumId;

    /**
     * Null for splash, award and native slots unless setQyBannerStyle is called.
     */
    private QyBannerStyle qyBannerStyle;
    /**
     * Banner and splash slots leave this at 0, which getVideoAdOrientation() reports as portrait.
     */
    private int videoAdOrientation;

    private @QyVolumeType int volumeType = QY_VOLUME_MUTE;
    private boolean autoDownloadInLandingPage;

    /**
     * Stays 0 unless the slot comes from BuilderAward, whose own default is 1.
     */
    private int availableRewardTimes;// 可循环播放次数

    /**
     * Null for slots from the deprecated Builder, BuilderSplash and BuilderAward; banner and
     * native builders default to ALWAYS.
     */
    private QyVideoPlayOption qyVideoPlayOption;

    private boolean hideMuteButton = false;

    /**
     * Null until setSessionKey is called; no constructor assigns it.
     */
    private String sessionKey;
    /**
     * These counters start at zero on every slot and change only through the increment and add
     * methods below.
     */
    private int loadCount = 0;
    private int failCount = 0;
    private int playCount = 0;

    private boolean preload = false;
    private int rewardAmount = 1;
    private String rewardTips = "";
    private String advanceRewardTips = "";

    private @QyCountdownStyle int countdownStyle = QY_COUNTDOWN_STYLE_DEFAULT;

    /**
     * Copies most builder fields, but leaves qyVideoPlayOption null, availableRewardTimes 0,
     * adType 0 and the countdown style at its default.
     */
    @Deprecated @Keep
    private QyAdSlot(Builder builder) {
        this.codeId = builder.mCodeId;
        this.mediaExtra = builder.mMediaExtra;
        this.adCount = builder.mAdCount;
        this.splashLogo = builder.mSplashLogo;
        this.supportPreRequest = builder.mSupportPreRequest;
        this.supportDeepLink = builder.mSupportDeeplink;
        this.supportNegativeFeedback = builder.mSupportNegativeFeedback;
        this.channelId = builder.mChannelId;
        this.videoId = builder.mVideoId;
        this.timeOut = builder.mTimeout;
        this.qyBannerStyle = builder.mQyBannerStyle;
        this.splashLogoDark = builder.mSplashLogoDark;
        this.videoAdOrientation = builder.mRewardVideoAdOrientation;
        // The boolean maps to 0 for muted or 1 for sound; QY_VOLUME_ALWAYS_MUTE cannot be produced
        // here.
        this.volumeType = builder.mIsMute ? QY_VOLUME_MUTE : QY_VOLUME_SOUND;
        this.autoDownloadInLandingPage = builder.mIsAutoDownloadInLandingPage;
        this.albumId = builder.mAlbumId;
    }

    /**
     * Banner-only builder, created via newQyBannerAdSlot(). It exposes no timeout, count or
     * pre-request options, so those fields keep their QyAdSlot initializer values.
     */
    @Keep
    public static final class BuilderBanner {
        private boolean mSupportNegativeFeedback = true;
        private long mChannelId = Long.MIN_VALUE;

        private String mCodeId;
        private String mMediaExtra;
        private QyBannerStyle mQyBannerStyle = QyBannerStyle.QYBANNER_FULL;
        private QyVideoPlayOption mQyVideoPlayOption = QyVideoPlayOption.ALWAYS;
        /**
         * Banner slots start muted, unlike the deprecated Builder and BuilderAward, which default
         * to sound.
         */
        private boolean mIsMute = true;
        private boolean mIsAutoDownloadInLandingPage = true;
        private boolean mHideMuteButton = false;

        private BuilderBanner() {}

        public QyAdSlot build() {
            return new QyAdSlot(this);
        }

        public BuilderBanner bannerStyle(QyBannerStyle qyBannerStyle) {
            this.mQyBannerStyle = qyBannerStyle;
            return this;
        }

        public BuilderBanner channelId(long cid) {
            this.mChannelId = cid;
            return this;
        }

        public BuilderBanner supportNegativeFeedback(boolean supportNegativeFeedback) {
            this.mSupportNegativeFeedback = supportNegativeFeedback;
            return this;
        }

        public BuilderBanner codeId(String codeId) {
            this.mCodeId = codeId;
            return this;
        }

        public BuilderBanner mediaExtra(String mediaExtra) {
            this.mMediaExtra = mediaExtra;
            return this;
        }

        public BuilderBanner setAutoPlayPolicy(QyVideoPlayOption playOption) {
            this.mQyVideoPlayOption = playOption;
            return this;
        }

        public BuilderBanner isMute(boolean isMute) {
            this.mIsMute = isMute;
            return this;
        }

        public BuilderBanner setAutoDownloadInLandingPage(boolean download) {
            this.mIsAutoDownloadInLandingPage = download;
            return this;
        }

        /**
         * Control the display of mute button.
         * @param hide Hide the mute button
         * @return existing BuilderBanner object.
         */
        public BuilderBanner hideMuteButton(boolean hide) {
            this.mHideMuteButton = hide;
            return this;
        }
    }

    /**
     * Splash-only builder, created via newQySplashAdSlot(). It is the only builder that sets the
     * countdown style.
     */
    @Keep
    public static final class BuilderSplash {
        private boolean mSupportPreRequest = true;

        @DrawableRes
        private int mSplashLogo = 0;
        @DrawableRes
        private int mSplashLogoDark = 0;
        private int mTimeout = 3000;

        private String mCodeId;
        private String mMediaExtra;
        private boolean mIsAutoDownloadInLandingPage = true;

        private int mCountdownStyle = QY_COUNTDOWN_STYLE_DEFAULT;

        private BuilderSplash() {}

        public QyAdSlot build() {
            return new QyAdSlot(this);
        }

        public BuilderSplash codeId(String codeId) {
            this.mCodeId = codeId;
            return this;
        }

        public BuilderSplash mediaExtra(String mediaExtra) {
            this.mMediaExtra = mediaExtra;
            return this;
        }

        public BuilderSplash splashLogo(@DrawableRes int logo) {
            this.mSplashLogo = logo;
            return this;
        }

        public BuilderSplash splashLogoDark(@DrawableRes int darkLogo) {
            this.mSplashLogoDark = darkLogo;
            return this;
        }

        /**
         * whether the ad may be requested in advance.
         * @param supportPreRequest
         * @return
         */
        public BuilderSplash supportPreRequest(boolean supportPreRequest) {
            this.mSupportPreRequest = supportPreRequest;
            return this;
        }

        /**
         * Timeout for requesting the Splash Advert.
         * @param timeout
         * @return
         */
        public BuilderSplash timeout(@IntRange(from = 400, to = 200000) int timeout) {
            this.mTimeout = timeout;
            return this;
        }

        /**
         * whether auto download in landing page.
         * @param download
         * @return
         */
        public BuilderSplash setAutoDownloadInLandingPage(boolean download) {
            this.mIsAutoDownloadInLandingPage = download;
            return this;
        }

        /**
         * 设置倒计时方式（目前支持数字和进度条）
         * @param countdownStyle
         * @return
         */
        public BuilderSplash setCountdownStyle(@QyCountdownStyle int countdownStyle) {
            this.mCountdownStyle = countdownStyle;
            return this;
        }
    }

    /**
     * Native-only builder. It is the only one that sets adType and takes a QyVolumeType directly
     * instead of a boolean. Its orientation defaults to landscape (2), while the reward builders
     * default to portrait (1).
     */
    @Keep
    public static final class BuilderNative {
        private int mAdType = 0;

        private String mCodeId;
        private String mMediaExtra;
        private int mVideoAdOrientation = QyConstant.QY_ORIENTATION_LANDSCAPE;
        private int mVolumeType = QY_VOLUME_MUTE;
        private boolean mIsAutoDownloadInLandingPage = true;
        private boolean mSupportPreRequest = true;
        private int mAdCount = 1;
        private QyVideoPlayOption mQyVideoPlayOption = QyVideoPlayOption.ALWAYS;

        private BuilderNative() {}

        public QyAdSlot build() {
            return new QyAdSlot(this);
        }

        /**
         * Counts below 1 are ignored and the previous value is kept, so adCount(0) on a fresh
         * builder leaves 1. Counts above the annotated 15 are stored as given.
         */
        public BuilderNative adCount(@IntRange(from = 1, to = 15) int count) {
            if(count < 1){
                return this;
            }
            this.mAdCount = count;
            return this;
        }

        /**
         * The AdType restriction is compile-time only; any int is stored.
         */
        public BuilderNative adType(@AdType int adType) {
            this.mAdType = adType;
            return this;
        }

        public BuilderNative codeId(String codeId) {
            this.mCodeId = codeId;
            return this;
        }

        public BuilderNative mediaExtra(String mediaExtra) {
            this.mMediaExtra = mediaExtra;
            return this;
        }

        /**
         * The bounds come from QyConstant (1 to 2) and are checked only by lint; an out-of-range
         * value is stored, and the slot's getter reports it as portrait.
         */
        public BuilderNative videoAdOrientation(@IntRange(from=QyConstant.QY_ORIENTATION_PORTRAIT,
                                                    to=QyConstant.QY_ORIENTATION_LANDSCAPE) int orientation) {
            this.mVideoAdOrientation = orientation;
            return this;
        }

        /**
         * set the video play option
         * @param option
         * @return
         */
        public BuilderNative videoPlayOption(QyVideoPlayOption option) {
            this.mQyVideoPlayOption = option;
            return this;
        }

        /**
         * initial volume type.
         * @param volumeType one of QY_VOLUME_MUTE, QY_VOLUME_SOUND, QY_VOLUME_ALWAYS_MUTE
         * @return builder of QyAdSlot
         */
        public BuilderNative volumeType(@QyVolumeType int volumeType) {
            this.mVolumeType = volumeType;
            return this;
        }

        /**
         * whether auto download in landing page.
         * @param download
         * @return
         */
        public BuilderNative autoDownloadInLandingPage(boolean download) {
            this.mIsAutoDownloadInLandingPage = download;
            return this;
        }

        /**
         * whether the ad may be requested in advance.
         * @param supportPreRequest
         * @return
         */
        public BuilderNative setSupportPreRequest(boolean supportPreRequest) {
            this.mSupportPreRequest = supportPreRequest;
            return this;
        }
    }

    /**
     * Reward-video builder. Apart from availability, amount and tips, it sets the video and album
     * ids and a preload flag, which only this builder assigns.
     */
    @Keep
    public static final class BuilderAward {
        private long mChannelId = Long.MIN_VALUE;
        private String mCodeId;
        private String mMediaExtra;
        private int mRewardVideoAdOrientation = QyConstant.QY_ORIENTATION_PORTRAIT;
        private boolean mIsMute = false;
        private boolean mIsAutoDownloadInLandingPage = true;
        /**
         * Default of 1 is copied into availableRewardTimes; slots from other builders report 0
         * instead.
         */
        private int mAvailableRewardTimes = 1;
        private String mVideoId;
        private String mAlbumId;
        private boolean mPreload = false;
        private int mRewardAmount = 1;
        /**
         * Tips default to empty strings rather than null, and the QyAdSlot fields use the same
         * default, so the tip getters return null only if a caller passes null.
         */
        private String mRewardTips = "";
        private String mAdvanceRewardTips = "";

        private BuilderAward() {}

        public QyAdSlot build() {
            return new QyAdSlot(this);
        }

        public BuilderAward channelId(long cid) {
            this.mChannelId = cid;
            return this;
        }

        public BuilderAward codeId(String codeId) {
            this.mCodeId = codeId;
            return this;
        }

        public BuilderAward mediaExtra(String mediaExtra) {
            this.mMediaExtra = mediaExtra;
            return this;
        }

        public BuilderAward rewardVideoAdOrientation(int orientation) {
            this.mRewardVideoAdOrientation = orientation;
            return this;
        }

        /**
         * whether initial mute.
         *
         * <p>If true, initial mute. If false, initial sound.
         * @param isMute true is mute, false is not mute
         * @return builder of QyAdSlot
         */
        public BuilderAward isMute(boolean isMute) {
            this.mIsMute = isMute;
            return this;
        }

        /**
         * whether auto download in landing page.
         * @param download
         * @return
         */
        public BuilderAward setAutoDownloadInLandingPage(boolean download) {
            this.mIsAutoDownloadInLandingPage = download;
            return this;
        }

        public BuilderAward setAvailableTimes(int availableTimes) {
            this.mAvailableRewardTimes = availableTimes;
            return this;
        }

        public BuilderAward videoId(String videoId) {
            this.mVideoId = videoId;
            return this;
        }

        public BuilderAward ablumId(String albumId) {
            this.mAlbumId = albumId;
            return this;
        }

        public BuilderAward preload(boolean preload) {
            this.mPreload = preload;
            return this;
        }

        public BuilderAward rewardAmount(int amount) {
            this.mRewardAmount = amount;
            return this;
        }

        public BuilderAward rewardTips(String tips) {
            this.mRewardTips = tips;
            return this;
        }

        public BuilderAward advanceRewardTips(String tips) {
            this.mAdvanceRewardTips = tips;
            return this;
        }
    }

    @Keep @IntDef({QY_AD_TYPE_BANNER, QY_AD_TYPE_SPLASH})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AdType{}

    /**
     * Each factory returns a fresh builder whose fields hold their declared defaults.
     */
    @Deprecated
    @Keep
    public static Builder newQyAdSlot() {
        return new Builder();
    }

    @Keep
    public static BuilderBanner newQyBannerAdSlot() {
        return new BuilderBanner();
    }

    @Keep
    public static BuilderSplash newQySplashAdSlot() {
        return new BuilderSplash();
    }

    @Keep
    public static BuilderAward newQyAwardAdSlot() {
        return new BuilderAward();
    }

    @Keep
    public static BuilderNative newQyNativeAdSlot() {
        return new BuilderNative();
    }

    /**
     * Leaves timeOut 0, adCount 1, supportPreRequest true and videoAdOrientation 0; the last is
     * reported as portrait by the getter.
     */
    @Keep
    public QyAdSlot(BuilderBanner builder) {
        this.codeId = builder.mCodeId;
        this.mediaExtra = builder.mMediaExtra;
        this.supportNegativeFeedback = builder.mSupportNegativeFeedback;
        this.channelId = builder.mChannelId;
        this.qyBannerStyle = builder.mQyBannerStyle;
        this.qyVideoPlayOption = builder.mQyVideoPlayOption;
        this.volumeType = builder.mIsMute ? QY_VOLUME_MUTE : QY_VOLUME_SOUND;
        this.autoDownloadInLandingPage = builder.mIsAutoDownloadInLandingPage;
        this.hideMuteButton = builder.mHideMuteButton;
    }

    /**
     * channelId stays 0 and volumeType keeps its QY_VOLUME_MUTE initializer, so isMute() reports
     * true for splash slots.
     */
    @Keep
    public QyAdSlot(BuilderSplash builder) {
        this.codeId = builder.mCodeId;
        this.mediaExtra = builder.mMediaExtra;
        this.splashLogo = builder.mSplashLogo;
        this.supportPreRequest = builder.mSupportPreRequest;
        this.timeOut = builder.mTimeout;
        this.splashLogoDark = builder.mSplashLogoDark;
        this.autoDownloadInLandingPage = builder.mIsAutoDownloadInLandingPage;
        this.countdownStyle = builder.mCountdownStyle;
    }

    /**
     * The only constructor that fills availableRewardTimes, preload, rewardAmount and both tip
     * strings.
     */
    @Keep
    public QyAdSlot(BuilderAward builder) {
        this.codeId = builder.mCodeId;
        this.mediaExtra = builder.mMediaExtra;
        this.channelId = builder.mChannelId;
        this.videoAdOrientation = builder.mRewardVideoAdOrientation;
        this.volumeType = builder.mIsMute ? QY_VOLUME_MUTE : QY_VOLUME_SOUND;
        this.autoDownloadInLandingPage = builder.mIsAutoDownloadInLandingPage;
        this.availableRewardTimes = builder.mAvailableRewardTimes;
        this.videoId = builder.mVideoId;
        this.albumId = builder.mAlbumId;
        this.preload = builder.mPreload;
        this.rewardAmount = builder.mRewardAmount;
        this.advanceRewardTips = builder.mAdvanceRewardTips;
        this.rewardTips = builder.mRewardTips;
    }

    /**
     * volumeType is copied as given, so any int the builder accepted ends up here unchanged.
     */
    @Keep
    public QyAdSlot(BuilderNative builder) {
        this.adType = builder.mAdType;
        this.codeId = builder.mCodeId;
        this.mediaExtra = builder.mMediaExtra;
        this.videoAdOrientation = builder.mVideoAdOrientation;
        this.volumeType = builder.mVolumeType;
        this.autoDownloadInLandingPage = builder.mIsAutoDownloadInLandingPage;
        this.adCount = builder.mAdCount;
        this.qyVideoPlayOption = builder.mQyVideoPlayOption;
        this.supportPreRequest = builder.mSupportPreRequest;
    }

    @Keep
    public boolean isSupportPreRequest() {
        return supportPreRequest;
    }

    @Keep
    public String getCodeId() {
        return codeId;
    }

    @Keep
    public String getMediaExtra() {
        return mediaExtra;
    }

    /**
     * Returns null until setSessionKey has been called.
     */
    public String getSessionKey() {
        return sessionKey;
    }

    public boolean isPreload() {
        return preload;
    }

    @Keep
    public boolean isSupportDeepLink() {
        return supportDeepLink;
    }

    @Keep
    public int getAdCount() {
        return adCount;
    }

    @Keep
    public @DrawableRes int getSplashLogo() {
        return splashLogo;
    }

    @Keep
    public @DrawableRes int getSplashLogoDark() {
        return splashLogoDark;
    }

    @Keep
    public String getVideoId() {
        return videoId;
    }

    @Keep
    public long getChannelId() {
        return channelId;
    }

    @Keep
    public String getAlbumId() {
        return albumId;
    }

    private String uniqueId;
    /**
     * Shared across all slots in the process. Each slot draws one number from it the first time
     * its id is requested.
     */
    private volatile static int sequenceNumber = 0;
    /**
     * Builds the id on first call and caches it, so repeated calls on one slot return the same
     * string. Each first call advances the shared counter and wraps it with % 65535, so the inputs
     * run 1, 2, …, 65534, 0, 1, …. The counter's decimal string, for example "1", is passed to
     * CommonUtils.generateId. Slots whose id is never requested use no number.
     */
    public String getUniqueId() {
        if(uniqueId != null) {
            return uniqueId;
        } else {
            sequenceNumber++;
            sequenceNumber %= 65535;
            uniqueId = CommonUtils.generateId("" + sequenceNumber);
            return uniqueId;
        }
    }

    @Keep
    public int getRewardAmount() {
        return rewardAmount;
    }

    @Keep
    public boolean isSupportNegativeFeedback() {
        return supportNegativeFeedback;
    }

    /**
     * Annotated non-null; this is the only way sessionKey gets a value.
     */
    public void setSessionKey(@NonNull String session) {
        this.sessionKey = session;
    }

    @Keep
    public void setQyBannerStyle(@NonNull QyBannerStyle qyBannerStyle) {
        this.qyBannerStyle = qyBannerStyle;
    }

    @Keep
    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    @Keep
    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    /**
     * No range check here, unlike BuilderNative.adCount, so 0 or negative counts are stored.
     */
    @Keep
    public void setAdCount(int count) {
        this.adCount = count;
    }

    @Keep
    public void setSupportNegativeFeedback(boolean negativeFeedback) {
        this.supportNegativeFeedback = negativeFeedback;
    }

    /**
     * Writes the same field the native builder fills, so this also changes the orientation of
     * native slots.
     */
    @Keep
    public void setRewardOrientation(int rewardOrientation) {
        this.videoAdOrientation = rewardOrientation;
    }

    @Keep
    public int getTimeOut() {
        return timeOut;
    }

    @Keep
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    @Keep
    public QyBannerStyle getQyBannerStyle() {
        return qyBannerStyle;
    }

    /**
     * Clamps to the QyConstant range: 1 and 2 are returned as stored, while 0 (the banner and
     * splash default), negatives and values above 2 all come back as portrait (1).
     */
    @Keep
    public int getVideoAdOrientation() {
        return (videoAdOrientation < QyConstant.QY_ORIENTATION_PORTRAIT
            || videoAdOrientation > QyConstant.QY_ORIENTATION_LANDSCAPE)
            ? QyConstant.QY_ORIENTATION_PORTRAIT : videoAdOrientation;
    }
    /**
     * Any value other than QY_VOLUME_SOUND counts as muted. For example, 0, 2 and an unlisted 7
     * all return true, and only 1 returns false.
     */
    @Keep
    public boolean isMute() {
        return (volumeType != QY_VOLUME_SOUND);
    }

    @Keep
    public @QyVolumeType int getVolumeType() {
        return volumeType;
    }

    @Keep
    public void setVolumeType(@QyVolumeType int volumeType) {
        this.volumeType = volumeType;
    }

    @Keep
    public QyVideoPlayOption getQyVideoPlayOption() {
        return qyVideoPlayOption;
    }

    @Keep
    public boolean isAutoDownloadInLandingPage() {
        return autoDownloadInLandingPage;
    }

    @Keep
    public int getAvailableRewardTimes() {
        return availableRewardTimes;
    }

    @Keep
    public @AdType int getAdType() {
        return this.adType;
    }

    /**
     * These counters are plain per-slot ints with no synchronization or reset shown.
     */
    public void incrementLoadCount() {
        loadCount ++;
    }

    public void incrementPlayCount() {
        playCount ++;
    }

    /**
     * Adds the given amount as-is; a negative count lowers playCount.
     */
    public void addPlayCount(int count) {
        playCount += count;
    }

    public int getPlayCount() {
        return playCount;
    }

    public int getLoadCount() {
        return loadCount;
    }

    public int getFailCount() {
        return failCount;
    }

    /**
     * Only the banner constructor sets this; every other slot reports false.
     */
    @Keep
    public boolean getHideMuteButton() { return hideMuteButton; }

    public String getAdvanceRewardTips() {
        return advanceRewardTips;
    }

    @Keep
    public void setAdvanceRewardTips(String advanceRewardTips) { this.advanceRewardTips = advanceRewardTips; }

    @Keep
    public String getRewardTips() { return rewardTips; }

    @Keep
    public void setRewardTips(String rewardTips) {
        this.rewardTips = rewardTips;
    }

    /**
     * Only splash slots carry a chosen style; the others report QY_COUNTDOWN_STYLE_DEFAULT (0).
     */
    public @QyCountdownStyle int getCountdownStyle() {
        return countdownStyle;
    }
}
