// Stand-in for the OPPO push SDK's HeytapPushManager: isSupportPush (OPPO, realme and OnePlus
// devices), init and register. register answers the callback passed in, later on the main looper
// as the vendor service does, with a registerID derived from app key, app secret and package.
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HeytapPushManager {
    public static final int CODE_NOT_INITIALIZED = -1;
    public static final int CODE_INVALID_APP = -2;
    private static boolean initialized;

    public static boolean isSupportPush(Context context) {
        String maker = String.valueOf(Build.MANUFACTURER).toLowerCase();
        return maker.contains("oppo") || maker.contains("realme") || maker.contains("oneplus");
    }

    public static void init(Context context, boolean debug) {
        initialized = true;
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        String pkg = context.getPackageName();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!initialized) {
                callback.onError(CODE_NOT_INITIALIZED, "not initialized", null, pkg);
            } else if (appKey == null || appSecret == null || appKey.trim().isEmpty() || appSecret.trim().isEmpty()) {
                callback.onRegister(CODE_INVALID_APP, null, "invalid app key or secret", pkg);
            } else {
                callback.onRegister(0, digest(appKey + "|" + appSecret + "|" + pkg), "success", pkg);
            }
        });
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("CN_");
            for (int i = 0; i < 16; i++) sb.append(String.format("%02x", hash[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
