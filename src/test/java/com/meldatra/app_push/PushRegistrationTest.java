package com.meldatra.app_push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.hihonor.push.sdk.HonorPushClient;
import com.nordevan.lgd.JinPushManager;
import com.nordevan.lgd.PushAESUtil;
import com.nordevan.lgd.bean.PushMessageBean;
import com.nordevan.lgd.xiaomi.XiaoMiPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Push registration through JinPushManager, the vendor stand-ins and AppPushReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ReflectionHelpers.setStaticField(AppPushPlugin.class, "pushEventSink", null);
        ((List<?>) ReflectionHelpers.getStaticField(AppPushPlugin.class, "pendingEvents")).clear();
        ReflectionHelpers.setStaticField(XiaoMiPushMessageReceiver.class, "lastReportedRegistrationId", null);
    }

    /** A fresh start on a device of this maker: new manager, empty caches. */
    private JinPushManager freshStart(String manufacturer) {
        ReflectionHelpers.setStaticField(JinPushManager.class, "sInstance", null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setBrand(manufacturer);
        return JinPushManager.getInstance();
    }

    /** Lets Android deliver what is pending: queued broadcasts and the starts of declared services. */
    @SuppressWarnings("unchecked")
    private void deliver() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            Robolectric.buildService(type, started).create().startCommand(0, 1).destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void honorPushServiceOnDevice() {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.example.devicepush";
        info.serviceInfo.name = "com.example.devicepush.PushService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(HonorPushClient.SERVICE_ACTION), info);
    }

    /** Plays Dart's lines against a plugin attached the way the engine attaches it. */
    private static List<String> dart(AppPushPlugin plugin, String... lines) {
        BinaryMessenger messenger = new BinaryMessenger();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        messenger.replay(Arrays.asList(lines), new PrintStream(bytes, true));
        while (!messenger.isFinished()) shadowOf(Looper.getMainLooper()).idle();
        plugin.onDetachedFromEngine(null);
        return Arrays.asList(bytes.toString().split("\n"));
    }

    @Test
    public void eachVendorRegistersAndTheTokenReachesReceiverAndDart() throws Exception {
        String[][] cases = {{"Xiaomi", "xiaomi"}, {"HUAWEI", "huawei"}, {"HONOR", "honor"}, {"OPPO", "oppo"},
                {"vivo", "vivo"}, {"Meizu", "meizu"}, {"samsung", "other"}};
        honorPushServiceOnDevice();
        for (String[] c : cases) {
            setUp();
            ShadowLog.clear();
            JinPushManager manager = freshStart(c[0]);
            manager.init(app);
            deliver();
            assertEquals(c[0], c[1], manager.getPlatformPushName());
            List<String> out = dart(new AppPushPlugin(), "app_push_events listen", "app_push getRegistrationId");
            if (c[1].equals("other")) {
                assertEquals(c[0], "app_push getRegistrationId -> success {\"platform\":\"samsung\",\"token\":\"\"}", out.get(1));
                continue;
            }
            String token = manager.getPushToken();
            assertTrue(c[0] + " " + out, token != null && token.length() >= 20);
            assertTrue(c[0], ShadowLog.getLogsForTag("AppPushReceiver").get(0).msg.contains("RegId: " + token));
            assertTrue(c[0] + out, out.get(1).startsWith("event app_push_events {") && out.get(1).contains("\"event\":\"onPushRegistrationSuccess\"")
                    && out.get(1).contains("\"token\":\"" + token + "\"") && out.get(1).contains("\"platform\":\"" + c[1] + "\""));
            assertTrue(c[0] + out, out.get(2).contains("\"token\":\"" + token + "\"") && out.get(2).contains("\"platform\":\"" + c[1] + "\""));
            Map<String, Object> params = manager.getUploadDevicesParams();
            assertEquals(token, params.get("device_token"));
            assertEquals(c[1], params.get("platform"));
            assertEquals(c[0].toLowerCase(), params.get("brand"));
            assertEquals("official", params.get("marketplace_channel"));
        }
    }
}
