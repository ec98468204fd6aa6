/*
 * Reads the device's Wi-Fi hardware address for DeviceInfo.getMacAddress and returns an empty
 * string whenever it cannot be read. From API 23 the address is built from the wlan0 network
 * interface; before that it comes from the WifiManager connection info.
 */
package com.norvabex.sspsdk.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.norvabex.sspsdk.util.Logger;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

class DeviceMacUtil {

    /**
     * Every failure path, including exceptions, yields an empty string rather than null.
     */
    static String getMacAddress(@NonNull Context context) {
        String macAddress = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                macAddress = getWlanMacAddress();
            } else {
                ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
                try {
                    // Loading WifiInfo through the system class loader confirms the class is
                    // present before WifiManager is used.
                    Class<?> netClass = systemClassLoader.loadClass("android.net.wifi.WifiInfo");
                    if (netClass == null) {
                        Logger.logStackTrace("cat not get net info class.");
                        return "";
                    }
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wm == null) {
                        return "";
                    }
                    WifiInfo connectinfo = wm.getConnectionInfo();
                    if (connectinfo == null) {
                        return "";
                    }
                    macAddress = connectinfo.getMacAddress();
                } catch (Exception e) {
                    Logger.logStackTrace("get ma error");
                }
            }
        } catch (Exception ignored) {
            // any other failure yields an empty address
        }
        return TextUtils.isEmpty(macAddress) ? "" : macAddress;
    }

    /**
     * Scans the interfaces for the one named wlan0 and formats its bytes as upper-case hex pairs
     * joined by colons, e.g. {0x0A, 0xFF} gives "0A:FF". The trailing colon is removed at the end.
     * No wlan0, or no hardware address, gives an empty string.
     */
    private static String getWlanMacAddress() throws SocketException {
        Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
        if (networkInterfaceEnumeration == null) {
            return "";
        }
        while (networkInterfaceEnumeration.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
            String interfaceName = networkInterface.getName();
            if (interfaceName != null) {
                if (!interfaceName.equals("wlan0")) {
                    continue;
                }
                byte[] wlanMac = networkInterface.getHardwareAddress();
                if (wlanMac == null || wlanMac.length == 0) {
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for (byte mac : wlanMac) {
                    // For %X, Formatter adds 256 to a negative byte, so each byte yields exactly
                    // two digits.
                    buf.append(String.format("%02X:", mac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        }
        return "";
    }
}
