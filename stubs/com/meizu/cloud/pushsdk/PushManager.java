// Stand-in for the Meizu push SDK's PushManager: register. The RegisterStatus (a pushId derived
// from app id, app key and package, or an error code for an invalid app) reaches the app's declared
// MzPushMessageReceiver by a broadcast, later on the main looper, as the vendor service does.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PushManager {

    public static void register(Context context, String appId, String appKey) {
        Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            RegisterStatus status = appId != null && appId.matches("\\d+") && appKey != null && !appKey.isEmpty()
                    ? new RegisterStatus(RegisterStatus.CODE_OK, "success", digest(appId + "|" + appKey + "|" + app.getPackageName()))
                    : new RegisterStatus(RegisterStatus.CODE_INVALID_APP, "invalid app id or app key", "");
            app.sendBroadcast(new Intent(MzPushMessageReceiver.ACTION).setPackage(app.getPackageName())
                    .putExtra(MzPushMessageReceiver.EXTRA_REGISTER_STATUS, status));
        });
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("ULY");
            for (int i = 0; i < 16; i++) sb.append(String.format("%02x", hash[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
