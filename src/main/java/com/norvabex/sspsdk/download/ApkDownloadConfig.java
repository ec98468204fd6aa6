/*
 * Holds the state of one APK download (URL, names, icon, sizes, status, tool types and an extra
 * JSON string), built once through the nested Builder and then changed through its setters.
 * Builder.setExtraJson parses that JSON to fill the tool-type, first-download-type, package-name
 * and deep-link fields. The file name and download key are derived on first read when empty and
 * cached in their fields, so later reads return the same values.
 */
package com.norvabex.sspsdk.download;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.norvabex.sspsdk.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkDownloadConfig {

    /**
     * Also the second choice for the download key and part of the hashed file name.
     */
    private String apkName;           //  包名
    private String appName;                 //  应用名称
    /**
     * Bytes downloaded so far; never copied from the Builder, so a freshly built or queried config
     * reads 0 until setDownloadLength is called.
     */
    private long downloadLength;           // 下载长度
    private int status = 0;  // 下载状态
    private long fileSize;                // 文件大小
    private long createTime;            // 创建时间
    /**
     * Stays empty until getFileName derives and stores a name.
     */
    private String fileName;            // 文件名称，为md5后的字符串
    private String downloadUrl;       // 下载地址
    private String downloadKey;      //  用于下载的key
    private String appIcon;            // app icon
    private int downloadToolType = 0;   // 下载工具类型
    private int realDt = 0;   // 临时存储下类型  真实下载类型
    private int dbEventType;     //  数据携带类型
    private int firstDownloadType = 0;          // 首次下载方式
    /**
     * Filled from the extraJson keys downloadPackageName and downloadDeepLink; null when no JSON
     * was parsed, empty string when the key is missing.
     */
    private String packageName;                 // 应用包名
    private String deepLink;                    // dp
    private String extraJson;              // 额外信息
    private String sourceUrl;
    /**
     * Has no Builder counterpart; starts at 0 and changes only through setInstallFlag.
     */
    private int installFlag = 0;

    /**
     * Copies every Builder field; downloadLength and installFlag are absent from the Builder and
     * stay 0.
     */
    private ApkDownloadConfig(Builder builder) {
        status = builder.status;
        fileSize = builder.fileSize;
        createTime = builder.createTime;
        fileName = builder.fileName;
        downloadUrl = builder.downloadUrl;
        downloadKey = builder.downloadKey;
        extraJson = builder.extraJson;
        appName = builder.appName;
        appIcon = builder.appIcon;
        apkName = builder.apkName;
        downloadToolType = builder.downloadToolType;
        realDt = builder.realDt;
        firstDownloadType = builder.firstDownloadType;
        packageName = builder.downloadPackageName;
        deepLink = builder.downloadDeepLink;
        dbEventType = builder.dbEventType;
        sourceUrl = builder.sourceUrl ;

    }

    void setStatus(int status) {
        this.status = status;
    }

    long getDownloadLength() {
        return downloadLength;
    }

    void setDownloadLength(long length) {
        this.downloadLength = length;
    }

    long getFileSize() {
        return fileSize;
    }

    void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getFirstDownloadType() {
        return firstDownloadType;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeepLink() {
        return deepLink;
    }

    /**
     * Returns the stored name if non-empty. Otherwise it takes md5Hex of downloadUrl followed by
     * apkName, appends .apk and caches the result, so getDownloadKey and later calls see the same
     * name. A cached name does not change when downloadUrl or apkName change afterwards.
     */
    String getFileName() {
        if (!TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        return this.fileName = CommonUtils.md5Hex(downloadUrl + apkName) + ".apk";
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    /**
     * extraJson, packageName, deepLink, sourceUrl and installFlag are left out of the dump.
     */
    String toDebugString() {
        return "ApkDownloadConfig{" +
                "apkName='" + apkName + '\'' +
                ", appName='" + appName + '\'' +
                ", downloadLength=" + downloadLength +
                ", status=" + status +
                ", fileSize=" + fileSize +
                ", createTime=" + createTime +
                ", fileName='" + fileName + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", downloadKey='" + downloadKey + '\'' +
                ", appIcon='" + appIcon + '\'' +
                ", dtt=" + downloadToolType +
                ", realDt=" + realDt +
                ", firstDt=" + firstDownloadType +
                ", dbEventType=" + dbEventType +
                '}';
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    /**
     * Stores the string only; unlike Builder.setExtraJson it does not re-read the tool types,
     * package name or deep link from it.
     */
    public void setExtraJson(String extraJson) {
        this.extraJson = extraJson;
    }

    public int getStatus() {
        return status;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Falls back to apkName when no key was set, and to the derived file name when apkName is also
     * empty. The chosen value is cached, so a config with apkName "x" and no key keeps returning
     * "x" even if apkName later changes.
     */
    public String getDownloadKey() {
        if (TextUtils.isEmpty(downloadKey)) {
            downloadKey = TextUtils.isEmpty(apkName) ? getFileName() : apkName;
        }
        return downloadKey;
    }

    public String getApkName() {
        return apkName;
    }

    /**
     * 获取额外参数
     */
    public String getExtraJson() {
        return extraJson;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppIcon() {
        return appIcon;
    }

    /**
     * Whole-number percent, truncated: 512 of 2048 bytes gives 51200 / 2048 = 25, and 1 of 3 gives
     * 33. A zero fileSize returns 0 instead of dividing by zero.
     */
    public int getProgress() {
        if (fileSize == 0) return 0;
        return (int) (downloadLength * 100 / fileSize);
    }

    public int getDownloadToolType() {
        return downloadToolType;
    }

    void setRealDt(int dt) {
        this.realDt = dt;
    }

    public int getRealDt() {
        return realDt;
    }

    public void setDbEventType(int dbEventType) {
        this.dbEventType = dbEventType;
    }

    public int getDbEventType() {
        return dbEventType;
    }

    public int getInstallFlag() {
        return installFlag;
    }

    public void setInstallFlag(int installFlag) {
        this.installFlag = installFlag;
    }

    /**
     * Fields that are never set keep Java defaults (null or 0); each setter returns this Builder
     * so calls chain.
     */
    public static final class Builder {

        private String apkName;
        private int status;
        private String appName;
        private long createTime;
        private String fileName;
        private String downloadUrl;
        private long fileSize;
        private String extraJson;
        private String downloadKey;
        private String appIcon;
        private String downloadPackageName;
        private String downloadDeepLink;
        private int downloadToolType = 0;
        private int realDt = 0;
        private int firstDownloadType = 0;
        private int dbEventType;
        private String sourceUrl;

        public Builder() {
        }

        public ApkDownloadConfig build() {
            return new ApkDownloadConfig(this);
        }

        Builder setDownloadKey(@NonNull String downloadKey) {
            this.downloadKey = downloadKey;
            return this;
        }

        Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        Builder setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        Builder setFileName(@NonNull String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setDownloadUrl(@NonNull String downloadUrl) {
            this.downloadUrl = downloadUrl;
            return this;
        }

        public Builder setApkName(@NonNull String apkName) {
            this.apkName = apkName;
            return this;
        }

        public Builder setDbEventType(@NonNull int dbEventType) {
            this.dbEventType = dbEventType;
            return this;
        }

        public Builder setRealDt(@NonNull int dt) {
            this.realDt = dt;
            return this;
        }

        /**
         * Keeps the raw string and reads four keys from it: optInt falls back to 0 and optString
         * to an empty string when a key is missing. If the text is not valid JSON the exception is
         * printed, the four derived fields keep their earlier values and extraJson still holds the
         * unparsed text.
         */
        public Builder setExtraJson(@NonNull String extraJson) {
            this.extraJson = extraJson;
            try {
                JSONObject orgExtra = new JSONObject(extraJson);
                downloadToolType = orgExtra.optInt("downloadToolType", 0);
                firstDownloadType = orgExtra.optInt("firstDownloadType", 0);
                downloadPackageName = orgExtra.optString("downloadPackageName");
                downloadDeepLink = orgExtra.optString("downloadDeepLink");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return this;
        }

        public Builder setAppName(@NonNull String appName) {
            this.appName = appName;
            return this;
        }

        public Builder setAppIcon(@NonNull String appIcon) {
            this.appIcon = appIcon;
            return this;
        }

        public Builder setSourceUrl(@NonNull String sourceUrl) {
            this.sourceUrl = sourceUrl;
            return this;
        }

    }
}
