package com.meldatra.app_future_login;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device facts the account-opening request and the channel need.
 */
public final class Utils {
    private Utils() {
    }

    /** The first non-loopback IPv4 address of an interface that is up, as text; null when there is none. */
    public static String getIPAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
            // No interface list: no address.
        }
        return null;
    }

    /** Whether this process runs as a 64-bit process. */
    public static boolean is64BitImpl() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Process.is64Bit();
        }
        return false;
    }
}
