package com.wellebex.base;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.alvoto.ctp.info.WifiMacUtil;
import com.meldatra.app_future_login.Utils;

/**
 * Collects the device's system information for the broker's reporting: the fields below as
 * "KEY=value" joined by ';' (getSysInfo), one '1' or '0' per field telling whether it was
 * collected (getSysInfoCompletion), and the abnormal type: "0" all collected, "1" some field
 * missing, "-1" not initialised. It needs no permission beyond those the app holds.
 */
public final class HsSysInfoUtils {
    private static final String[] KEYS = {"OS", "OSV", "BRAND", "MODEL", "IIP", "MAC", "RES", "DID"};
    private static HsSysInfoUtils instance;

    private String sysInfo;
    private String completion;
    private String abnormalType = "-1";

    private HsSysInfoUtils() {
    }

    public static synchronized HsSysInfoUtils getInstance() {
        if (instance == null) {
            instance = new HsSysInfoUtils();
        }
        return instance;
    }

    /** Collects the fields anew; call before the getters. */
    public synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        String[] values = {
                "Android", Build.VERSION.RELEASE, Build.BRAND, Build.MODEL, Utils.getIPAddress(app),
                WifiMacUtil.getWifiMacAddress(app), dm.widthPixels + "x" + dm.heightPixels,
                Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID)};
        StringBuilder info = new StringBuilder();
        StringBuilder done = new StringBuilder();
        for (int i = 0; i < KEYS.length; i++) {
            boolean present = values[i] != null && !values[i].trim().isEmpty();
            if (i > 0) {
                info.append(';');
            }
            info.append(KEYS[i]).append('=').append(present ? values[i].trim().replace(";", ",") : "");
            done.append(present ? '1' : '0');
        }
        sysInfo = info.toString();
        completion = done.toString();
        abnormalType = completion.indexOf('0') >= 0 ? "1" : "0";
    }

    public synchronized String getSysInfo() {
        return sysInfo;
    }

    public synchronized String getSysInfoCompletion() {
        return completion;
    }

    public synchronized String getAbnormalType() {
        return abnormalType;
    }
}
