/*
 * Turns an ad click into one action and reports it as one of the result codes listed on the class.
 * handleClick and handleButtonAction branch on the ad's interaction type in much the same way.
 * Special-industry ads go through DispatcherRegistry, and download ads open or launch an installed
 * app or start a download. Deep-link ads open their link, and registration ads go to the host's
 * customization hook or a WeChat mini program. handleButtonAction also handles close and
 * confirm-dialog buttons, and it opens the in-SDK detail page in several cases where handleClick
 * returns -1.
 */
package com.norvabex.sspsdk.click.dispatch;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import com.norvabex.sspsdk.QyCustomMade;
import com.norvabex.sspsdk.ad.SdkGlobals;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.component.webview.DownloadConfirmDialog;
import com.norvabex.sspsdk.component.webview.QyWebViewDataBean;
import com.norvabex.sspsdk.download.ApkDownloadConfig;
import com.norvabex.sspsdk.download2.DownloadManager;
import com.norvabex.sspsdk.ssp.activity.QyDetailPageActivityNew;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdInteractType;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONObject;

/**
 * Actions when ad click event is triggered.
 * Result codes: -1 not handled, 0 negative/close click, 1 web page opened, 2 download started,
 * 4 app opened by deep link, 8 installed app opened or launched, 16 registration handled,
 * 32 download confirm dialog shown.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ClickActions {

  /**
   * Special-industry ads are checked before the interaction type, so they never reach the
   * download, deep-link or registration branches. Any unmatched case returns -1.
   */
  public static int handleClick(@NonNull Context context, @NonNull AdItem adItem,
                                @NonNull ClickBean clickBean) {
    int action = -1;

    AdInteractType clickType = adItem.getClickType();
    String areaName = clickBean.getClickAction().getAreaName();
    String detailPageUrl = adItem.getCreativeObject().optString("detailPage");

    if (adItem.isSpecialIndustry()) {
      boolean ret = DispatcherRegistry.dispatch(context, adItem, SdkGlobals.isQcApp());
      if (ret) {
        action = 4;
      } else {
        // On failed, go back to H5.
        openDetailPage(context, adItem.getClickThroughUrl(), adItem);
        // Returns 1 even when the click-through URL is empty and openDetailPage opens nothing.
        action = 1;
      }
    } else if (AdInteractType.DIRECT_DOWNLOAD.equals(clickType)) {
      // When the click tag is present it names the package to check and download; otherwise the
      // creative's apkName is used.
      String appPackageName = clickBean.getClickTag();
      if (TextUtils.isEmpty(appPackageName)) {
        appPackageName = adItem.getCreativeObject().optString("apkName");
      }
      String deepLink = adItem.getCreativeObject().optString("deeplink");

      // 1. If app is installed, open or launch app.
      if (AppUtils.isAppInstalled(appPackageName)) {
        // A missing deeplinkNewFlag counts as "1", so only an explicit other value selects the
        // older deep-link mode.
        boolean useNewDeeplink = TextUtils.equals("1", adItem.getCreativeObject().optString("deeplinkNewFlag", "1"));
        boolean success = AppUtils.openDeepLink(useNewDeeplink, context, deepLink, appPackageName);
        if (!success) {
          AppUtils.launchApp(context, appPackageName);
        }
        // Reported as 8 whether the deep link worked or the app was launched by package name
        // instead.
        action = 8;
        return action;
      }

      // 2. If app is not installed, start downloading.
      // When user clicks app name/text button.
      boolean showDownloadBtn = clickBean.getClickAreaType() == 1
          || areaName.endsWith(AdClickArea.BUTTON.getAreaName());
      // When user clicks graphic and there is no detail page.
      showDownloadBtn |= AppUtils.isNullOrEmpty(detailPageUrl)
          && areaName.endsWith(AdClickArea.GRAPHIC.getAreaName());

      // Example: a graphic click on an ad without a detail page starts a download. A graphic click
      // on an ad that has one falls through to return -1 without doing anything.
      if (showDownloadBtn) {
        String downloadUrl = adItem.getClickThroughUrl();

        ApkDownloadConfig downloadConfig = new ApkDownloadConfig.Builder()
            .setApkName(appPackageName)
            .setAppIcon(adItem.getAppIcon())
            .setAppName(adItem.getAppName())
            .setDownloadUrl(downloadUrl)
            .setSourceUrl(deepLink)
            .setExtraJson(adItem.buildAdTunnelData())
            .build();
        DownloadManager.getInstance().startDownload(downloadConfig);

        action = 2;
        return action;
      }
    } else if (AdInteractType.DEEPLINK.equals(clickType)) {
      String appPackageName = adItem.getCreativeObject().optString("apkName");
      String deepLink = adItem.getCreativeObject().optString("deeplink");
      // An empty deep link is treated as not installed. If the link fails to open, this method
      // returns -1 instead of opening a page.
      boolean isAppInstalled = !AppUtils.isNullOrEmpty(deepLink)
          && AppUtils.isAppInstalled(appPackageName);
      if (isAppInstalled) {
        boolean useNewDeeplink = TextUtils.equals("1",
                adItem.getCreativeObject().optString("deeplinkNewFlag", "1"));
        boolean success = AppUtils.openDeepLink(
            useNewDeeplink, context, deepLink, appPackageName);
        if (success) {
          action = 4;
          return action;
        }
      }
    } else if (AdInteractType.REGISTRATION.equals(clickType)) {
      boolean consumed = false;
      // The custom registration hook is tried only inside the QC app. Otherwise, or when the hook
      // declines, a WeChat mini program launch is tried, and -1 is returned only if both fail.
      if (SdkGlobals.isQcApp()) {
        String url = adItem.getClickThroughUrl();

        // custom-made : registration
        QyCustomMade customMade = SdkGlobals.customMade;
        consumed = customMade != null && customMade.registration(url);
      }
      if (!consumed && !openWxMiniApp(context, adItem)) {
        return action; // Not consumed, return default(-1)
      }
      action = 16;
      return action;
    }

    return action;
  }

  /**
   * Unlike handleClick, this reports close clicks as 0 and checks special industry only for the
   * DEFAULT interaction type. It also opens a detail page when nothing else applies.
   */
  public static int handleButtonAction(@NonNull Context context, @NonNull AdItem adItem,
      @NonNull ClickBean clickBean) {

    AdClickArea action = clickBean.getClickAction();
    if (AdClickArea.NEGATIVE == action || AdClickArea.CLOSE == action) {
      return 0;
    }

    String detailPage = adItem.getCreativeObject().optString("detailPage");

    // Special click type: go to detail-page URI.
    if (AdClickArea.DOWN_CONFIRM_DETAIL_BTN == action) {
      openDetailPage(context, detailPage, adItem);
      // Returns 1 even if the creative has no detailPage and nothing was opened.
      return 1;
    }

    String areaName = action.getAreaName();

    AdInteractType clickType = adItem.getClickType();
    if (AdInteractType.DEFAULT.equals(clickType)) {
      // Special industry ads first try to open a video app.
      boolean specialIndustry = adItem.isSpecialIndustry();
      if (specialIndustry && DispatcherRegistry
          .dispatch(context, adItem, SdkGlobals.isQcApp())) {
        return 4;
      }
      // A half-webview click is reported as 1 without opening a page here, both for default and
      // for download ads.
      if (AdClickArea.HALF_WEBVIEW.equals(action)) {
        return 1;
      } else {
        openDetailPage(context, adItem.getClickThroughUrl(), adItem);
        return 1;
      }
    } else if (AdInteractType.DIRECT_DOWNLOAD.equals(clickType)) {
      if (AdClickArea.HALF_WEBVIEW.equals(action)) {
        return 1;
      }

      String appPackageName = clickBean.getClickTag();
      if (TextUtils.isEmpty(appPackageName)) {
        appPackageName = adItem.getCreativeObject().optString("apkName");
      }

      String deepLink = adItem.getCreativeObject().optString("deeplink");

      // 1. If app is installed, open or launch app.
      if (AppUtils.isAppInstalled(appPackageName)) {
        boolean useNewDeeplink = TextUtils.equals("1", adItem.getCreativeObject().optString("deeplinkNewFlag", "1"));
        boolean success = AppUtils.openDeepLink(
            useNewDeeplink, context, deepLink, appPackageName);
        if (!success) {
          AppUtils.launchApp(context, appPackageName);
        }
        return 8;
      }

      // 2. If app is not installed, start downloading.
      boolean showDownloadBtn = clickBean.getClickAreaType() == 1
          || AdClickArea.DOWN_CONFIRM_ACTION_BTN == action
          || AdClickArea.DIRECT_ACTION_BTN == action
          || adItem.getDownloadToolType() == 3
          || adItem.getDownloadToolType() == 8
          || areaName.endsWith(AdClickArea.BUTTON.getAreaName()) && clickBean.getClickAreaType() == 2;

      // Since && binds tighter than ||, the last condition means a BUTTON-named area together with
      // click area type 2. Click area type 1, the two action buttons and download tool types 3 and
      // 8 each start the download on their own.
      if (showDownloadBtn) {
        String downloadUrl = adItem.getClickThroughUrl();
        ApkDownloadConfig downloadConfig = new ApkDownloadConfig.Builder()
            .setApkName(appPackageName)
            .setAppIcon(adItem.getAppIcon())
            .setAppName(adItem.getAppName())
            .setSourceUrl(deepLink)
            .setDownloadUrl(downloadUrl)
            .setExtraJson(adItem.buildAdTunnelData())
            .build();
        DownloadManager.getInstance().startDownload(downloadConfig);
        return 2;
      }

      // Ask for confirmation before downloading when required.
      if (clickBean.getTargetView() != null
          && adItem.shouldShowDownloadDialog()
          && adItem.getAppInfo() != null
          && new DownloadConfirmDialog(clickBean.getTargetView(), adItem).show(clickBean.getTargetView())) {
        // 32 is returned only when the dialog reports it was shown. Otherwise the ad opens its
        // detailPage, not the click-through URL, which is the download URL in this branch.
        return 32;
      }
      openDetailPage(context, detailPage, adItem);
      return 1;
    } else if (AdInteractType.DEEPLINK.equals(clickType)) {
      String appPackageName = adItem.getCreativeObject().optString("apkName");
      String deepLink = adItem.getCreativeObject().optString("deeplink");
      boolean isAppInstalled = !AppUtils.isNullOrEmpty(deepLink)
          && AppUtils.isAppInstalled(appPackageName);
      if (isAppInstalled) {
        boolean useNewDeeplink = TextUtils.equals("1",
                adItem.getCreativeObject().optString("deeplinkNewFlag", "1"));
        boolean success = AppUtils.openDeepLink(
            useNewDeeplink, context, deepLink, appPackageName);
        if (success) {
          return 4;
        }
      }
      // A failed or impossible deep link falls back to the click-through page and still returns 1.
      openDetailPage(context, adItem.getClickThroughUrl(), adItem);
      return 1;
    } else if (AdInteractType.REGISTRATION.equals(clickType)) {

      boolean consumed = false;
      if (SdkGlobals.isQcApp()) {
        String url = adItem.getClickThroughUrl();

        // custom-made : registration
        QyCustomMade customMade = SdkGlobals.customMade;
        consumed = customMade != null && customMade.registration(url);
      }
      if (!consumed && !openWxMiniApp(context, adItem)) {
        return -1;
      }
      return 16;
    }

    return -1;
  }

  /**
   * Callers ignore the result; false means an empty URL or a failed activity start.
   */
  private static boolean openDetailPage(Context context, String url, AdItem item) {
    if (AppUtils.isNullOrEmpty(url)) {
      return false;
    }

    Intent intent = new Intent();
    // The activity is started from the application context. That is why FLAG_ACTIVITY_NEW_TASK is
    // added below: Android refuses such a start from a non-activity context without it.
    intent.setClass(context.getApplicationContext(), QyDetailPageActivityNew.class);
    intent.setAction(Intent.ACTION_VIEW);
    QyWebViewDataBean dataBean = QyWebViewDataBean.create(url, item);
    intent.putExtra("dataBean", dataBean);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    try {
      context.startActivity(intent);
      return true;
    } catch (Exception e) {
      Logger.logError("ssp_clickAction", "open Web view: ", e);
      return false;
    }
  }

  /**
   * The click-through URL here is a JSON object, not a link, and its biz_params object holds a
   * biz_params query string such as "miniAppName=x&miniAppPath=p&miniProgramType=1". The WeChat
   * app id comes from the group item's click mode.
   */
  private static boolean openWxMiniApp(Context context, AdItem ad) {
    try {
      String url = ad.getClickThroughUrl();
      String wxAppId = ad.getGroupItem().getClickMode();
      // Parse click url.
      JSONObject biz = new JSONObject(url);
      JSONObject biz_params = biz.optJSONObject("biz_params");
      // A missing biz_params object makes this throw. Like any other failure here, it is caught
      // below and turns into false.
      String bizParams = biz_params.optString("biz_params");
      Map<String, String> params = CommonUtils.parseQuery(bizParams, true);
      String userName = params.get("miniAppName");
      String path = params.get("miniAppPath");
      String miniProgramType = params.get("miniProgramType");
      String extData = params.get("extData");
      // Open wx mini app.
      WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
      req.userName = userName;
      if (!TextUtils.isEmpty(path)) {
        req.path = path;
      }
      // 0 is passed to toInt as the fallback value for the mini program type.
      req.miniprogramType = CommonUtils.toInt(miniProgramType, 0);
      if (!TextUtils.isEmpty(extData)) {
        req.extData = extData;
      }

      IWXAPI api = WXAPIFactory.createWXAPI(context, wxAppId);
      api.sendReq(req);
      // true means the request was handed to the WeChat API; the result of sendReq is not checked.
      return true;
    } catch (Throwable e) {
      Logger.logError("ssp_clickAction", "open wx error", e);
      return false;
    }

  }
}
