/*
 * Parcelable bundle of settings for an in-app webview page: the url to load, optional app-download
 * data (download url, package name, deeplink, titles, icon), and flags for enabling, confirmation
 * and direct download. create() fills it from an AdItem, while DownloadConfirmDialog builds one by
 * hand with only a url and enabled set to false. Either kind travels as an Intent extra and is
 * rebuilt through CREATOR.
 */
package com.norvabex.sspsdk.component.webview;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.norvabex.sspsdk.ad.SdkGlobals;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.type.AdInteractType;

public class QyWebViewDataBean implements Parcelable {

    private boolean enabled = true;

    private boolean needConfirm = true;
    private boolean directDownload = false;

    private String appName = "";
    private String iconUrl = "";
    /**
     * 下载 url
     */
    private String downloadUrl = "";
    /**
     * app 的 包名
     */
    private String apkName = "";
    private String landingUrl = "";

    private String appTitle = "";

    private String deeplink = "";

    private String webUrl = "";
    private String description = "";
    /**
     * Copied from AdItem.getWebViewDownloadInterceptor() in create() and carried through the
     * parcel unchanged.
     */
    private int extraFlags;

    private boolean fromDetailPage = false;

    public static QyWebViewDataBean create(String webUrl, AdItem adItem) {
        QyWebViewDataBean dataBean = new QyWebViewDataBean();
        dataBean.webUrl = webUrl;
        dataBean.enabled = true;
        // Download fields are filled only for DIRECT_DOWNLOAD ads, and directDownload further
        // requires a non-QcApp host and an enabled item; e.g. a disabled item gets false but still
        // carries its downloadUrl.
        if (AdInteractType.DIRECT_DOWNLOAD.equals(adItem.getClickType())) {
            dataBean.directDownload = !SdkGlobals.isQcApp() && adItem.isEnabled();
            dataBean.downloadUrl = adItem.getClickThroughUrl();
            dataBean.needConfirm = true;
        }
        dataBean.description = adItem.getLpSdkUrl();
        dataBean.iconUrl = adItem.getExtraJson();
        dataBean.appName = adItem.buildAdTunnelData();
        dataBean.appTitle = adItem.getAppName();
        dataBean.landingUrl = adItem.getAppIcon();
        // optString gives "" when the creative lacks the key, keeping these two fields non-null.
        dataBean.apkName = adItem.getCreativeObject().optString("apkName");
        dataBean.deeplink = adItem.getCreativeObject().optString("deeplink");
        dataBean.extraFlags = adItem.getWebViewDownloadInterceptor();
        return dataBean;
    }

    public QyWebViewDataBean() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: enabled, directDownload, nine
     * strings, extraFlags, fromDetailPage, needConfirm. A change on one side must be made on the
     * other, or every later field shifts.
     */
    protected QyWebViewDataBean(Parcel in) {
        // Booleans travel as ints, 1 for true and 0 for false.
        enabled = in.readInt() == 1;
        directDownload = in.readInt() == 1;
        appName = in.readString();
        iconUrl = in.readString();
        downloadUrl = in.readString();
        apkName = in.readString();
        landingUrl = in.readString();
        appTitle = in.readString();
        webUrl = in.readString();
        description = in.readString();
        deeplink = in.readString();
        extraFlags = in.readInt();
        fromDetailPage = in.readInt() == 1;
        needConfirm = in.readInt() == 1;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isNeedConfirm() {
        return needConfirm;
    }

    public void setNeedConfirm(boolean needConfirm) {
        this.needConfirm = needConfirm;
    }

    public boolean isDirectDownload() {
        return directDownload;
    }

    public void setDirectDownload(boolean directDownload) {
        this.directDownload = directDownload;
    }

    @NonNull
    public String getAppName() {
        return appName;
    }

    @NonNull
    public String getIconUrl() {
        return iconUrl;
    }

    @NonNull
    public String getDownloadUrl() {
        return downloadUrl;
    }

    @NonNull
    public String getApkName() {
        return apkName;
    }

    @NonNull
    public String getLandingUrl() {
        return landingUrl;
    }

    public String getAppTitle() {
        return appTitle;
    }

    @NonNull
    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(@NonNull String webUrl) {
        this.webUrl = webUrl;
    }

    @NonNull
    public String getDescription() {
        return description;
    }

    @NonNull
    public String getDeeplink() {
        return deeplink;
    }

    public int getExtraFlags() {
        return extraFlags;
    }

    public void setFromDetailPage(boolean fromDetailPage) {
        this.fromDetailPage = fromDetailPage;
    }

    public boolean isFromDetailPage() {
        return fromDetailPage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor above.
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(directDownload ? 1 : 0);
        dest.writeString(appName);
        dest.writeString(iconUrl);
        dest.writeString(downloadUrl);
        dest.writeString(apkName);
        dest.writeString(landingUrl);
        dest.writeString(appTitle);
        dest.writeString(webUrl);
        dest.writeString(description);
        dest.writeString(deeplink);
        dest.writeInt(extraFlags);
        dest.writeInt(fromDetailPage ? 1 : 0);
        dest.writeInt(needConfirm ? 1 : 0);
    }

    /**
     * Used by the platform to rebuild the bean, or an array of beans, from a Parcel.
     */
    public static final Creator<QyWebViewDataBean> CREATOR = new Creator<QyWebViewDataBean>() {
        @Override
        public QyWebViewDataBean createFromParcel(Parcel in) {
            return new QyWebViewDataBean(in);
        }

        @Override
        public QyWebViewDataBean[] newArray(int size) {
            return new QyWebViewDataBean[size];
        }
    };
}
