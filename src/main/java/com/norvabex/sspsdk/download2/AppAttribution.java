/*
 * Tracks first-install times of packages on a server-sent whitelist and reports recent installs
 * with an INSTALL_INFO request. start keeps the installed-app map built by InstalledAppChecker and
 * requests the global config. onConfigReceived then loads the whitelist and the allowed interval
 * and runs checkWhiteList over that map. Each whitelisted package either goes straight to
 * saveInstallTime or through checkInstall, which reports only when the install time differs from
 * the cached one and falls inside the interval. The cache lives in memory and in SharedPreferences
 * as JSON keyed by package name, and is loaded once when the singleton is built.
 */
package com.norvabex.sspsdk.download2;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.adrequest.AdProvider;
import com.norvabex.sspsdk.adrequest.AdRequestCallback;
import com.norvabex.sspsdk.ad.item.AdSlotGroup;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.stats.AppInfo;
import com.norvabex.sspsdk.type.AdType;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 包安装归因。
 */
public class AppAttribution {

    // 单例实例
    private static volatile AppAttribution instance;

    // 安装状态缓存。
    private final Map<String, Map<String, Object>> installCache = new ConcurrentHashMap<>();

    // 包白名单。
    private List<String> whiteList = new CopyOnWriteArrayList<>();

    // 广告请求
    private QyAdSlot adSlot;
    /**
     * Window in seconds that checkInstall compares against the age of an install; it starts at 0
     * and becomes -1 when the config omits it.
     */
    private long installInterval = 0;

    /**
     * Installed-app map kept by start until onConfigReceived checks it against the whitelist and
     * clears it; it is the caller's map itself, not a copy.
     */
    private HashMap<String, AppInfo> pendingInfos;

    // 私有化构造函数
    private AppAttribution() {
        String message = "AppAttribution constructor: onCreate: " + (AppContext.isFirstProcess() ? "first" : "not first");
        // Fills installCache from disk before any check runs, so install times recorded in an
        // earlier process are not treated as changed.
        loadCache();

    }

    // 获取单例实例的方法
    public static AppAttribution getInstance() {
        // Double-checked locking: the volatile field lets the unlocked read skip the lock once the
        // instance exists, and the second check under the lock stops two threads from both
        // constructing it and both loading the cache.
        if (instance == null) {
            synchronized (AppAttribution.class) {
                if (instance == null) {
                    instance = new AppAttribution();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the JSON stored under key iif of preferences file iifn, defaulting to an empty object;
     * if the stored text is not valid JSON, the exception is swallowed and the cache stays empty
     * instead of failing construction.
     */
    private void loadCache() {
        try {
            SharedPreferences prefs = AppContext.getAppContext().getSharedPreferences("iifn", 0);
            String cacheData = prefs.getString("iif", "{}");
            JSONObject jsonObject = new JSONObject(cacheData);
            Map<String, Map<String, Object>> cache = parseCache(jsonObject);
            installCache.putAll(cache);
        } catch (Exception e) {
        }
    }

    /**
     * 检查包安装的时间。
     *
     * @param pkgName 包名。
     */
    private void checkInstall(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        try {
            // When no PackageInfo comes back, nothing is cached or sent.
            PackageInfo packageInfo = AppUtils.getPackageInfo2(pkgName, 0);
            if (packageInfo == null) {
                return;
            }
            long installTime = packageInfo.firstInstallTime;
            Map<String, Object> eventData = installCache.get(pkgName);
            if (eventData != null && eventData.containsKey("installTime")) {
                // A missing or unparsable cached value reads as 0, so unless firstInstallTime is 0
                // the package counts as changed.
                long cachedInstallTime = CommonUtils.toLong(eventData.get("installTime"), 0L);
                if (installTime == cachedInstallTime) {
                    return;  // 如果安装时间在 SharedPreferences 中没有变化，直接返回
                }
            }
            // 如果安装时间在 installInterval 秒内，上报并保存
            if (Math.abs((System.currentTimeMillis() - installTime) / 1000) <= installInterval) {
                // Worked example: installed 90 s ago with installInterval 120 gives 90 <= 120, so
                // the install is reported and cached. With -1 from a config that lacks the key, no
                // age qualifies, because the absolute value is never negative. Outside the window
                // the time is not cached, so a later call checks the package again.
                sendInstallInfo(pkgName, installTime);
                saveInstallTime(pkgName, installTime);  // 仅在有变化时保存
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends a one-off INSTALL_INFO request whose extra carries the package and its install time as
     * query-style pairs, e.g. aifn=com.example.app&aift=<install time in ms>; each call replaces
     * the shared adSlot field.
     */
    private void sendInstallInfo(String pkgName, long installTime) {
        String message = "Sending install info for package " + pkgName + " with install time " + installTime;
        String extra = "aifn=" + pkgName + "&aift=" + installTime; // 拼接到自定义 URI 的后面
        adSlot = QyAdSlot.newQyAdSlot()
                .videoId("11111")
                .isMute(false)
                .supportNegativeFeedback(false)
                .build();
        AdProvider adProvider = AdProvider.builder()
                .setAdType(AdType.INSTALL_INFO)
                .setAdnEnabled(false)
                .setAdSlot(adSlot)
                .setExtra(extra)
                .setListener(new AdRequestCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AdSlotGroup slot) {
                    }

                    @Override
                    public void onAdFailed(int errorCode, @NonNull String errorMsg) {
                    }
                })
                .build();
        adProvider.startRequest();
    }

    /**
     * 解析安装缓存。
     *
     * @param jsonObject JSON 对象。
     * @return 安装缓存。
     */
    private static Map<String, Map<String, Object>> parseCache(JSONObject jsonObject) {
        // Expects {package: {key: value}} and skips entries whose value is not an object. Inner
        // values are copied as whatever type opt returns, so installTime comes back as the numeric
        // type the parser picked, and checkInstall reads it through CommonUtils.toLong.
        Map<String, Map<String, Object>> cache = new HashMap<>();
        try {
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String pkgName = it.next();
                JSONObject eventData = jsonObject.optJSONObject(pkgName);
                if (eventData == null) {
                    continue;
                }
                Map<String, Object> info = new HashMap<>();
                for (Iterator<String> itr = eventData.keys(); itr.hasNext(); ) {
                    String key = itr.next();
                    info.put(key, eventData.opt(key));
                }
                cache.put(pkgName, info);
            }
        } catch (Exception e) {
        }
        // An exception stops the iteration and returns the packages parsed so far.
        return cache;
    }

    /**
     * Keeps installedApps for onConfigReceived, which reads and clears it, then requests the
     * global config; onConfigReceived dereferences pendingInfos, so this must run before it.
     */
    void start(HashMap<String, AppInfo> installedApps) {
        this.pendingInfos = installedApps;
        adSlot = QyAdSlot.newQyAdSlot()
                .videoId("11111")
                .isMute(false)
                .supportNegativeFeedback(false)
                .build();
        AdProvider adProvider = AdProvider.builder()
                .setAdType(AdType.GLOBAL_CONFIG)
                .setAdnEnabled(false)
                .setAdSlot(adSlot)
                .setListener(new AdRequestCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AdSlotGroup slot) {
                        
                    }

                    @Override
                    public void onAdFailed(int errorCode, @NonNull String errorMsg) {

                    }
                })
                .build();
        adProvider.startRequest();
    }

    /**
     * 处理服务器下发的全局配置，更新白名单。
     *
     * @param globalConfig 全局配置 JSON 对象。
     */
    public void onConfigReceived(JSONObject globalConfig) {
        try {
            // An empty config leaves the previous whitelist, interval and pending map untouched.
            if (globalConfig.length() == 0) {
                return;
            }
            // The whitelist is replaced wholesale, so packages dropped by the server are no longer
            // saved or checked.
            whiteList = CommonUtils.jsonArrayToList(globalConfig.optJSONArray("installApkList"), String.class);
            JSONObject config = globalConfig.optJSONObject("globalConfig");
            // The interval is in seconds, because checkInstall divides the millisecond age by
            // 1000; it is -1 when either the globalConfig object or its key is missing.
            installInterval = config != null ? config.optLong("installInterval", -1) : -1;
            checkWhiteList(pendingInfos);
            // Pending apps are checked once and then cleared, so a second config response finds
            // nothing pending.
            pendingInfos.clear();
        } catch (Exception e) {
        }
    }

    /**
     * 检查包安装状态和时间。
     *
     * @param installedApps 已安装应用的集合，包含包名和应用信息
     */
    void checkWhiteList(HashMap<String, AppInfo> installedApps) {
        try {
            whiteList.size();
            // Iterates the whitelist, not installedApps. A listed package found in installedApps
            // has its recorded time cached without any report, while every other listed package
            // goes through checkInstall, which may report it.
            for (String pkgName : whiteList) {
                // 如果 installedApps 集合包含该包名，先从 installedApps 缓存中获取
                if (installedApps != null && installedApps.containsKey(pkgName)) {

                    // A present key with a null AppInfo takes neither branch and is skipped.
                    // Otherwise firstInstallTime goes through CommonUtils.toLong, and the current
                    // time is stored if that conversion fails.
                    AppInfo appInfo = installedApps.get(pkgName);
                    if (appInfo != null) {
                        // 从 AppInfo 获取 firstInstallTime 并保存
                        saveInstallTime(pkgName, CommonUtils.toLong(appInfo.firstInstallTime, System.currentTimeMillis()));
                    }
                } else if (installedApps == null || !installedApps.containsKey(pkgName)) {
                    // 如果 installedApps 集合中不存在该包名，且包名在 whiteList 中
                    checkInstall(pkgName);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Single-package entry point: packages outside the current whitelist are ignored, and listed
     * ones follow checkInstall's change-and-window rules.
     */
    void checkApkStatus(String packageName) {
        try {
            if (whiteList.contains(packageName)) {
                checkInstall(packageName);
            }
        } catch (Exception e) {

        }
    }

    /**
     * 保存已安装的包名及安装时间戳到SharedPreferences。
     *
     * @param pkgName     包名。
     * @param installTime 安装时间戳。
     */
    void saveInstallTime(String pkgName, long installTime) {
        // Each save rewrites the whole cache as one JSON object keyed by package name, the same
        // shape parseCache reads back; apply writes to disk asynchronously.
        try {
            // 若包名不在白名单中，直接返回，不执行任何操作
            if (!whiteList.contains(pkgName)) {
                return;
            }
            // 获取该包名对应的事件数据，如果不存在则新建一个
            Map<String, Object> eventData = installCache.get(pkgName);
            // An existing entry map is updated in place, so any other keys it holds survive the
            // save.
            if (eventData == null) {
                eventData = new HashMap<>();
            }
            // 将安装时间放入事件数据中
            eventData.put("installTime", installTime);
            // 将事件数据放入内存缓存中
            installCache.put(pkgName, eventData);

            // 获取 SharedPreferences 实例
            SharedPreferences prefs = AppContext.getAppContext().getSharedPreferences("iifn", 0);
            // 获取编辑器
            SharedPreferences.Editor editor = prefs.edit();
            // 将修改后的缓存数据序列化为 JSON 字符串并保存到 SharedPreferences
            editor.putString("iif", new JSONObject(installCache).toString());
            // 提交保存操作
            editor.apply();
        } catch (Exception e) {
        }
    }
}
