/*
 * Splits an app's compliance JSON into two groups: entries carrying a url become title-to-url
 * pairs in a map, and the other entries become plain title strings in a list. The constructor does
 * all the parsing once, and the getters return the collections it built. The app name comes from
 * the constructor argument, not from the JSON.
 */
package com.norvabex.sspsdk.nativead.interaction;

import android.support.annotation.NonNull;

import com.norvabex.sspsdk.IQyAppComplianceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 合规信息
 */
class AppComplianceInfo implements IQyAppComplianceInfo {

    private final List<String> fixInfoList;
    private final Map<String, String> linkInfoMap;
    // 固定应用name
    private final String APP_NAME = "appName";
    private final String EXT = "ext";
    // 字段名称
    private final String TITLE = "title";
    // 可跳转字段的url的key
    private final String URL = "url";
    private final String appName;

    AppComplianceInfo(JSONObject complianceInfo, String appName) {
        this.appName = appName;
        fixInfoList = new ArrayList<>();
        linkInfoMap = new HashMap<>();
        // Walks every top-level key. Each key other than ext is expected to hold an object with a
        // title and an optional url.
        Iterator<String> keys = complianceInfo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (EXT.equals(key)) {
                JSONArray jsonArrayOfExt = complianceInfo.optJSONArray(EXT);
                for (int j = 0; j < jsonArrayOfExt.length(); j++) {
                    JSONObject ext = jsonArrayOfExt.optJSONObject(j);
                    // Whether the url key is present, not its value, decides the bucket, so an
                    // entry with an empty url still goes to the map. A repeated title overwrites
                    // the earlier url.
                    if (ext.has(URL)) {
                        linkInfoMap.put(ext.optString(TITLE), ext.optString(URL));
                    } else {
                        String value = ext.optString(TITLE);
                        fixInfoList.add(value);
                    }
                }
            } else {
                JSONObject subObject = complianceInfo.optJSONObject(key);
                if (subObject.has(URL)) {
                    linkInfoMap.put(subObject.optString(TITLE), subObject.optString(URL));
                } else if (!APP_NAME.equals(key)) {
                    fixInfoList.add(subObject.optString(TITLE));
                }
            }
        }
    }

    /**
     * app名称
     */
    @NonNull
    @Override
    public String getAppName() {
        return appName;
    }

    /**
     * app固定信息list
     */
    @NonNull
    @Override
    public List<String> getFixInfoList() {
        return fixInfoList;
    }

    /**
     * 可跳转详情的Map，key:title，value:详情地址(url)。
     */
    @NonNull
    @Override
    public Map<String, String> getLinkInfoMap() {
        return linkInfoMap;
    }
}
