// Stand-in for the Huawei push SDK's HmsMessaging: setAutoInitEnabled. With auto init on, the
// token (derived from the app id meta-data and the package) or a token error is delivered later,
// like the vendor service does, by starting the app's declared HmsMessageService.
package com.huawei.hms.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

public class HmsMessaging {
    /** Manifest meta-data holding "appid=NNN". */
    public static final String META_APP_ID = "com.huawei.hms.client.appid";
    private final Context context;

    private HmsMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging(context);
    }

    public void setAutoInitEnabled(boolean enabled) {
        if (!enabled) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent(HmsMessageService.ACTION).setPackage(context.getPackageName());
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            if (services.isEmpty()) return;
            intent.setClassName(context.getPackageName(), services.get(0).serviceInfo.name);
            String appId = appId();
            if (appId.matches("\\d+")) {
                intent.putExtra(HmsMessageService.EXTRA_TOKEN, digest(appId + "|" + context.getPackageName()));
            } else {
                intent.putExtra(HmsMessageService.EXTRA_ERROR, "invalid app id: " + appId);
            }
            context.startService(intent);
        });
    }

    private String appId() {
        try {
            Object value = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.get(META_APP_ID);
            return value == null ? "" : value.toString().replace("appid=", "").trim();
        } catch (Exception e) {
            return "";
        }
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("IQAAAA");
            for (int i = 0; i < 32; i++) sb.append(String.format("%02X", hash[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
