/*
 * Starts the SDK from a config and a context, then hands out native ad loaders. createAdNative
 * makes a new NativeAdLoader on every call, each bound to the context passed in.
 */
package com.norvabex.sspsdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.norvabex.sspsdk.ad.NativeAdLoader;
import com.norvabex.sspsdk.ad.SdkGlobals;
import com.norvabex.sspsdk.download2.AppStartupTasks;
import com.norvabex.sspsdk.network.SimulatorDetector;
import com.norvabex.sspsdk.util.AppContext;

@Keep
public final class QyClient{
    /**
     * Package-private, so clients are created only inside com.norvabex.sspsdk. Global config and
     * context are set before AppStartupTasks.initialize runs.
     */
    QyClient(@NonNull QySdkConfig qySdkConfig, @NonNull Context context) {
        SdkGlobals.init(qySdkConfig);
        // The stored context is next cast to Application to register SimulatorDetector, so it must
        // resolve to an Application instance or the cast throws ClassCastException.
        AppContext.init(context, qySdkConfig.getMainProcessName());
        ((Application) AppContext.getAppContext()).registerActivityLifecycleCallbacks(SimulatorDetector.getInstance());

        AppStartupTasks.initialize();
    }

    public IQYNative createAdNative(Context context) { return new NativeAdLoader(context); }
}
