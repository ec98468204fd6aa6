/*
 * Sends an ad's video and album ids to an installed video app through a registration deep link.
 * The no-argument constructor calls the overridable loadConfig, which takes this dispatcher's
 * entry from a JSON array stored under the "onlinemoviead_sch" preference by matching pkgName. The
 * other constructor takes a ready config. dispatch wraps the config ids and the strings from
 * buildTvParams and buildDynamicParams, which subclasses override, into a JSON payload appended to
 * the config scheme.
 */
package com.norvabex.sspsdk.click.dispatch;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.storage.AppPrefs;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BaseDispatcher implements ClickDispatcher {
  /**
   * The package name that loadConfig uses to pick its entry. It is read while the superclass
   * constructor runs, so subclasses assign it inside their loadConfig override and not in their
   * own constructors.
   */
  protected String pkgName;
  protected DispatchConfig config;

  public BaseDispatcher() {
    config = loadConfig();
  }

  public BaseDispatcher(DispatchConfig config) {
    this.config = config;
  }

  @NonNull
  public DispatchConfig loadConfig() {
    // When loadConfig runs for a plain BaseDispatcher, nothing has set pkgName yet. The config
    // then stays null and dispatch returns false.
    if (TextUtils.isEmpty(pkgName)) {
      return null;
    }

    String confStr = AppPrefs.getInstance(AppContext.getAppContext())
        .getDevString("onlinemoviead_sch");

    if (TextUtils.isEmpty(confStr)) {
      return null;
    }

    DispatchConfig config = null;
    try {
      JSONArray modules = new JSONArray(confStr);
      if (modules.length() <= 0) {
        return null;
      }

      // Only the first object whose pkName equals pkgName is used, and non-object entries are
      // skipped. Missing pids, scheme or id fields become an empty list or empty strings.
      for (int i = 0; i < modules.length(); i++) {
        JSONObject node = modules.optJSONObject(i);
        if (null == node) {
          continue;
        }

        String pkName = node.optString("pkName");
        if (TextUtils.equals(pkgName, pkName)) {
          ArrayList<String> pids = new ArrayList<>();
          JSONArray array = node.optJSONArray("pids");
          if (array != null && array.length() > 0) {
            for (int j = 0; j < array.length(); j++) {
              pids.add(array.optString(j));
            }
          }

          // start creating config.
          config = new DispatchConfig();
          config.pids.addAll(pids);
          config.pkName = pkName;
          config.scheme = node.optString("scheme");
          config.regId = node.optString("regId");
          config.regSubId = node.optString("regSubId");
          
          break;
        }
      }
    } catch (Exception e) {
      Logger.logError("BaseDispatcher", "parse sp SchemeModule: ", e);
    }

    return config;
  }

  @Override
  public boolean dispatch(@NonNull Context context, @NonNull String tvid, @NonNull String aid) {
    // Nothing is attempted without a config, with an empty tvid, or when the target package is not
    // installed.
    if (config == null || TextUtils.isEmpty(tvid)) {
      return false;
    }

    boolean appInstalled = AppUtils.isAppInstalled(config.pkName);
    if (!appInstalled) {
      return false;
    }

    try {
      JSONObject qyScheme = new JSONObject();
      qyScheme.put("biz_id", config.regId);
      qyScheme.put("biz_plugin", "");
      qyScheme.put("biz_params", new JSONObject()
          .put("biz_sub_id", config.regSubId)
          .put("biz_params", buildTvParams(tvid, aid))
          .put("biz_dynamic_params", buildDynamicParams(tvid, aid))
          .put("biz_extend_params", "to=3")
          .put("biz_statistics", ""));

      StringBuilder sb = new StringBuilder(config.scheme);
      sb.append("?");
      sb.append("pluginParams=");
      sb.append(Uri.encode(qyScheme.toString()));

      return AppUtils.openDeepLink(false, context, sb.toString(), config.pkName);
    } catch (JSONException e) {
      Logger.logError("BaseDispatcher", "wrapperOpen(): ", e);
    }
    return false;
  }

  protected String buildTvParams(@NonNull String tvId, @NonNull String aid) {
    return "tvid=" + tvId + "&aid=" + aid;
  }

  protected String buildDynamicParams(@NonNull String tvId, @NonNull String aid) {
    return "";
  }

}
