/*
 * A service that puts itself in the foreground under SERVICE_ID as soon as it is created, with a
 * notification chosen by API level. Below API 18 it uses an empty Notification. From 18 up to 25
 * it does the same and also starts InnerService. From 26 it first creates the channel "channel"
 * with IMPORTANCE_NONE and builds the notification on it. onBind returns null, so the service can
 * only be started, not bound.
 */
package com.nordevan.meldatra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class FloatControlService extends Service {
    private static final int SERVICE_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();

        int sdkCode = Build.VERSION.SDK_INT;

        if (sdkCode < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(SERVICE_ID, new Notification());
        } else if (sdkCode < Build.VERSION_CODES.O) {
            startForeground(SERVICE_ID, new Notification());
            startService(new Intent(this, InnerService.class));
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("channel", "keep", NotificationManager.IMPORTANCE_NONE);
            // With no NotificationManager on API 26 and above, the service never calls
            // startForeground.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                Notification notification = new Notification.Builder(this, "channel").build();
                startForeground(SERVICE_ID, notification);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class InnerService extends Service {

        @Override
        public void onCreate() {
            super.onCreate();
            // Uses the outer SERVICE_ID, enters the foreground and then stops itself within the
            // same onCreate.
            startForeground(SERVICE_ID, new Notification());
            stopSelf();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
