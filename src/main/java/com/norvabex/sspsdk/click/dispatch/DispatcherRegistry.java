/*
 * Holds the ordered, process-wide list of click dispatchers and picks which one opens a
 * special-industry ad. The list starts with standard, lite and tv.pps.mobile dispatchers, each
 * loading its config from preferences with hard-coded fallbacks. register puts new configs in
 * front, and clear empties the list. dispatch first opens the ad's player link if it has one.
 * Otherwise it either tries only the dispatcher whose pids include the current app id, or tries
 * each dispatcher in order until one succeeds.
 */
package com.norvabex.sspsdk.click.dispatch;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.norvabex.sspsdk.ad.SdkGlobals;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.component.webview.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registry of dispatchers that open ad content in installed video apps.
 */
public class DispatcherRegistry {
  private static List<ClickDispatcher> dispatchers = new ArrayList<>();

  static {
    // Each default is built with its no-argument constructor, so its config is read from
    // preferences once, when this class is initialized.
    dispatchers.add(new StandardAppDispatcher());
    dispatchers.add(new LiteDispatcher());
    dispatchers.add(new TvMobileDispatcher());
  }

  /**
   * This also removes the three defaults. Until register is called again, dispatch can only
   * succeed through a player link.
   */
  public static void clear() {
    dispatchers.clear();
  }

  public static void register(ClickDispatcher.DispatchConfig config) {
    ClickDispatcher dispatcher;
    // Unknown package names get a plain BaseDispatcher, which builds its parameters the same way
    // the standard app dispatcher does.
    switch (config.pkName) {
      case "com.qiyi.video":
        dispatcher = new StandardAppDispatcher(config);
        break;
      case "com.qiyi.video.lite":
        dispatcher = new LiteDispatcher(config);
        break;
      case "tv.pps.mobile":
        dispatcher = new TvMobileDispatcher(config);
        break;
      default:
        dispatcher = new BaseDispatcher(config);
        break;
    }
    // Inserted at index 0, so the latest registration is matched or tried before earlier ones and
    // before the defaults.
    dispatchers.add(0, dispatcher);
  }

  /**
   * Dispatching chain: dispatch task to {@link ClickDispatcher}.
   *
   * @param context Android context.
   * @param ad      Current Ad item to be dispatched.
   * @param isQcApp Whether current app is "QC Android App". If not, this should be false.
   */
  public static boolean dispatch(Context context, AdItem ad, boolean isQcApp) {

    String playerLink = ad.getPlayerLink();
    // A player link short-circuits the chain: its deep-link result is returned as is, with no
    // package given.
    if (!TextUtils.isEmpty(playerLink)) {
      return AppUtils.openDeepLink(
          false, context, playerLink, null);
    }

    if(isQcApp) {
      for (ClickDispatcher dispatcher : dispatchers) {
        // The cast holds for the entries added in this class, since register and the static block
        // create only BaseDispatcher subclasses.
        BaseDispatcher baseDispatcher = (BaseDispatcher) dispatcher;
        if(!baseDispatcher.config.pids.isEmpty()) {
          // Example: with app id "qc_105312_101329", the fallback configs and no registrations,
          // the lite dispatcher matches first. Its dispatch result is returned, even when false,
          // without trying the others.
          if (baseDispatcher.config.pids.contains(SdkGlobals.getAppId())) {// only the dispatcher whose pids contain the current app id.
            String tvid = ad.getTvId();
            String aid = ad.getAlbumId();
            return dispatcher.dispatch(context, tvid, aid);
          }
        }
      }
    }else{
      // try every dispatcher until one succeeds
      for (ClickDispatcher dispatcher : dispatchers) {
        String tvid = ad.getTvId();
        String aid = ad.getAlbumId();
        boolean succeed = dispatcher.dispatch(context, tvid, aid);
        if (succeed) {
          return true;
        }
      }
    }
    return false;

  }

  /**
   * Default dispatcher for the lite video app.
   */
  public static class LiteDispatcher extends BaseDispatcher {

    public LiteDispatcher() {
      super();
    }

    public LiteDispatcher(DispatchConfig config) {
      super(config);
    }

    @Override
    @NonNull
    public DispatchConfig loadConfig() {

      // Set before super.loadConfig because the base method matches the preference entry by
      // pkgName; this runs inside the base constructor.
      this.pkgName = "com.qiyi.video.lite";
      DispatchConfig config = super.loadConfig();
      if (config == null) {
        config = new DispatchConfig();
        Collections.addAll(config.pids, new String[]{"qc_105312_101329"});
        config.scheme = "iqiyilite://mobile/register_business/qyvideolite";
        config.regId = "2010";
        config.regSubId = "1";
        config.pkName = "com.qiyi.video.lite";
      }

      return config;
    }

    @Override
    public String buildTvParams(@NonNull String tvId, @NonNull String aid) {
      return "";
    }

    /**
     * Example: tvId "1" and aid "2" give an empty biz_params string and "tvId=1&albumId=2" as
     * biz_dynamic_params. The base class gives "tvid=1&aid=2" and an empty string.
     */
    @Override
    public String buildDynamicParams(@NonNull String tvId, @NonNull String aid) {
      return "tvId=" + tvId + "&albumId=" + aid; // Lite app uses tvId/albumId instead of tvid/aid
    }

  }

  /**
   * Default dispatcher for the standard video app.
   */
  public static class StandardAppDispatcher extends BaseDispatcher {
    public StandardAppDispatcher() {
      super();
    }

    public StandardAppDispatcher(DispatchConfig config) {
      super(config);
    }

    @Override
    @NonNull
    public DispatchConfig loadConfig() {
      this.pkgName = "com.qiyi.video";
      DispatchConfig config = super.loadConfig();
      if (config == null) {
        config = new DispatchConfig();
        Collections.addAll(config.pids, new String[]{"qc_100001_100086"});
        config.scheme = "iqiyi://mobile/register_business/qyclient";
        config.regId = "102";
        config.regSubId = "101";
        config.pkName = "com.qiyi.video";
      }
      return config;
    }
  }

  /**
   * Default dispatcher for the "tv.pps.mobile" app.
   */
  public static class TvMobileDispatcher extends BaseDispatcher {
    public TvMobileDispatcher() {
      super();
    }

    public TvMobileDispatcher(DispatchConfig config) {
      super(config);
    }

    @Override
    @NonNull
    public DispatchConfig loadConfig() {
      this.pkgName = "tv.pps.mobile";
      DispatchConfig config = super.loadConfig();
      if (config == null) {
        config = new DispatchConfig();
        Collections.addAll(config.pids, new String[]{"qc_100001_100134"});
        config.scheme = "iqiyipps://tv.pps.mobile/register_business/qyclient";
        config.regId = "102";
        config.regSubId = "101";
        config.pkName = "tv.pps.mobile";
      }

      return config;
    }

  }

}
