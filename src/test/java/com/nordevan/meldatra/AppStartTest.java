/*
 * Exercises the app's start-up and its guard checks under Robolectric. Launching MainActivity must
 * show the signature tips dialog, register the activity with Sdk and let the engine's messenger
 * answer a replayed script. The float-control service must go foreground on a silent channel.
 * SignCheck must accept the SHA-1 fingerprint of the installed certificate and reject another
 * fingerprint or a missing signature, and the debuggable check must follow the FLAG_DEBUGGABLE
 * bit. Each test builds its own component, so the only state the tests share is the Robolectric
 * application.
 */
package com.nordevan.meldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.nordevan.meldatra.debugger.DebuggerUtils;
import com.nordevan.meldatra.sign.SignCheck;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsSignTipsAndAnswersOnEveryChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(tips);
        assertTrue(tips.isShowing());
        assertEquals(activity.getString(R.string.sign_check_message), shadowOf(tips).getMessage().toString());
        assertSame(activity, Sdk.getContext());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryMessenger messenger = activity.getFlutterEngine().getBinaryMessenger();
        // Each script line is "channel method" with optional JSON arguments. Results go to the
        // PrintStream as "channel method -> outcome"; autoflush is on, so out holds every line
        // without closing the stream.
        messenger.replay(Arrays.asList("rithmic getPlatformVersion", "monaco_editor getPlatformVersion",
                "rithmic nothing {\"a\": 1}"), new PrintStream(out, true));
        // Idling the main looper runs any queued work, so the replay can finish before isFinished
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(messenger.isFinished());
        // The expected text is built from Build.VERSION.RELEASE so it matches whatever SDK
        // Robolectric runs. The unknown method "nothing" gives "not implemented", and its
        // arguments are not echoed.
        String release = android.os.Build.VERSION.RELEASE;
        assertEquals("rithmic getPlatformVersion -> success \"Android " + release + "\"\n"
                + "monaco_editor getPlatformVersion -> success \"Android " + release + "\"\n"
                + "rithmic nothing -> not implemented\n", out.toString());
    }

    @Test
    public void floatControlServiceGoesForeground() {
        FloatControlService service = Robolectric.buildService(FloatControlService.class).create().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("channel", notification.getChannelId());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel at IMPORTANCE_NONE lets the service hold a foreground notification that does
        // not show to the user.
        assertEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel("channel").getImportance());
    }

    @Test
    public void signCheckMatchesOnlyTheReleaseFingerprint() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] cert = {1, 2, 3, 4};
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // Replacing the signatures on Robolectric's mutable package info makes the package manager
        // report this four-byte certificate.
        info.signatures = new Signature[]{new Signature(cert)};
        StringBuilder expected = new StringBuilder();
        // Builds the lowercase, colon-separated hex of the certificate's SHA-1 digest; for
        // example, bytes 0x0a and 0xff give "0a:ff". The check passes against this lowercase form.
        for (byte b : java.security.MessageDigest.getInstance("SHA1").digest(cert)) {
            expected.append(expected.length() > 0 ? ":" : "").append(String.format("%02x", b));
        }

        assertTrue(new SignCheck(context, expected.toString()).check());
        assertFalse(new SignCheck(context, "E3:C4:04:83:F6:19:8F:3F:85:2F:97:0E:0C:6C:48:58:0B:63:4A:A3").check());
        // With no signatures at all, check() fails rather than matching.
        info.signatures = null;
        assertFalse(new SignCheck(context, expected.toString()).check());
    }

    @Test
    public void debuggableReleaseIsCaught() {
        Context context = RuntimeEnvironment.getApplication();
        // The default ApplicationInfo lacks FLAG_DEBUGGABLE. Setting the bit on the same shared
        // object that the check reads turns the result to true.
        assertFalse(DebuggerUtils.checkDebuggableInNotDebugModel(context));
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(DebuggerUtils.checkDebuggableInNotDebugModel(context));
    }
}
