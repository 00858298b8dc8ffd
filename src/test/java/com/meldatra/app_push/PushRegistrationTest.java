/*
 * Tests push registration across device makers. freshStart resets the JinPushManager singleton and
 * the default preferences, then sets manufacturer and brand. init picks a platform, and deliver
 * runs queued broadcasts and started services so that registration callbacks reach
 * AppPushReceiver. Outcomes are checked through the AppPushReceiver log tag, the manager's token
 * and upload parameters, and the lines printed by a freshly attached AppPushPlugin. setUp clears
 * the plugin's static event sink and pending events, and the receiver's last reported id, because
 * all of them persist between uses.
 */
package com.meldatra.app_push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;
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
        // Resetting the last reported id makes the first report in each test count as a new value.
        ReflectionHelpers.setStaticField(XiaoMiPushMessageReceiver.class, "lastReportedRegistrationId", null);
    }

    /** A fresh start on a device of this maker: new manager, empty caches. */
    private JinPushManager freshStart(String manufacturer) {
        // Nulling sInstance and clearing the default preferences makes getInstance build a new
        // manager with nothing cached from an earlier start.
        ReflectionHelpers.setStaticField(JinPushManager.class, "sInstance", null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Both fields are set: the platform choice depends on them, and the brand upload parameter
        // is the lowercased manufacturer.
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setBrand(manufacturer);
        return JinPushManager.getInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets Android deliver what is pending: queued broadcasts and the starts of declared services. */
    @SuppressWarnings("unchecked")
    private void deliver() throws Exception {
        idle();
        Intent started;
        // Started services are taken one at a time and run through create, one start command and
        // destroy. Each may start further services or send broadcasts, so the loop runs until none
        // are left, and the final idle delivers what they sent.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // The class comes from the intent's component, so only explicit service starts can be
            // run this way.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            Robolectric.buildService(type, started).create().startCommand(0, 1).destroy();
        }
        idle();
    }

    /**
     * Makes the package manager resolve HonorPushClient.SERVICE_ACTION to a service, as on a
     * device that has it installed. The registration lasts for the rest of the test, so
     * platformChoiceByManufacturer calls it only after the cases that need the service absent.
     */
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
        while (!messenger.isFinished()) idle();
        plugin.onDetachedFromEngine(null);
        return Arrays.asList(bytes.toString().split("\n"));
    }

    @Test
    public void eachVendorRegistersAndTheTokenReachesReceiverAndDart() throws Exception {
        // Each case pairs a manufacturer with its expected platform name; "other" marks a maker
        // with no vendor push and therefore no token.
        String[][] cases = {{"Xiaomi", "xiaomi"}, {"HUAWEI", "huawei"}, {"HONOR", "honor"}, {"OPPO", "oppo"},
                {"vivo", "vivo"}, {"Meizu", "meizu"}, {"samsung", "other"}};
        // The service is registered first, so the Honor case selects honor whatever the emui
        // property says.
        honorPushServiceOnDevice();
        for (String[] c : cases) {
            // setUp is rerun because the event sink, the pending events and the last reported id
            // are static and would otherwise carry over between cases.
            setUp();
            ShadowLog.clear();
            JinPushManager manager = freshStart(c[0]);
            manager.init(app);
            deliver();
            assertEquals(c[0], c[1], manager.getPlatformPushName());
            List<String> out = dart(new AppPushPlugin(), "app_push_events listen", "app_push getRegistrationId");
            if (c[1].equals("other")) {
                // With no vendor push the token is empty, and the platform field holds the
                // manufacturer string rather than a platform name.
                assertEquals(c[0], "app_push getRegistrationId -> success {\"platform\":\"samsung\",\"token\":\"\"}", out.get(1));
                continue;
            }
            String token = manager.getPushToken();
            // A token of at least 20 characters counts as real; the exact value differs per
            // platform.
            assertTrue(c[0], token.length() >= 20);
            // Exactly one receiver log line carries the token, so each registration is reported
            // once.
            assertEquals(c[0], 1, logsOf("RegId: " + token));
            String event = out.get(1);
            // out.get(1) is the success event buffered before Dart listened and delivered right
            // after the listen reply; out.get(2) is the getRegistrationId reply.
            assertTrue(c[0] + out, event.startsWith("event app_push_events {") && event.contains("onPushRegistrationSuccess")
                    && event.contains("\"token\":\"" + token) && event.contains("\"platform\":\"" + c[1]));
            assertTrue(c[0] + out, out.get(2).contains("{\"platform\":\"" + c[1] + "\",\"token\":\"" + token + "\"}"));
            // The upload parameters pair the token and platform with the lowercased manufacturer
            // as brand and a fixed marketplace_channel of official.
            Map<String, Object> params = manager.getUploadDevicesParams();
            assertEquals(token, params.get("device_token"));
            assertEquals(c[1], params.get("platform"));
            assertEquals(c[0].toLowerCase(), params.get("brand"));
            assertEquals("official", params.get("marketplace_channel"));
        }
    }

    /**
     * Counts matches rather than finding one, so callers can assert that a message appeared
     * exactly once or not at all.
     */
    private int logsOf(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppPushReceiver")) if (item.msg.contains(text)) n++;
        return n;
    }

    @Test
    public void failuresReachOnRegisterChannelFailure() throws Exception {
        // OPPO without its keys in the manifest.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        for (String key : new String[]{"OPPO_APPID", "OPPO_APPKEY", "OPPO_APPSECRET"}) meta.remove(key);
        // Huawei with an app id its service rejects, Xiaomi with an app key its service rejects.
        meta.putString("com.huawei.hms.client.appid", "appid=");
        meta.putString("XIAOMI_APPKEY", "MI-key");
        for (String maker : new String[]{"OPPO", "HUAWEI", "Xiaomi"}) {
            JinPushManager manager = freshStart(maker);
            manager.init(app);
            deliver();
            // A failed registration leaves the token null.
            assertEquals(maker, null, manager.getPushToken());
        }
        // Each failure is logged once with its platform and error code, and nothing is logged as a
        // success.
        assertEquals(1, logsOf("推送注册失败 - 平台: oppo, 错误码: PARAM_ERROR"));
        assertEquals(1, logsOf("推送注册失败 - 平台: huawei, 错误码: TOKEN_ERROR"));
        assertEquals(1, logsOf("推送注册失败 - 平台: xiaomi, 错误码: 70000001, 错误信息: invalid app id or app key"));
        assertEquals(0, logsOf("推送注册成功 - 平台"));
    }

    @Test
    public void xiaomiMessageArrivalAndClickReachOnChannelMessage() {
        freshStart("Xiaomi").init(app);
        idle();
        MiPushMessage message = new MiPushMessage("Fill", "Order 42 filled", Collections.singletonMap("orderId", "42"));
        // An arrived broadcast and then a clicked broadcast carry the same message, each addressed
        // to this package.
        for (String type : new String[]{PushMessageReceiver.MESSAGE_ARRIVED, PushMessageReceiver.MESSAGE_CLICKED}) {
            app.sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(app.getPackageName())
                    .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message).putExtra(PushMessageReceiver.EXTRA_MESSAGE_TYPE, type));
        }
        idle();
        assertEquals(2, logsOf("收到推送消息"));
        List<PushMessageBean> beans = new ArrayList<>();
        // The receiver rebroadcasts each message as a PushMessageBean under the bean extra;
        // recorded broadcasts without that extra are skipped.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.hasExtra("bean")) beans.add((PushMessageBean) sent.getSerializableExtra("bean"));
        }
        assertEquals(2, beans.size());
        assertEquals("Order 42 filled", beans.get(0).getContent());
        assertEquals("42", beans.get(0).getExtra().get("orderId"));
        // The beans keep send order: the arrival has isClick false and the click has isClick true.
        assertEquals(false, beans.get(0).isClick());
        assertEquals(true, beans.get(1).isClick());
    }

    @Test
    public void platformChoiceByManufacturer() {
        // Some manufacturer strings share a platform, and an unlisted maker falls back to other.
        String[][] cases = {{"Xiaomi", "xiaomi"}, {"blackshark", "xiaomi"}, {"HUAWEI", "huawei"}, {"OnePlus", "oppo"},
                {"realme", "oppo"}, {"vivo", "vivo"}, {"meizu", "meizu"}, {"samsung", "other"}, {"HONOR", "honor"}};
        // deliver is not called, so only the choice made in init is checked, not registration.
        for (String[] c : cases) {
            JinPushManager manager = freshStart(c[0]);
            manager.init(app);
            assertEquals(c[0], c[1], manager.getPlatformPushName());
        }
        // Honor without the device's Honor push service: HMS on a MagicUI system, else still Honor.
        ShadowSystemProperties.override("ro.build.version.emui", "MagicUI_6.1.0");
        JinPushManager manager = freshStart("HONOR");
        manager.init(app);
        assertEquals("huawei", manager.getPlatformPushName());
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_10.0");
        manager = freshStart("HONOR");
        manager.init(app);
        assertEquals("honor", manager.getPlatformPushName());
        honorPushServiceOnDevice();
        ShadowSystemProperties.override("ro.build.version.emui", "MagicUI_6.1.0");
        manager = freshStart("HONOR");
        manager.init(app);
        assertEquals("honor", manager.getPlatformPushName());
    }

    @Test
    public void xiaomiRegIdIsReportedOncePerValue() throws Exception {
        freshStart("Xiaomi").init(app);
        deliver();
        String regId = JinPushManager.getInstance().getPushToken();
        // The first start registers and logs one success.
        assertEquals(1, logsOf("推送注册成功 - 平台"));
        // A later start: the SDK already holds the regId, and its register callback repeats it.
        freshStart("Xiaomi").init(app);
        deliver();
        assertEquals(1, logsOf("推送注册成功 - 平台"));
        // Each report differs from the one before it: another-reg-id differs from regId, and regId
        // from another-reg-id. Both are logged, bringing the count to 3, so only a repeat of the
        // last reported value is suppressed.
        XiaoMiPushMessageReceiver.reportRegistrationId(app, "another-reg-id");
        XiaoMiPushMessageReceiver.reportRegistrationId(app, regId);
        deliver();
        assertEquals(3, logsOf("推送注册成功 - 平台"));
        // The token ends as regId because regId was the last value reported.
        assertEquals(regId, JinPushManager.getInstance().getPushToken());
    }

    @Test
    public void eventBufferKeepsTheFirstTenUntilDartListens() {
        // Twelve events are sent before anyone listens; only the first ten, values 0 to 9, are
        // buffered.
        for (int i = 0; i < 12; i++) AppPushPlugin.sendPushRegistrationSuccessEvent(Collections.singletonMap("n", "" + i));
        AppPushPlugin plugin = new AppPushPlugin();
        // The first listen flushes the buffer; after cancel, the second listen prints nothing
        // more, so buffered events are delivered only once.
        List<String> out = dart(plugin, "app_push_events listen", "app_push_events cancel", "app_push_events listen");
        assertEquals("app_push_events listen -> ok", out.get(0));
        for (int i = 0; i < 10; i++) assertEquals("event app_push_events {\"n\":\"" + i + "\"}", out.get(1 + i));
        assertEquals("app_push_events cancel -> ok", out.get(11));
        assertEquals("app_push_events listen -> ok", out.get(12));
        // The count is one listen reply, ten events, the cancel reply and the second listen reply:
        // 1 + 10 + 1 + 1 = 13 lines.
        assertEquals(13, out.size());
    }

    @Test
    public void rsaGivesOne128ByteBlockPer117BytesOfInput() {
        // Each input block holds up to 117 bytes and encrypts to 128. Lengths 1 and 117 need one
        // block, 118 needs two, and 250 needs ceil(250 / 117) = 3, giving 128, 256 and 384 bytes.
        int[][] cases = {{1, 128}, {117, 128}, {118, 256}, {250, 384}};
        for (int[] c : cases) {
            String code = PushAESUtil.getEncryptedCode("x".repeat(c[0]));
            assertEquals(c[1], Base64.decode(code, Base64.NO_WRAP).length);
        }
        // Empty input gives an empty string, not one encrypted block.
        assertEquals("", PushAESUtil.getEncryptedCode(""));
    }
}
