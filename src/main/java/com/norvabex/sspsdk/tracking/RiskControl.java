package com.norvabex.sspsdk.tracking;

import android.support.annotation.RestrictTo;

import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.adrequest.AdConfigCache;
import com.norvabex.sspsdk.network.SimulatorDetector;

/**
 * Risk level put under "risk" in the reward verify payload. A check on a reward impression sets
 * the level from the device signals the SDK has (1 on a simulator, else 0); the level holds for
 * AdConfigCache.getExpireMillis() (globalConfig.riskTime), then reads 0 until the next check.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class RiskControl {
    private static volatile RiskControl instance;

    private int riskLevel;
    private long checkTime;

    public static RiskControl getInstance() {
        if (instance == null) {
            synchronized (RiskControl.class) {
                if (instance == null) {
                    instance = new RiskControl();
                }
            }
        }
        return instance;
    }

    private RiskControl() {
    }

    public synchronized void requestRiskCheck(AdItem adItem) {
        if (checkTime > 0 && System.currentTimeMillis() - checkTime < AdConfigCache.getExpireMillis()) {
            return;
        }
        riskLevel = SimulatorDetector.getInstance().isSimulator() ? 1 : 0;
        checkTime = System.currentTimeMillis();
    }

    public synchronized int getRiskLevel() {
        if (System.currentTimeMillis() - checkTime >= AdConfigCache.getExpireMillis()) {
            return 0;
        }
        return riskLevel;
    }
}
