package com.alvoto.ctp.info;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Reads the hardware address of the Wi-Fi interface.
 */
public final class WifiMacUtil {
    private WifiMacUtil() {
    }

    /** The MAC address of wlan0 as "aa:bb:cc:dd:ee:ff", or null when there is none. */
    public static String getWifiMacAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName())) {
                    continue;
                }
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    return null;
                }
                StringBuilder text = new StringBuilder();
                for (byte b : mac) {
                    if (text.length() > 0) {
                        text.append(':');
                    }
                    text.append(String.format("%02x", b & 0xFF));
                }
                return text.toString();
            }
        } catch (Exception ignored) {
            // No interface list: no address.
        }
        return null;
    }
}
