/*
 * Bridges a Flutter app to an Android push SDK and the system notification APIs. Calls on the
 * "app_push" method channel are routed by onMethodCall to private handlers, and registration
 * events from the receiver reach Flutter through the "app_push_events" event channel. The event
 * sink and a capped queue of pending events are static so the receiver's static call can reach
 * them; events that arrive before Flutter listens are queued and flushed in onListen. SDK
 * initialisation is deferred: it runs on initPushService or once notification permission is
 * confirmed, guarded by isPushInitialized. The runtime permission flow needs an attached activity
 * and keeps the Flutter result open until the system answers.
 */
package com.meldatra.app_push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import androidx.core.content.ContextCompat;

/**
 * AppPushPlugin - 推送功能插件
 */
public class AppPushPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener {
    /**
     * Only checked or requested when SDK_INT is at least TIRAMISU; below that, the code treats
     * notification permission as granted.
     */
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * Tags the permission request so onRequestPermissionsResult answers only its own prompt and
     * returns false for other codes, leaving them to other listeners.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;
    // SharedPreferences 相关
    private static final String PREFS_NAME = "app_push_prefs";
    /**
     * The alias is stored only locally under this key in PREFS_NAME; setAlias and deleteAlias
     * never pass it to the push SDK.
     */
    private static final String KEY_ALIAS = "push_alias";
    
    // 通知渠道相关
    private static final String CHANNEL_ID = "app_push_channel";
    private static final String CHANNEL_NAME = "服务提醒";
    
    /**
     * Both channel fields are created in onAttachedToEngine, and onDetachedFromEngine dereferences
     * them, so engine attachment must come first.
     */
    private MethodChannel channel;
    private EventChannel eventChannel;
    /**
     * Set only while an activity is attached and null between a config-change detach and reattach;
     * during that gap, requestPushPermission on Android 13+ answers NO_ACTIVITY.
     */
    private Activity activity;
    /**
     * The application context comes from the engine binding and is cleared on engine detach; every
     * handler relies on it being set.
     */
    private Context context;
    private String registrationId;
    /**
     * Non-null means a permission prompt is pending. requestPushPermission uses this to refuse a
     * second concurrent request, and onRequestPermissionsResult answers the result and clears it.
     */
    private Result permissionResult; // 保存权限请求的结果回调
    /**
     * Only sendLocalNotification checks this flag.
     */
    private boolean isPushStopped = false; // 推送服务暂停状态
    /**
     * Becomes true only after the SDK init call returns without throwing, so a failed init can be
     * retried by a later initPushService or permission grant.
     */
    private boolean isPushInitialized = false; // 标记推送服务是否已初始化（延迟初始化方案）
    /**
     * Static so the receiver's static sendPushRegistrationSuccessEvent can reach it without a
     * plugin instance; it is null whenever Flutter is not listening.
     */
    private static EventChannel.EventSink pushEventSink;

    // 事件缓存队列，用于在Flutter UI未准备好时暂存数据
    private static final List<Map<String, String>> pendingEvents = new ArrayList<>();
    /**
     * With 10 events queued, an eleventh is dropped and logged; the earliest 10 are kept, not the
     * newest.
     */
    private static final int MAX_PENDING_EVENTS = 10; // 最多缓存10条

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the name the Dart side uses for its method calls.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "app_push");
        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.getApplicationContext();
        // 注册 EventChannel
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "app_push_events");
        // The stream handler swaps the static sink in and out as the Dart side subscribes and
        // cancels.
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                pushEventSink = events;
                Log.d("AppPushPlugin", "EventChannel监听已建立");

                // 发送缓存的事件
                synchronized (pendingEvents) {
                    if (!pendingEvents.isEmpty()) {
                        Log.d("AppPushPlugin", "发送 " + pendingEvents.size() + " 个缓存的推送事件");
                        // Queued events are delivered in arrival order, then the queue is emptied
                        // so a later listen does not resend them.
                        for (Map<String, String> event : pendingEvents) {
                            events.success(event);
                        }
                        pendingEvents.clear();
                    }
                }
            }
            @Override
            public void onCancel(Object arguments) {
                pushEventSink = null;
                Log.d("AppPushPlugin", "EventChannel监听已取消");
            }
        });
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Each case answers the result itself or passes it to a handler; unknown methods get
        // notImplemented, so the Dart call fails rather than waiting forever.
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;
            case "initPushService":
                initPushService(result);
                break;
            case "setAlias":
                // A missing or null argument is answered with INVALID_ARGUMENT before any handler
                // runs.
                String alias = call.argument("alias");
                if (alias != null) {
                    setAlias(alias, result);
                } else {
                    result.error("INVALID_ARGUMENT", "Alias is required", null);
                }
                break;
            case "getRegistrationId":
                getRegistrationId(result);
                break;
            case "deleteAlias":
                deleteAlias(result);
                break;
            case "sendLocalNotification":
                sendLocalNotification(call, result);
                break;
            case "cancelLocalNotification":
                // A null id is rejected here so that unboxing into cancelLocalNotification's int
                // parameter cannot fail.
                Integer notificationId = call.argument("id");
                if (notificationId != null) {
                    cancelLocalNotification(notificationId, result);
                } else {
                    result.error("INVALID_ARGUMENT", "Notification ID is required", null);
                }
                break;
            case "cancelAllLocalNotifications":
                cancelAllLocalNotifications(result);
                break;
            case "clearBadge":
                clearBadge(result);
                break;
            case "setBadgeNumber":
                Integer number = call.argument("number");
                // A missing number is treated as 0, the same value clearBadge stores.
                setBadgeNumber(number != null ? number : 0, result);
                break;
            case "encryptWithRSA":
                String data = call.argument("data");
                if (data != null) {
                    encryptWithRSA(data, result);
                } else {
                    result.error("INVALID_ARGUMENT", "Data is required", null);
                }
                break;
            case "stopPush":
                stopPush(result);
                break;
            case "resumePush":
                resumePush(result);
                break;
            case "requestPushPermission":
                requestPushPermission(result);
                break;
            case "isNotificationEnabled":
                isNotificationEnabled(result);
                break;
            case "openNotificationSettings":
                openNotificationSettings(result);
                break;
            case "checkPushPermissionStatus":
                checkPushPermissionStatus(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the static sink stops events from going to a detached engine; events that
        // arrive afterwards are queued for the next listener.
        channel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        pushEventSink = null;
        context = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The listener is registered on every attach so the permission prompt's answer reaches
        // onRequestPermissionsResult.
        activity = binding.getActivity();
        // 添加权限结果监听器
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Only the activity is dropped; a pending permissionResult is kept and is answered only if
        // the result callback still arrives.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // 重新添加权限结果监听器
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    // 事件回调静态方法，供 Receiver 调用
    public static void sendPushRegistrationSuccessEvent(Map<String, String> deviceResponse) {
        // Called from the receiver, possibly before Flutter subscribes. With a sink present, the
        // map goes straight out; otherwise it is queued for onListen.
        if (pushEventSink != null) {
            pushEventSink.success(deviceResponse);
            Log.d("AppPushPlugin", "推送注册成功事件已发送到Flutter层: " + deviceResponse);
        } else {
            // EventSink为空时，缓存事件
            synchronized (pendingEvents) {
                if (pendingEvents.size() < MAX_PENDING_EVENTS) {
                    pendingEvents.add(deviceResponse);
                    Log.w("AppPushPlugin", "EventSink为空，事件已缓存 (缓存数量: " + pendingEvents.size() + ")");
                } else {
                    Log.e("AppPushPlugin", "缓存队列已满，丢弃事件");
                }
            }
        }
    }

    private void initPushService(Result result) {
        // Repeat calls after a success answer true without touching the SDK or recreating the
        // channel.
        if (isPushInitialized) {
            // 如果已经初始化过，直接返回成功
            result.success(true);
            return;
        }
        
        try {
            // 初始化推送SDK
            com.nordevan.lgd.JinPushManager.getInstance().init(context);
            // The flag is set only after init returns, so channel creation below runs only once
            // init has succeeded.
            isPushInitialized = true;

            // 初始化通知渠道
            createNotificationChannel();

            result.success(true);
        } catch (Throwable e) {
            // 记录详细的错误信息以便排查
            Log.e("AppPushPlugin", "Failed to initialize JinPushManager", e);
            // Catching Throwable also covers Errors, such as a missing SDK class at runtime, which
            // are answered as INIT_ERROR with the message as details instead of ending the app.
            Log.e("AppPushPlugin", "Exception class: " + e.getClass().getName());
            Log.e("AppPushPlugin", "Exception message: " + e.getMessage());
            if (e.getCause() != null) {
                Log.e("AppPushPlugin", "Cause: " + e.getCause().getMessage());
            }
            // Resetting the flag keeps a later call free to retry the SDK init.
            isPushInitialized = false;
            result.error("INIT_ERROR", "Failed to initialize push service", e.getMessage());
        }
    }
    
    /**
     * 在用户授权后初始化推送服务（延迟初始化）
     */
    private void initPushServiceIfNeeded() {
        // Same init as initPushService, but with no result to answer. A failure is only logged, so
        // callers still report permission success even when init failed.
        if (!isPushInitialized) {
            try {
                com.nordevan.lgd.JinPushManager.getInstance().init(context);
                isPushInitialized = true;
                Log.i("AppPushPlugin", "Push service initialized after user authorization");
                createNotificationChannel();
            } catch (Throwable e) {
                Log.e("AppPushPlugin", "Failed to initialize push service", e);
            }
        }
    }

    /**
     * 创建通知渠道（Android O及以上）
     */
    private void createNotificationChannel() {
        // Notification channels exist only from Android O; on older versions the builder's channel
        // id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("服务提醒");
            channel.enableLights(true);
            channel.enableVibration(true);
            
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Creating a channel with an existing id does not reset settings the user has
                // changed, which is why sendLocalNotification can call this before every send.
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    
    /**
     * 获取小图标资源ID
     */
    private int getSmallIcon() {
        // 尝试获取应用的启动图标
        int iconResId = context.getApplicationInfo().icon;
        // A zero resource id means the manifest declares no application icon.
        if (iconResId != 0) {
            return iconResId;
        }

        // 如果应用未设置图标，使用系统默认图标
        return android.R.drawable.ic_dialog_info;
    }

    private void setAlias(String alias, Result result) {
        try {
            // 保存别名到 SharedPreferences
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // apply() writes asynchronously, so success is reported before the value reaches disk.
            prefs.edit().putString(KEY_ALIAS, alias).apply();
            
            result.success(true);
        } catch (Exception e) {
            result.error("ALIAS_ERROR", "Failed to set alias", e.getMessage());
        }
    }

    private void getRegistrationId(Result result) {
        try {
            // 从推送SDK获取token和platform
            String token = com.nordevan.lgd.JinPushManager.getInstance().getPushToken();
            String platform = com.nordevan.lgd.JinPushManager.getInstance().getPushPlatform();
            
            
            // 构造返回数据，包含token和platform
            Map<String, String> tokenData = new HashMap<>();
            tokenData.put("token", token != null ? token : "");
            tokenData.put("platform", platform != null ? platform : "");
            
            result.success(tokenData);
        } catch (Exception e) {
            result.error("GET_TOKEN_ERROR", "Failed to get push token", e.getMessage());
        }
    }

    private void deleteAlias(Result result) {
        try {
            // 清除 SharedPreferences 中的别名
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().remove(KEY_ALIAS).apply();
            
            result.success(true);
        } catch (Exception e) {
            // Unlike the other handlers, a failure here answers success(false) rather than an
            // error.
            result.success(false);
        }
    }

    private void sendLocalNotification(MethodCall call, Result result) {
        // While stopped, every call answers PUSH_STOPPED before any argument is read; cancel calls
        // are not affected by the flag.
        if (isPushStopped) {
            result.error("PUSH_STOPPED", "Push service is stopped", null);
            return;
        }

        try {
            Integer id = call.argument("id");
            String title = call.argument("title");
            String body = call.argument("body");
            Integer badge = call.argument("badge");

            // Arguments are checked in the order id, title, body, and the first missing one is
            // named in the error; badge is optional.
            if (id == null) {
                result.error("INVALID_ARGUMENT", "id is required", null);
                return;
            }
            if (title == null) {
                result.error("INVALID_ARGUMENT", "title is required", null);
                return;
            }
            if (body == null) {
                result.error("INVALID_ARGUMENT", "body is required", null);
                return;
            }

            // The channel may not exist yet when push init has not run or has failed.
            createNotificationChannel();
            // 创建通知
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(getSmallIcon())
                    .setContentTitle(title)
                    .setContentText(body)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL);

            // 设置角标（Android 使用数字徽章）
            if (badge != null && badge > 0) {
                // A zero, negative or missing badge leaves the notification without a number.
                builder.setNumber(badge);
            }

            Notification notification = builder.build();

            // 发送通知
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Posting with an id already in use replaces that notification instead of adding a
            // second one.
            notificationManager.notify(id, notification);

            result.success(null);
        } catch (Exception e) {
            result.error("NOTIFICATION_ERROR", "Failed to send notification", e.getMessage());
        }
    }

    private void cancelLocalNotification(int id, Result result) {
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Cancelling an id that is not showing does nothing and still reports success.
            notificationManager.cancel(id);
            
            result.success(null);
        } catch (Exception e) {
            result.error("CANCEL_ERROR", "Failed to cancel notification", e.getMessage());
        }
    }

    private void cancelAllLocalNotifications(Result result) {
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancelAll();
            
            result.success(null);
        } catch (Exception e) {
            result.error("CANCEL_ERROR", "Failed to cancel all notifications", e.getMessage());
        }
    }

    private void encryptWithRSA(String data, Result result) {
        try {
            // 调用SDK进行RSA加密
            String encryptedData = com.nordevan.lgd.PushAESUtil.getEncryptedCode(data);
            
            // Returns whatever string the SDK utility produces; any exception becomes
            // ENCRYPT_ERROR with its message.
            result.success(encryptedData);
        } catch (Exception e) {
            result.error("ENCRYPT_ERROR", "Failed to encrypt with RSA", e.getMessage());
        }
    }

    private void setBadgeNumber(int badge, Result result) {
        try {
            // 存储当前角标数
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Only the stored count changes; nothing here updates posted notifications.
            prefs.edit().putInt("badge_number", badge).apply();
            
            result.success(null);
        } catch (Exception e) {
            result.error("BADGE_ERROR", "Failed to set badge number", e.getMessage());
        }
    }

    private void clearBadge(Result result) {
        // Delegating keeps clearing and setting on one storage key and one error code.
        setBadgeNumber(0, result);
    }

    /**
     * 停止推送服务
     */
    private void stopPush(Result result) {
        // Only the flag checked by sendLocalNotification changes; no SDK call is made.
        isPushStopped = true;
        result.success(null);
    }

    /**
     * 恢复推送服务
     */
    private void resumePush(Result result) {
        // Resuming when not stopped is harmless, since the flag simply stays false.
        isPushStopped = false;
        result.success(null);
    }

    /**
     * 请求推送权限
     */
    private void requestPushPermission(Result result) {
        // Below Android 13, posting needs no runtime grant, so init runs straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 需要请求通知权限
            if (activity != null) {
                // 检查权限状态
                boolean hasPermission = ContextCompat.checkSelfPermission(context, POST_NOTIFICATIONS) 
                    == PackageManager.PERMISSION_GRANTED;
                
                // When permission is already granted, init also happens here, so requesting
                // permission doubles as the deferred init trigger.
                if (hasPermission) {
                    // 权限已授予，在用户授权后初始化推送服务
                    initPushServiceIfNeeded();
                    result.success(true);
                } else if (permissionResult != null) {
                    // A prompt is already pending; Android answers a second request at once as
                    // cancelled, which counts as denied, and the pending call keeps its answer.
                    result.success(false);
                } else {
                    // 权限未授予，请求权限
                    permissionResult = result;
                    // The result is stored before the request so onRequestPermissionsResult has a
                    // call to complete; this method returns without answering.
                    ActivityCompat.requestPermissions(activity, 
                        new String[]{POST_NOTIFICATIONS}, 
                        PERMISSION_REQUEST_CODE);
                }
            } else {
                result.error("NO_ACTIVITY", "Activity is not available", null);
            }
        } else {
            // Android 13 以下权限默认已授予，直接初始化推送服务
            initPushServiceIfNeeded();
            result.success(true);
        }
    }
    
    /**
     * 权限结果回调
     */
    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this plugin's request code is handled; returning false lets other listeners see
        // other codes.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty grantResults array, which the platform delivers when the prompt is
            // interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Without a pending result, nothing is answered, but the request code is still
            // consumed.
            if (permissionResult != null) {
                // 权限授予后初始化推送服务
                if (granted) {
                    initPushServiceIfNeeded();
                }
                permissionResult.success(granted);
                // Clearing the field lets the next requestPushPermission prompt again.
                permissionResult = null;
            }
            return true;
        }
        return false;
    }

    /**
     * 检查通知权限是否开启
     */
    private void isNotificationEnabled(Result result) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Unlike requestPushPermission, this needs no activity and has no version branch.
        boolean enabled = notificationManager.areNotificationsEnabled();
        result.success(enabled);
    }

    /**
     * 打开系统设置的通知权限页面
     */
    private void openNotificationSettings(Result result) {
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0+ 跳转到通知设置页面
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // The package extra selects this app's page within the notification settings
                // screen.
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else {
                // Android 8.0 以下跳转到应用详情页
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
            }
            // NEW_TASK is required because the application context, not an activity, starts the
            // screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            result.success(null);
        } catch (Exception e) {
            result.error("UNAVAILABLE", "Cannot open notification settings", e.getMessage());
        }
    }
    
    /**
     * 检查推送权限状态
     */
    private void checkPushPermissionStatus(Result result) {
        String status;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 通过运行时权限检查
            boolean hasPermission = ContextCompat.checkSelfPermission(context, POST_NOTIFICATIONS) 
                == PackageManager.PERMISSION_GRANTED;
            // Only "granted" or "denied" is returned, so a permission never asked for also reports
            // "denied".
            status = hasPermission ? "granted" : "denied";
        } else {
            // Android 13 以下无需运行时权限，视为已授予
            status = "granted";
        }
        
        result.success(status);
    }
}
