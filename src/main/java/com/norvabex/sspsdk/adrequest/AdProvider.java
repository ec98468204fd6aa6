/*
 * Builds and sends one ad request for a slot, then turns the server's reply into callbacks and
 * tracking events. A caller configures an instance through Builder and calls startRequest.
 * startRequest assembles a query URL from device, app and slot data through buildRequestUrl,
 * optionally encrypts it with the per-slot key, and hands it to HttpServer with this object as the
 * Callback. The network layer then calls one of the onResult overloads. A response body goes
 * through requestAd, which parses it with AdResponseParser, notifies the AdRequestCallback and
 * records a mixer event through reportResult. Every failure reaches the listener as a numeric code
 * through notifyError.
 */
package com.norvabex.sspsdk.adrequest;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.SdkGlobals;
import com.norvabex.sspsdk.adn.config.AdnConfig;
import com.norvabex.sspsdk.ad.item.AdSession;
import com.norvabex.sspsdk.ad.item.AdSlotGroup;
import com.norvabex.sspsdk.tracking.AdEventData;
import com.norvabex.sspsdk.tracking.EventType;
import com.norvabex.sspsdk.tracking.PingbackManager;
import com.norvabex.sspsdk.tracking.TrackingManager;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.feedback.FeedbackLogger;
import com.norvabex.sspsdk.net.Callback;
import com.norvabex.sspsdk.net.HttpServer;
import com.norvabex.sspsdk.net.Request;
import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.network.SimulatorDetector;
import com.norvabex.sspsdk.storage.AppPrefs;
import com.norvabex.sspsdk.type.AdSlotInfo;
import com.norvabex.sspsdk.type.AdType;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdProvider implements Callback {
  private static final String TAG = "ssp_AdProvider";

  private QyAdSlot adSlot;
  private AdType adType;
  private AdRequestCallback listener;
  /**
   * Timeouts passed to the request; when left null, startRequest fills them from AdConfigCache on
   * first use.
   */
  private int[] timeouts;
  /**
   * Derived from the slot's unique id in Builder.setAdSlot. It is the key for query encryption and
   * for the response, and it is also sent as the rid parameter.
   */
  private String slotKey;
  /**
   * A preformatted query fragment appended after an ampersand, either inside the encrypted payload
   * or after the plain query.
   */
  private String extra;
  private boolean adnEnabled;
  @SuppressWarnings("FieldCanBeLocal")
  private String adnCodeId;
  /**
   * Zero marks a first request, for which banner requests ask for one ad; a value of 100 makes
   * banner reports use the slot's ad count as the requested number.
   */
  private int requestCount; // 请求次数

  private AdProvider(Builder builder) {
    adSlot = builder.adSlot;
    listener = builder.listener;
    slotKey = builder.slotKey;
    adType = builder.adType;
    extra = builder.extra;
    timeouts = builder.timeouts;
    requestCount = builder.requestCount;
    adnEnabled = builder.adnEnabled;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Produces a single-entry list describing the slot for the ADN token payload. Interstitial slots
   * are identified by the ad type's code instead of the slot's code id, and any orientation other
   * than 1 becomes 0.
   */
  private List<AdSlotInfo> buildCodeConfigs() {
    List<AdSlotInfo> codeConfigs = new ArrayList<>(1);
    String codeId;
    if (AdType.INTERSTITIAL.equals(adType)) {
      codeId = adType.getTypeCode();
    } else {
      codeId = adSlot.getCodeId();
    }
    AdSlotInfo codeConfig =
        new AdSlotInfo(codeId, adSlot.getVideoAdOrientation() == 1 ? 1 : 0);
    String hitList = adSlot.getMediaExtra();
    // The adnAdDropNewUser map is read from the adnCodeIdRule object in the slot's media extra.
    // Any failure, including absent or malformed media extra, leaves extras unset, and the config
    // is still returned.
    try {
      JSONObject obj = new JSONObject(hitList);
      obj = obj.optJSONObject("adnCodeIdRule");
      if (null != obj && obj.has("adnAdDropNewUser")) {
        codeConfig.extras = CommonUtils.jsonToStringMap(obj.optJSONObject("adnAdDropNewUser"));
      }
    } catch (Exception ignored) {
    }
    codeConfigs.add(codeConfig);
    return codeConfigs;
  }

  /**
   * Assembles all request parameters into one map and serializes them as a query on the mixer URL.
   * Common device and app fields come first, then type-specific fields, then a branch that depends
   * on SdkGlobals.isQcApp. With sdkEnabled, the whole set plus extra is encrypted into a single ee
   * value and only the later routing fields stay readable. A later put replaces an earlier one
   * with the same key, so the order of the sections matters.
   */
  static String buildRequestUrl(
      AdType type,
      @NonNull QyAdSlot slot,
      String slotKey,
      String extra,
      boolean sdkEnabled,
      int requestCount) {
    Map<String, Object> params = new HashMap<>(128);
    JSONObject jsonObject = null;
    boolean isQcApp = SdkGlobals.isQcApp();
    // Media extra is optional JSON; unparseable input leaves jsonObject null, and every field read
    // from it is skipped.
    if (!AppUtils.isNullOrEmpty(slot.getMediaExtra())) {
      try {
        jsonObject = new JSONObject(slot.getMediaExtra());
      } catch (JSONException ignored) {
      }
    }
    if (isQcApp && null != jsonObject) {
      params.put("iiae", jsonObject.optString("from_impression_id"));
      params.put("vfs", jsonObject.optString("vv_from"));
      params.put("tvtk", jsonObject.optString("tvToken"));
      params.put("tvtu", jsonObject.optString("taskGuid"));
      params.put("tveu", jsonObject.optString("encryptedUid"));
    }
    params.put("n", DeviceInfo.getInstance().getDeviceId());
    params.put("e", DeviceInfo.getInstance().getAppVersionName());
    params.put("nw", DeviceInfo.getInstance().getNetworkType());
    params.put("lag", DeviceInfo.getInstance().getLocale());
    params.put("cpu", Build.CPU_ABI);
    params.put("imei", CommonUtils.md5Hex(DeviceInfo.getInstance().getImei()));
    params.put("aid", DeviceInfo.getInstance().getAndroidId());
    params.put("mac", DeviceInfo.getInstance().getMacAddress());

    BatteryManager bm = (BatteryManager) AppContext.getAppContext().getSystemService(Context.BATTERY_SERVICE);
    // Reports battery capacity, or -1 when the battery service is unavailable.
    params.put("bl", null != bm ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1);

    params.put("m", Build.MODEL.toLowerCase());
    params.put("q", DeviceInfo.getInstance().getScreenAspectType());
    params.put("res", DeviceInfo.getInstance().getScreenSize());
    params.put("os", Build.VERSION.RELEASE);
    params.put("an", AppContext.getAppContext().getPackageName());
    params.put("wn", DeviceInfo.getInstance().getWifiSsid());
    params.put("cpmf", Build.BRAND.toLowerCase());
    params.put("sua", DeviceInfo.getInstance().getDefaultUserAgent());

    params.put("oaid", SdkGlobals.getOaid());
    params.put("ims", AdConfigCache.getDimensions());

    params.put("lgt", SdkGlobals.getLongitude());
    params.put("ltt", SdkGlobals.getLatitude());

    // Default for v; the isQcApp branch below overwrites it with 1 or 0 depending on the user
    // type.
    params.put("v", "0");
    // 是否已安装该视频应用
    params.put("iiq", AppUtils.isAppInstalled("com.qiyi.video") ? 1 : 0);
    params.put("r", "1.16.001");

    params.put("i", "gphone");
    Context context = AppContext.getAppContext();
    int densityDpi;
    try {
      densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    } catch (Exception exp) {
      Log.e("ssp_sdk", "getDensityDpi ex:", exp);
      // A failure reading display metrics sends dpi 0 instead of aborting the request.
      densityDpi = 0;
    }
    params.put("dpi", densityDpi); // 安卓端dpi

    params.put("tt", SdkGlobals.isDebug() ? "1" : null); // 测试请求标志位
    params.put("skt", 1);

    params.put("otp", DeviceInfo.getInstance().getHarmonyFlag()); // 设备类型
    params.put("hmv", DeviceInfo.getInstance().getHarmonyOsVersion()); // 鸿蒙版本
    params.put("hmpm", DeviceInfo.getInstance().getHarmonyPureMode()); // 鸿蒙童锁模式
    params.put("nva", 1);
    params.put("tck", 3);

    params.put("agv", DeviceInfo.getInstance().getHuaweiAppMarketVersion()); // 华为应用商店版本
    params.put("hmsv", DeviceInfo.getInstance().getHuaweiHwidVersion()); // 华为服务版本
    params.put("sevl", 1);

    // 开屏专用
    if (AdType.SPLASH.equals(type)) {
      // Sends 1 for a pre-request and an empty string otherwise.
      params.put("ipre", slot.isSupportPreRequest() ? 1 : ""); // 预请求标识
      // Whatever an earlier splash run stored under csalio; requestAd clears it before each splash
      // response is parsed.
      params.put("oris", AppPrefs.getInstance(AppContext.getAppContext()).getSpaString("csalio"));
      if (isQcApp) {
        params.put("bfs", AppPrefs.getInstance(AppContext.getAppContext()).isFirstColdStart() ? 1 : 0);
      }
    } else if (AdType.BANNER.equals(type)) {
      // A first request asks for one ad and later requests ask for the slot's ad count. sk is the
      // play count before this call, and the play count is then advanced by lm. Example: play
      // count 4, ad count 3 and requestCount 2 give lm=3 and sk=4, and leave a play count of 7.
      int count = requestCount == 0 ? 1 : slot.getAdCount(); // 预加载数量控制
      params.put("lm", count);
      params.put("sk", slot.getPlayCount());
      slot.addPlayCount(count);
      if (isQcApp) {
        params.put("azt", slot.getCodeId());
        if (null != jsonObject) {
          params.put("bid", jsonObject.optString("ik_bookid")); // 小说id
        }
      } else {
        long channelId = slot.getChannelId();
        // Long.MIN_VALUE marks a slot without a channel id, so the key is omitted.
        if (channelId != Long.MIN_VALUE) {
          params.put("scid", channelId);
        }
      }
    } else if (AdType.REWARD.equals(type)) {
      // "0" for a preload request, an empty string otherwise.
      params.put("rm",  slot.isPreload() ? "0" : "");
      params.put("lm", 1); // 预加载数量
      if (isQcApp) {
        params.put("azt", slot.getCodeId());
        params.put("rat", slot.getRewardAmount()); // 奖励数量
      }
      params.put("plt", slot.getVideoAdOrientation() == 1 ? 1 : 0); // 视频方向 0横屏 1竖屏，默认0横屏
    } else if (AdType.INNERNATIVEREWARD.equals(type)) {
      if (isQcApp) {
        params.put("lm", slot.getAdCount());
        params.put("azt", slot.getCodeId());
      }
    } else if (AdType.INTERSTITIAL.equals(type)) {
      params.put("plt", slot.getVideoAdOrientation() == 1 ? 1 : 0); // 视频方向 0横屏 1竖屏，默认横屏
      params.put("rix", slot.getLoadCount()); // 加载次数
      params.put("pt", slot.getPlayCount()); // 播放次数
      params.put("si", slot.getFailCount()); // 连续失败次数
    } else if (AdType.FULL_SCREEN.equals(type)) {
      params.put("lm", 1); // 预加载数量
      if (isQcApp) {
        params.put("azt", slot.getCodeId());
      }
    }

    // isQcApp requests send the type code and use azt, while the others send the type id and use
    // azd.
    if (isQcApp) {
      params.put("y", type.getTypeCode());
      params.put("d", SdkGlobals.getAppId());
      params.put("iqid", null != SdkGlobals.customMade ? SdkGlobals.customMade.getIqid() : null);
      params.put("dfp",
          null != SdkGlobals.customMade ? SdkGlobals.customMade.getDeviceFingerprint() : null);
      params.put("l",
          null != SdkGlobals.customMade ? SdkGlobals.customMade.getChannelId() : null);
      params.put("sei", slot.getSessionKey());
      String vType = null;
      if (null != SdkGlobals.customMade) {
        String id = SdkGlobals.customMade.getUserType();
        // A user type of "-1" counts as none, so vpts is not sent and v becomes 0.
        vType = "-1".equals(id) ? null : id;
      }
      if (!TextUtils.isEmpty(vType)) {
        String vTypeNew = null;
        if (null != SdkGlobals.customMade) {
          vTypeNew = SdkGlobals.customMade.getUserType();
          vTypeNew = TextUtils.equals("-1", vTypeNew) ? null : vTypeNew;
        }
        params.put("vpts", vTypeNew);
        params.put("v", 1);
      } else {
        params.put("v", 0);
      }
      params.put("pi",
          (null != SdkGlobals.customMade ? SdkGlobals.customMade.getUserId() : null));
      params.put("pc",
          (null != SdkGlobals.customMade ? SdkGlobals.customMade.getUserCookie() : null));
      params.put("b", slot.getVideoId());
      params.put("h", slot.getAlbumId());
      int appMode = null != SdkGlobals.customMade ? SdkGlobals.customMade.getAppMode() : 0;
      // pm is sent only for app modes of 1 or more; a null customMade gives mode 0.
      if (appMode >= 1) {
        params.put("pm", appMode);
      }
      long channelId = slot.getChannelId();
      if (channelId != Long.MIN_VALUE) {
        params.put("k", channelId);
      }
      params.put("b", slot.getVideoId());
      if (null != SdkGlobals.customMade) {
        // Missing switches default to "0" for pas and "1" for xas; neither is sent when customMade
        // is null.
        params.put("pas",
            SdkGlobals.customMade.getPersonalAdSwitch() == null
            ? "0" : SdkGlobals.customMade.getPersonalAdSwitch());
        params.put("xas",
            SdkGlobals.customMade.getAdxAdSwitch() == null
            ? "1" : SdkGlobals.customMade.getAdxAdSwitch());
      }
      params.put("wxav", SdkGlobals.getExtra("wxav"));
      params.put("wxov", SdkGlobals.getExtra("wxov"));
    } else {
      params.put("y", type.getTypeId());
      params.put("azd", slot.getCodeId());
      params.put("sdp", slot.isSupportDeepLink() ? 1 : "");
      params.put("apid", SdkGlobals.getAppId());
      params.put("svid", slot.getVideoId());
    }

    // 拉配置
    if (AdType.GLOBAL_CONFIG.equals(type)) {
      if (isQcApp) {
        params.put("azt", "504");
      } else {
        params.put("azd", "504");
      }
    } else if (AdType.INSTALL_INFO.equals(type)) {
      if (isQcApp) {
        params.put("azt", "773");
      } else {
        params.put("apid", "YOUR_APP_ID");
        params.put("azd", "YOUR_AD_ZONE_ID");
      }
    }
    boolean encrypt = sdkEnabled;
    if (encrypt) {
      // Everything gathered so far plus extra becomes one query string, XOR-encrypted with slotKey
      // and Base64-encoded. Clearing the map means only the parameters added after this block
      // travel in plain text.
      StringBuilder core =
          new StringBuilder(CommonUtils.buildQuery(params, true))
              .append(AppUtils.isNullOrEmpty(extra) ? "" : "&" + extra);
      params.clear();
      String jio = CommonUtils.encryptXorBase64(core.toString(), slotKey, 20);
      params.put("ee", jio);
      params.put("ev", 1);
    }
    // Parameters from here on are present in both modes, and sit next to ee and ev when encrypted.
    params.put("ys", requestCount + type.getTypeId());
    params.put("enc", 1);
    params.put("assd", "true");
    params.put("a", DeviceInfo.getInstance().getSdkUniqueId());
    params.put("ea", 1);
    params.put("o", slot.getUniqueId());
    params.put("rid", slotKey);
    if (SimulatorDetector.getInstance().isSimulator()) {
      params.put("devm", 1);
    }
    if (!isQcApp) {
      params.put("ql", 1);
    }
    // In plain mode extra follows the query; in encrypted mode it is already inside ee, so it is
    // never sent twice.
    return encrypt
           ? AdConfigCache.getMixerUrl() + "?" + CommonUtils.buildQuery(params, true)
           : AdConfigCache.getMixerUrl() + "?" + CommonUtils.buildQuery(params, true)
                 + (AppUtils.isNullOrEmpty(extra) ? "" : "&" + extra);
  }

  /**
   * 发起广告请求
   */
  public void startRequest() {
    // A missing slot, listener or type reports code 6 and sends nothing.
    if (null == adSlot || null == listener || null == adType) {
      notifyError(6, "QyAdSlot or callback is null ");
      return;
    }
    adSlot.getCodeId();
    // 插屏每次请求累计加载与播放次数
    if (adType.equals(AdType.INTERSTITIAL)) {
      // The counters advance before the URL is built, so rix and pt already include this request.
      adSlot.incrementLoadCount();
      adSlot.incrementPlayCount();
    }
    boolean enabled = SdkGlobals.isSdkEnabled;
    String requestUrl = buildRequestUrl(adType, adSlot, slotKey, extra, enabled, requestCount);
    // Cached on the instance, so repeated startRequest calls reuse the same timeouts.
    if (this.timeouts == null) {
      this.timeouts = AdConfigCache.getTimeouts();
    }
    // GET is the default; the block below switches to POST only when there is a JSON body.
    Request request = new Request.Builder()
        .setHttpMethod("GET")
        .setTimeouts(timeouts)
        .setUrl(requestUrl)
        .setEncrypted(enabled)
        .setResponseKey(slotKey)
        .setCallback(this)
        .build();
    try {
      JSONObject object = new JSONObject();
      String ck = AdConfigCache.getDeviceCookie();
      if (!TextUtils.isEmpty(ck)) {
        object.putOpt("ck", ck);
      }
      if (adnEnabled) {
        List<AdSlotInfo> adSlotCodeConfigs = buildCodeConfigs();
        Pair<String, JSONObject> pair = AdnConfig.getInstance().buildTokenPayload(adSlotCodeConfigs);
        adnCodeId = pair.first;
        if (pair.second != null) {
          object.putOpt("adnToken", pair.second);
        }
      }
      // A body is sent only if a device cookie or ADN token was added; an empty object keeps the
      // request a GET with everything in the URL.
      if (object.length() > 0) {
        request.setBody(AppUtils.toUtf8Bytes(object.toString()));
        request.setContentType("application/json; charset=UTF-8");
        request.setHttpMethod("POST");
      }
    } catch (JSONException jexp) {
      // A JSON error is only logged, and the request still goes out.
      Logger.logError("ssp_sdk", "request url.", jexp);
    }
    // The result arrives later on one of this object's onResult overloads.
    HttpServer.getInstance().sendRequestUrgent(request);
  }

  /**
   * 以非预加载方式处理广告响应数据
   *
   * @param response    广告响应数据
   * @param timeRange   统计广告请求时间类
   */
  void requestAdNoTrack(String response, Callback.Range timeRange) {
    // Passes false for the preload flag, so AdResponseParser leaves the cached URLs, timeouts and
    // settings untouched.
    requestAd(response, timeRange, false);
  }

  /**
   * Each response gets a fresh session numbered by CommonUtils.nextSequenceId. A parse failure or
   * null group gives code 2, and at least one direct ad calls onAdLoaded. Otherwise the code is 3
   * when there are neither zone counts nor empty-tracking ads, 4 when zone counts are present, and
   * 5 when only empty-tracking ads exist.
   */
  private void requestAd(String response, Callback.Range timeRange, boolean isPreloaded) {
    AdSlotGroup adSlotGroup = null;
    String msg = "";
    AdSession session = new AdSession(adSlot.getUniqueId(), slotKey, CommonUtils.nextSequenceId());
    session.setPreloaded(isPreloaded);
    session.setSlotType(adType);
    // 清理开屏上次记录
    if (AdType.SPLASH.equals(adType)) {
      // Clearing the stored splash value before parsing means the next splash request sends an
      // empty oris unless something stores a new one.
      AppPrefs.getInstance(AppContext.getAppContext()).putSpaString("csalio", "");
    }
    try {
      adSlotGroup = AdResponseParser.parseResponse(response, session);
    } catch (Exception exp) {
      msg = exp.getMessage();
      Logger.logError(TAG, "onSuccess: ", exp);
    }
    // The parser always returns null for config and install-info sessions, so those also end here,
    // with code 2 and an empty message.
    if (null == adSlotGroup) {
      notifyError(2, msg);
      reportResult(EventType.MIXER_PARSE_ERROR, msg, timeRange, null, session, response);
      return;
    }
    // Stored on the slot so that the next isQcApp request sends it as sei.
    adSlot.setSessionKey(session.getSessionId());
    if (adSlotGroup.getDirectAdCount() != 0) {// 有有效直投广告
      if (null != listener) {
        try {
          listener.onAdLoaded(adSlotGroup);
        } catch (Exception exp) {
          // An exception thrown by onAdLoaded becomes an onAdFailed call with code 2, and success
          // is still reported afterwards.
          listener.onAdFailed(2, exp.getMessage());
          Logger.logError(TAG, "request Error: ", exp);
        }
      }
      reportResult(EventType.MIXER_SUCCESS, "", timeRange, adSlotGroup, session, response);
      // Returning here skips recordInventory, so inventory is recorded only for responses without
      // direct ads.
      return;
    } else {
      msg = adSlotGroup.getAdZoneCounts();
      if (TextUtils.isEmpty(msg) && adSlotGroup.getEmptyTrackingAds() == null) {
        // 无返回广告，上报 0x03
        notifyError(3, session.getSlotCode());
        reportResult(EventType.MIXER_SUCCESS, "no_slot", timeRange, adSlotGroup, session, response);
      } else {
        if (!TextUtils.isEmpty(msg)) { // 上报 0x04
          notifyError(4, msg);
          reportResult(EventType.MIXER_SUCCESS, "invalid_ad", timeRange, adSlotGroup, session, response);
        } else { // 上报 0x05
          notifyError(5, msg);
          reportResult(EventType.MIXER_SUCCESS, "no_ad", timeRange, adSlotGroup, session, response);
        }
        // 没有直投广告时的追踪
        TrackingManager.getInstance().sendImpressions(adSlotGroup);
      }
    }
    PingbackManager.getInstance().recordInventory(session);
  }

  /**
   * Collects counters from the parsed group into extras, records one mixer event, and logs the
   * request id with the raw response for feedback. With a null group, only the event id, type,
   * code id and adnCodeId are sent.
   */
  private void reportResult(EventType event, String msg, Callback.Range timeRange,
      @Nullable AdSlotGroup adSlotGroup, AdSession session, String response) {
    Map<String, Object> extras = new HashMap<>();
    if (null != adSlotGroup) {
      extras.put("ems", adSlotGroup.getAdZoneCounts());
      extras.put("rc", adSlotGroup.getDirectAdCount());
      if (AdType.ROLL.equals(adType)) {
        // rqc is at least 1 for roll ads; for example, an ad count of 0 still reports rqc 1 while
        // rpc reports 0.
        extras.put("rqc", adSlotGroup.getAdCount() > 0 ? adSlotGroup.getAdCount() : 1);
        extras.put("rpc", adSlotGroup.getAdCount());
        extras.put("rt", adSlotGroup.getBlankLength());
        extras.put("rpd", adSlotGroup.getDuration());
        // rd is the group's total duration divided by 1000.
        extras.put("rd", adSlotGroup.getTotalDuration() / 1000);
        extras.put("rqt", adSlotGroup.getTrackingKeyCount());
        extras.put("rpt", adSlotGroup.getAdTotal());
      } else {
        // Banner requests with requestCount 100 report the slot's ad count as requested; every
        // other non-roll case reports 1.
        if (requestCount == 100 && AdType.BANNER.equals(adType)) {
          extras.put("rqc", adSlot.getAdCount());
        } else {
          extras.put("rqc", 1);
        }
        extras.put("rpc", adSlotGroup.getAdCount());
      }
    }
    AdEventData data = new AdEventData.Builder()
        .setEventId(msg).setAdType(adType).setName(adSlot.getCodeId())
        .setExtras(extras)
        .setDetail(adnCodeId)
        .setExtra(null == adSlotGroup ? "" : adSlotGroup.getAdZoneId())
        .build();
    PingbackManager.getInstance().recordMixerEvent(event, data, timeRange, session);
    FeedbackLogger.getInstance().logRequestId(session.getRequestId(), response);
  }

  /**
   * The shared failure path does nothing without a listener. Exceptions from the listener are
   * logged, so they never propagate into the network callback.
   */
  private void notifyError(int code, @NonNull String message) {
    if (null == listener) {
      return;
    }
    try {
      listener.onAdFailed(code, message);
    } catch (Exception exp) {
      Logger.logError(TAG, "request Error: ", exp);
    }
  }

  // 网络请求成功之后的回调
  @Override
  public void onResult(String response, Callback.Range timeRange) {
    // Network responses are parsed with the preload flag set, so the parser refreshes cached
    // settings; the mixer error counter is cleared afterwards.
    requestAd(response, timeRange, true);
    AdConfigCache.clearErrorCount();
  }

  @Override
  public void onResult(int code, Callback.Range timeRange) {
    AdSession session = new AdSession(adSlot.getUniqueId(), slotKey, CommonUtils.nextSequenceId());
    if (-4 == code) {
      notifyError(1, "http time out");
      reportResult(EventType.MIXER_TIMEOUT, "http_time_out_" + code, timeRange, null, session,
          "http_time_out null");
    } else {
      notifyError(1, "http error");
      reportResult(EventType.MIXER_HTTP_ERROR, "http_error_" + code, timeRange, null, session,
          "http_error null");
    }
    AdConfigCache.resetMixerAfterErrors();
  }

  /**
   * requestCount starts at 0 and adnEnabled at false; timeouts and extra stay null unless set.
   */
  public static final class Builder {
    private QyAdSlot adSlot;
    private AdRequestCallback listener;
    private AdType adType;
    private int[] timeouts;
    private String slotKey;
    private String extra;
    private boolean adnEnabled;
    private int requestCount = 0;

    private Builder() {
      adnEnabled = false;
    }

    public AdProvider build() {
      return new AdProvider(this);
    }

    public Builder setAdSlot(QyAdSlot adSlot) {
      this.adSlot = adSlot;
      // The slot must be non-null, because the slot key is computed from its unique id right away.
      this.slotKey = CommonUtils.generateId(adSlot.getUniqueId());
      return this;
    }

    public Builder setListener(AdRequestCallback listener) {
      this.listener = listener;
      return this;
    }

    public Builder setAdType(AdType adType) {
      this.adType = adType;
      return this;
    }

    public Builder setExtra(String extra) {
      this.extra = extra;
      return this;
    }

    public Builder setTimeouts(int[] timeouts) {
      this.timeouts = timeouts;
      return this;
    }

    public Builder setRequestCount(int requestCount) {
      this.requestCount = requestCount;
      return this;
    }

    public Builder setAdnEnabled(boolean adnEnabled) {
      this.adnEnabled = adnEnabled;
      return this;
    }
  }
}
