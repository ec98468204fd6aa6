package com.norvabex.sspsdk;

import android.support.annotation.Keep;

/**
 * Entity of self-customized parameters. User-defined
 */
@Keep
public abstract class QyCustomMade {

    /**
     * Only getOaid must be overridden. The other hooks default to null for identifiers and
     * location, true for the collection and notification checks, and false for registration.
     */
    public QyLocation getQyLocation() {
        return null;
    }

    /**
     * If true, is able to collect installed APP info
     * @return
     */
    public boolean alist() {
        // The default allows collection; a subclass opts out by returning false.
        return true;
    }

    /**
     * the OAID.
     * @return
     */
    public abstract String getOaid();

    /**
     * the QYID.
     * @return
     */
    public String getQyid() {
        return null;
    }

    /**
     * the IQID.
     * @return
     */
    public String getIqid() {
        return null;
    }

    /**
     * the CID.
     * @return
     */
    public String getChannelId() {
        return null;
    }

    /**
     * the Device Fingerprint.
     * @return
     */
    public String getDeviceFingerprint() {
        return null;
    }

    /**
     * Whether IMEI can be used under high privacy mode.
     * @return
     */
    public boolean isCanUsePhoneIMEI() {
        // All four high privacy checks default to true, so every listed identifier is usable
        // unless a subclass returns false.
        return true;
    }

    /**
     * Whether Android ID can be used under high privacy mode.
     * @return
     */
    public boolean isCanUsePhoneAndroidId() {
        return true;
    }

    /**
     * Whether MAC can be used under high privacy mode.
     * @return
     */
    public boolean isCanUsePhoneMacAddress() {
        return true;
    }

    /**
     * Whether the SSID name of WiFi connected by the phone can be used under the high privacy mode.
     * @return
     */
    public boolean isCanUsePhoneWifiSSID() {
        return true;
    }

    /**
     * the IMEI.
     * @return
     */
    public String getDevImei() {
        return null;
    }

    /**
     * the device MAC.
     * @return
     */
    public String getDevMac() {
        return null;
    }

    /**
     * Android ID is a 64-bit number (a hexadecimal string) that is randomly
     * generated when the user first sets up his/her device and remains constant
     * for the lifetime of that device.
     * @return the Android ID.
     */
    public String getDevAndroidId() {
        return null;
    }

    /**
     * Collect SSID name of WiFi connected by APP.
     * @return
     */
    public String getWifiSSID() {
        return null;
    }

    /**
     * the user type.
     */
    public String getUserType() {
        return null;
    }

    /**
     * the user id.
     */
    public String getUserId() {
        return null;
    }

    /**
     * Get user's cookie.
     *
     * @return user cookie
     */
    public String getUserCookie() {
        return null;
    }

    /**
     * Whether the given package may be registered.
     * @param pkg
     */
    public boolean registration(String pkg) {
        // Refuses every package unless overridden.
        return false;
    }

    /**
     * Whether the device can invoke notice.
     * @return
     */
    public boolean canUseNotification() {
        return true;
    }

    /**
     * App mode.
     * @return
     */
    public int getAppMode() {
        // Mode 0 unless overridden.
        return 0;
    }

    /**
     * personal adv on/off.
     * @return
     */
    public String getPersonalAdSwitch(){
        // Switches are strings, not booleans. The defaults differ: "0" here and "1" for the adx
        // switch.
        return "0";
    }

    /**
     * adx on/off.
     * @return
     */
    public String getAdxAdSwitch() {
        return "1";
    }

}
