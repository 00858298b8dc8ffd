/*
 * Runs the app_push method channel end to end through the Flutter engine that MainActivity starts.
 * dart feeds scripted call lines to the engine's BinaryMessenger, idles the main looper until the
 * script has finished and returns the printed replies, one per line. While idling it also answers
 * each system permission prompt from the answers queue, granting or denying the named permissions
 * and delivering the result to the activity. Tests check the replies by position and the effects
 * left in shared preferences, the NotificationManager and started intents.
 */
package com.meldatra.app_push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.nordevan.meldatra.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/** Channel app_push, called by Dart's lines through the engine that MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class AppPushChannelTest {
    private MainActivity activity;
    /** How the user answers the next permission prompts. */
    private final Deque<Integer> answers = new ArrayDeque<>();

    /**
     * Replies are printed in call order, which is what lets expect index them. A prompt is only
     * looked for while answers remain, so tests without queued answers never take from the
     * activity's started-for-result queue.
     */
    private List<String> dart(String... lines) {
        BinaryMessenger messenger = activity.getFlutterEngine().getBinaryMessenger();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        messenger.replay(Arrays.asList(lines), new PrintStream(bytes, true));
        while (!messenger.isFinished()) {
            shadowOf(Looper.getMainLooper()).idle();
            // The system's permission prompt, answered as the user taps.
            ShadowActivity.IntentForResult prompt = answers.isEmpty() ? null : shadowOf(activity).getNextStartedActivityForResult();
            if (prompt != null) {
                String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                // add appends at the tail and pop takes from the head, so prompts consume answers
                // in the order the test queued them.
                int answer = answers.pop();
                // The permission is granted in the shadow before the result is delivered, so a
                // later status check sees it; a denial leaves the permission ungranted.
                if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(names);
                // The result carries a one-element result array, so one queued answer covers one
                // prompt for a single permission.
                shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer}));
            }
        }
        return Arrays.asList(bytes.toString().split("\n"));
    }

    /** Each expected reply, without the channel name; null skips a line. */
    private static void expect(List<String> out, String... replies) {
        // Position i in replies is compared with the i-th printed line, so replies must be listed
        // in call order.
        for (int i = 0; i < replies.length; i++) if (replies[i] != null) assertEquals("app_push " + replies[i], out.get(i));
    }

    @Test
    public void everyMethodOfAppPush() {
        // Clearing the static pushEventSink starts this run with no event listener attached.
        ReflectionHelpers.setStaticField(AppPushPlugin.class, "pushEventSink", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> out = dart(
                "app_push getPlatformVersion",
                "app_push initPushService",
                "app_push setAlias {\"alias\":\"trader01\"}",
                "app_push setAlias {}",
                "app_push getRegistrationId",
                "app_push sendLocalNotification {\"id\":7,\"title\":\"Margin call\",\"body\":\"Below maintenance\",\"badge\":3}",
                "app_push sendLocalNotification {\"id\":8,\"body\":\"no title\"}",
                "app_push setBadgeNumber {\"number\":5}",
                "app_push encryptWithRSA {\"data\":\"device-token-123\"}",
                "app_push isNotificationEnabled",
                "app_push checkPushPermissionStatus",
                "app_push openNotificationSettings",
                "app_push noSuchMethod");
        // The trailing null in each error line is the error details. The encryptWithRSA reply is
        // skipped here and checked separately below.
        expect(out, "getPlatformVersion -> success \"Android 15\"", "initPushService -> success true",
                "setAlias -> success true", "setAlias -> error INVALID_ARGUMENT: Alias is required null",
                "getRegistrationId -> success {\"platform\":\"robolectric\",\"token\":\"\"}",
                "sendLocalNotification -> success null",
                "sendLocalNotification -> error INVALID_ARGUMENT: title is required null",
                "setBadgeNumber -> success null", null, "isNotificationEnabled -> success true",
                "checkPushPermissionStatus -> success \"denied\"", "openNotificationSettings -> success null",
                "noSuchMethod -> not implemented");
        // encryptWithRSA: Base64 of one 128-byte block.
        String cipher = out.get(8).replaceAll(".*success \"(.*)\"", "$1").replace("\\/", "/");
        // The 16-byte token fits in one 117-byte input block, which encrypts to a single 128-byte
        // block.
        assertEquals(128, Base64.decode(cipher, Base64.NO_WRAP).length);
        assertEquals("trader01", activity.getSharedPreferences("app_push_prefs", 0).getString("push_alias", null));
        assertEquals(5, activity.getSharedPreferences("app_push_prefs", 0).getInt("badge_number", -1));
        // Id 7 is the only active notification because the call for id 8 failed; its title is
        // stored in the android.title extra.
        assertEquals("Margin call", notifications.getActiveNotifications()[0].getNotification().extras.getString("android.title"));
        assertEquals(7, notifications.getActiveNotifications()[0].getId());
        assertNotNull(notifications.getNotificationChannel("app_push_channel"));
        // openNotificationSettings starts the app notification settings page for this package
        // through the application context.
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // After stopPush, sendLocalNotification fails with PUSH_STOPPED; after resumePush the same
        // id 9 succeeds.
        out = dart("app_push deleteAlias", "app_push clearBadge", "app_push stopPush",
                "app_push sendLocalNotification {\"id\":9,\"title\":\"t\",\"body\":\"b\"}", "app_push resumePush",
                "app_push sendLocalNotification {\"id\":9,\"title\":\"t\",\"body\":\"b\"}", "app_push cancelLocalNotification {\"id\":7}");
        expect(out, "deleteAlias -> success true", "clearBadge -> success null", null,
                "sendLocalNotification -> error PUSH_STOPPED: Push service is stopped null", null,
                "sendLocalNotification -> success null", "cancelLocalNotification -> success null");
        assertNull(activity.getSharedPreferences("app_push_prefs", 0).getString("push_alias", null));
        // clearBadge writes 0 rather than removing the key: a removed key would return the default
        // -1.
        assertEquals(0, activity.getSharedPreferences("app_push_prefs", 0).getInt("badge_number", -1));
        // Cancelling id 7 leaves only id 9.
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals(9, notifications.getActiveNotifications()[0].getId());
        assertEquals("app_push cancelAllLocalNotifications -> success null", dart("app_push cancelAllLocalNotifications").get(0));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void sendLocalNotificationBeforeInitCreatesItsChannel() {
        // initPushService is not called here, so sending a notification must create
        // app_push_channel by itself.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        expect(dart("app_push sendLocalNotification {\"id\":3,\"title\":\"t\",\"body\":\"b\"}"),
                "sendLocalNotification -> success null");
        assertNotNull(notifications.getNotificationChannel("app_push_channel"));
    }

    @Test
    public void requestPushPermissionDeniedThenGranted() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first prompt is denied and the second granted.
        answers.add(PackageManager.PERMISSION_DENIED);
        answers.add(PackageManager.PERMISSION_GRANTED);
        // A denied request can prompt again: the second request shows a new prompt and gets true.
        List<String> out = dart("app_push requestPushPermission", "app_push checkPushPermissionStatus",
                "app_push requestPushPermission", "app_push checkPushPermissionStatus", "app_push requestPushPermission");
        // The last request, granted already, is answered at once with no third prompt.
        expect(out, "requestPushPermission -> success false", "checkPushPermissionStatus -> success \"denied\"",
                "requestPushPermission -> success true", "checkPushPermissionStatus -> success \"granted\"",
                "requestPushPermission -> success true");
        // Each prompt asked for POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
