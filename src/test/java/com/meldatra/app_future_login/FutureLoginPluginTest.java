/*
 * Exercises the plugin's method channel by attaching it to a test BinaryMessenger and calling
 * onMethodCall directly. Answer records whichever of success, error or notImplemented the plugin
 * invokes. setUp builds a fresh plugin for every test, and call wraps a method name and argument
 * map into a MethodCall. The broker lookup behind openFuture completes after the call has
 * returned. The openFuture tests therefore poll the shadow application for a started activity or
 * the latest toast, up to a ten-second deadline.
 */
package com.meldatra.app_future_login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.cfmmc.app.cfmmckh.activity.CfmmcMainActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FutureLoginPluginTest {
    private Application app;
    private FutureLoginPlugin plugin;

    /** Collects the one answer of a call. */
    static class Answer implements MethodChannel.Result {
        Object value;
        /**
         * Only the error code is kept; message and details are dropped, so tests can assert on the
         * code alone.
         */
        String error;
        boolean notImplemented;

        public void success(Object result) { value = result; }

        public void error(String code, String message, Object details) { error = code; }

        public void notImplemented() { notImplemented = true; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        plugin = new FutureLoginPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, new BinaryMessenger()));
    }

    private Answer call(String method, Map<String, Object> args) {
        Answer answer = new Answer();
        plugin.onMethodCall(new MethodCall(method, args), answer);
        return answer;
    }

    @Test
    public void channelMethodsAnswer() throws Exception {
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, call("getPlatformVersion", null).value);
        // The value depends on the machine running the test, so only its type is checked.
        assertEquals(Boolean.class, call("isArm64", null).value.getClass());
        Answer reset = call("resetCollectInfo", null);
        assertNull(reset.value);
        assertNull(reset.error);
        byte[] info = (byte[]) call("getCollectInfo", null).value;
        // The collected info is 265 bytes. Read byte for byte as ISO-8859-1, it must not contain
        // the plain field text, which shows it is returned encoded.
        assertEquals(265, info.length);
        assertTrue("encoded, no plain field string", !new String(info, "ISO-8859-1").contains("5@"));
        JSONObject hs = new JSONObject((String) call("getHsCollectInfo", null).value);
        assertTrue(hs.getString("info").startsWith("OS=Android;OSV="));
        // infoT must be exactly eight characters, each 0 or 1; ret must be a single 0 or 1.
        assertTrue(hs.getString("infoT").matches("[01]{8}"));
        assertTrue(hs.getString("ret").matches("[01]"));
        assertTrue(call("unknown", null).notImplemented);
        // A null method name is answered like an unknown one, with notImplemented.
        assertTrue(call(null, null).notImplemented);
    }

    private Answer openFuture(String broker) {
        Map<String, Object> args = new HashMap<>();
        args.put("brokerid", broker);
        args.put("channel", "app");
        return call("openFuture", args);
    }

    /**
     * Calls what every 20 ms until it returns non-null or ten seconds have passed since entry. It
     * returns the last value, which is null on timeout, so callers assert afterwards. For example,
     * a toast that appears after 130 ms is seen on about the seventh poll.
     */
    private static Object await(java.util.concurrent.Callable<Object> what) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        Object v;
        while ((v = what.call()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return v;
    }

    @Test
    public void openFutureStartsThePageForABroker() throws Exception {
        // openFuture answers without error before the page opens; the start itself is checked by
        // polling.
        assertNull(openFuture("0001").error);
        Intent intent = (Intent) await(() -> shadowOf(app).getNextStartedActivity());
        assertNotNull(intent);
        assertEquals(CfmmcMainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("0001", intent.getStringExtra("brokerId"));
        // cfmmcUrl is the broker page address with the broker id appended as the brokerId query
        // parameter.
        assertEquals("https://app5bus.cfmmc.com/khapp/index.html?brokerId=0001", intent.getStringExtra("cfmmcUrl"));
        assertEquals("app", intent.getStringExtra("channel"));
        // The isIPV6 extra is a string that differs per broker: 0001 gets "false" here and 0002
        // gets "true" in the next test.
        assertEquals("false", intent.getStringExtra("isIPV6"));
        // The page is started from the application context rather than an activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openFutureFlagRulesAndUnknownBroker() throws Exception {
        // Flag "4" goes on like "5".
        openFuture("0002");
        Intent intent = (Intent) await(() -> shadowOf(app).getNextStartedActivity());
        assertNotNull(intent);
        assertEquals("true", intent.getStringExtra("isIPV6"));
        // Any other flag is answered with a toast and no page.
        openFuture("0099");
        assertEquals("响应值无效", await(ShadowToast::getTextOfLatestToast));
        // getNextStartedActivity removes what it returns, so null here means no page was started
        // after the one taken above.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Clearing the toast record stops the next await from returning the previous toast at
        // once.
        ShadowToast.reset();
        // An unknown broker: the server's sysInfo as a toast.
        openFuture("7777");
        assertEquals("未找到期货公司：7777", await(ShadowToast::getTextOfLatestToast));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
