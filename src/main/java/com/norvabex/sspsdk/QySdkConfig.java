package com.norvabex.sspsdk;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * Fields are copied from the Builder once. There are no setters, so later calls on the same
 * Builder leave a built config unchanged.
 */
@Keep
public class QySdkConfig {
    private String appId;
    private String appName;
    private boolean debug;
    private String mainProcessName = null;    //记录广告主进程名
    private QyCustomMade mQyCustomMade;    //定制项，默认null


    private QySdkConfig(Builder builder) {
        this.debug = builder.debug;
        this.appId = builder.appId;
        this.appName = builder.appName;
        this.mQyCustomMade = builder.mQyCustomMade;
        this.mainProcessName = builder.mainProcessName;
    }

    /**
     * 构建广告配置
     * @return 配置
     */
    public static Builder newAdConfig() {
        return new Builder();
    }

    /**
     * 获取 SDK 配置
     * @return boolean value
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * 获取 SDK 配置
     * @return String value
     */
    public String getAppId() {
        return appId;
    }

    /**
     * 获取 SDK 配置
     * @return String value
     */
    public String getAppName() {
        return appName;
    }

    /**
     * 获取 SDK 配置
     * @return String value
     */
    public String getMainProcessName() {
        return mainProcessName;
    }

    /**
     * 获取 SDK 配置
     * @return {@link QyCustomMade} value
     */
    public QyCustomMade getQyCustomMade() {
        return mQyCustomMade;
    }

    @Keep
    public static final class Builder {
        private String appId;
        private String appName;
        private boolean debug;
        private String mainProcessName = null;
        private QyCustomMade mQyCustomMade;

        /**
         * Private; obtain a builder through QySdkConfig.newAdConfig().
         */
        private Builder() {
        }

        /**
         * 构建 QySdkConfig
         * @return QySdkConfig
         */
        public QySdkConfig build() {
            return new QySdkConfig(this);
        }

        /**
         * 设置 debug 状态
         *
         * @param debug boolean
         * @return builder
         */
        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * 广告主申请的媒体 Id
         *
         * @param appId String
         * @return builder
         */
        public Builder appId(String appId) {
            // Required: init throws if this stays null or empty.
            this.appId = appId;
            return this;
        }

        /**
         * 广告主的媒体名称
         *
         * @param appName String
         * @return builder
         */
        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        /**
         * 广告主的主进程名称
         *
         * @param mainProcessName 主进程名称
         * @return builder
         */
        public Builder mainProcessName(String mainProcessName) {
            this.mainProcessName = mainProcessName;
            return this;
        }

        /**
         * 设置定制项，默认不设置
         *
         * @param mQyCustomMade 定制项配置类
         * @return builder
         */
        public Builder qyCustomMade(@NonNull QyCustomMade mQyCustomMade) {
            this.mQyCustomMade = mQyCustomMade;
            return this;
        }

    }

}
