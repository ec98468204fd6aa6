/*
 * Supplies an ad's app compliance details: a non-null app name, fixed info lines and named links.
 */
package com.norvabex.sspsdk;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.Map;

@Keep
public interface IQyAppComplianceInfo {

    @NonNull
    String getAppName();

    @NonNull
    List<String> getFixInfoList();

    @NonNull
    Map<String, String> getLinkInfoMap();
}
