/*
 * Bridges a Flutter method channel to native account-opening and device-information calls.
 * onAttachedToEngine stores the application context, starts activity lifecycle tracking when that
 * context is the Application, and installs this object as the channel handler;
 * onDetachedFromEngine undoes both. onMethodCall dispatches on the method name. openFuture asks
 * ManagerUtil for an entry URL and, on a valid reply, starts CfmmcMainActivity, while the collect
 * methods return raw or JSON-packed device data. The lifecycle callbacks count started activities
 * so that ManagerUtil.reloadPage runs when the count rises from 0 to 1, and they mark
 * CfmmcMainActivity's window secure.
 */
package com.meldatra.app_future_login;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.cfmmc.app.cfmmckh.activity.CfmmcMainActivity;
import com.cfmmc.app.cfmmckh.common.HttpCallback;
import com.cfmmc.app.cfmmckh.common.ManagerUtil;
import com.wellebex.base.HsSysInfoUtils;
import com.alvoto.ctp.info.DeviceInfoManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import org.json.JSONObject;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FutureLoginPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /// ---------------------------------------------------------------
    // fields
    private Context applicationContext;
    private Application application;
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    /**
     * Number of activities between onActivityStarted and onActivityStopped. Only the lifecycle
     * callbacks change it, and unregistering resets it to 0.
     */
    private int startedActivityCount = 0;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * Requests the entry URL for brokerId together with the device IP and reacts inside the
     * HttpCallback. Nothing is returned to the caller, so every outcome shows up as a toast or a
     * started activity.
     */
    private void openAccount(String brokerId, String channel) {
        ManagerUtil.getCfmmcUrl("https://app5bus.cfmmc.com", brokerId,
                Utils.getIPAddress(applicationContext.getApplicationContext()), new HttpCallback() {
                    @Override
                    public void success(Map<String, Object> info) {
                        if (info == null) {
                            // Looper.prepare gives the callback's thread a message queue so a
                            // Toast can be made there, and Looper.loop runs that queue. This
                            // presumes a thread with no Looper yet, and loop does not return until
                            // the looper quits.
                            Looper.prepare();
                            Toast.makeText(applicationContext, "获取访问地址为空", Toast.LENGTH_LONG).show();
                            Looper.loop();
                        } else {
                            Log.d("tag", "info=" + info.toString());
                            String flag = (String) info.get("flag");
                            String cfmmcUrl = (String) info.get("url");
                            String isIPV6 = info.get("isIPV6") == null ? "false" : info.get("isIPV6").toString();
                            // A missing sysStatus defaults to -1, so only an explicit 0 reaches
                            // the flag check. Any other value shows sysInfo, or a generic error
                            // text when sysInfo is missing.
                            String sysCode = info.get("sysStatus") == null ? "-1" : info.get("sysStatus").toString();
                            String sysInfo = info.get("sysInfo") == null ? "系统服务异常" : info.get("sysInfo").toString();
                            if (!"0".equals(sysCode)) {
                                Looper.prepare();
                                Toast.makeText(applicationContext, sysInfo, Toast.LENGTH_LONG).show();
                                Looper.loop();
                            } else {
                                Intent intent = null;
                                // Only flag values 4 and 5 fall through both tests to open the
                                // activity. For example, flag 3 or a missing flag shows an
                                // invalid-response toast and returns.
                                if (!"4".equals(flag)) {
                                    if (!"5".equals(flag)) {
                                        Looper.prepare();
                                        Toast.makeText(applicationContext, "响应值无效", Toast.LENGTH_LONG).show();
                                        Looper.loop();
                                        return;
                                    }
                                }
                                intent = new Intent(applicationContext, CfmmcMainActivity.class);

                                intent.putExtra("brokerId", brokerId);
                                intent.putExtra("cfmmcUrl", cfmmcUrl);
                                intent.putExtra("channel", channel );
                                intent.putExtra("isIPV6", isIPV6);
                                // The start comes from the application context rather than an
                                // activity, which Android only allows with FLAG_ACTIVITY_NEW_TASK.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                applicationContext.startActivity(intent);
                            }
                        }
                    }

                    @Override
                    public void fail(String s) {
                        Looper.prepare();
                        Toast.makeText(applicationContext, "获取访问地址失败", Toast.LENGTH_LONG).show();
                        Looper.loop();
                    }
                });
    }
    /// ---------------------------------------------------------------
    // private methods

    private void registerActivityLifecycle() {
        // The null check on lifecycleCallbacks stops a repeated call from registering a second set
        // of callbacks.
        if (application != null && lifecycleCallbacks == null) {
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                    // getLocalClassName strips the app package only from classes under it, so this
                    // class from another package is compared by its full name. FLAG_SECURE keeps
                    // that window out of screenshots and screen recordings.
                    if (activity.getLocalClassName().equals("com.cfmmc.app.cfmmckh.activity.CfmmcMainActivity")){
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    startedActivityCount++;
                    // A count of 1 right after incrementing means no other activity is started,
                    // for example when the app returns from the background. reloadPage failures
                    // are swallowed so an activity start never fails here.
                    if (startedActivityCount == 1) {
                        try {
                            ManagerUtil.reloadPage();
                        } catch (Throwable ignore) {

                        }
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // Clamped at 0 because callbacks registered while an activity was already
                    // started see its stop without its start. The count then stays 0 instead of
                    // -1, and the next start reaches 1 and reloads.
                    startedActivityCount = Math.max(0, startedActivityCount -1);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            };
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    private void unregisterActivityLifecycle() {
        if (application != null && lifecycleCallbacks != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
        // Reset even when nothing was registered, so a later attach counts from zero.
        startedActivityCount = 0;
    }

    /// ---------------------------------------------------------------
    // plugin interface

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        /// when the Flutter Engine is attached, create this plugin's MethodChannel and assign
        /// this plugin object to handle method calls
        applicationContext = binding.getApplicationContext();
        // Lifecycle tracking happens only when the context is the Application itself. Otherwise
        // startedActivityCount stays 0.
        if (applicationContext instanceof Application) {
            application = (Application) applicationContext;
            registerActivityLifecycle();
        }
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.nordevan.meldatra/app_future_login");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
        unregisterActivityLifecycle();
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        // Checked first because switching on a null String throws NullPointerException.
        if (call.method == null) {
            result.notImplemented();
            return;
        }

        /// add a case line for each defined method in the interface
        /// handle each method according to its string indentifier

        try {
            switch (call.method) {
                case "getPlatformVersion":
                    // For example, a device running Android 14 answers "Android 14".
                    result.success("Android " + android.os.Build.VERSION.RELEASE);
                    break;
                case "openFuture":
                    String brokerid = call.argument("brokerid");
                    // This local holds the Dart-side channel argument and hides the MethodChannel
                    // field inside the switch.
                    String channel = call.argument("channel");
                    try {
                        openAccount(brokerid, channel);
                        // Success is sent as soon as openAccount returns. Only an exception thrown
                        // while starting the request becomes OPEN_FUTURE_ERROR.
                        result.success(null);
                    } catch (Throwable ex) {
                        result.error("OPEN_FUTURE_ERROR", ex.getMessage(), null);
                    }
                    break;
                case "isArm64":
                    try {
                        result.success(Utils.is64BitImpl());
                    } catch (Throwable ignore) {
                        // Any failure of the check is reported as false, not as an error.
                        result.success(false);
                    }

                    break;
                case "getCollectInfo":
                    try {
                        // The native call fills this fixed 265-byte buffer, which is sent back
                        // unchanged. Flutter's standard codec delivers a byte array to Dart as a
                        // Uint8List.
                        byte[] buffer = new byte[265];
                        DeviceInfoManager.CTP_GetSystemInfo(applicationContext, buffer);
                        result.success(buffer);
                    } catch (Throwable ex) {
                        result.error("COLLECT_ERROR", ex.getMessage(), null);
                    }
                    break;
                case "resetCollectInfo":
                    // Does no native work; it only completes the call so the Dart side gets a
                    // reply.
                    result.success(null);
                    break;
                case "getHsCollectInfo":
                    try {
                        HsSysInfoUtils.getInstance().init(applicationContext); //初始化方法，在调用其他方法之前需要调用该初始化方法
                        String info = HsSysInfoUtils.getInstance().getSysInfo();
                        String infot = HsSysInfoUtils.getInstance().getSysInfoCompletion();
                        String ret = HsSysInfoUtils.getInstance().getAbnormalType();
                        JSONObject obj = new JSONObject();
                        // String.valueOf turns a null result into the text "null", so all three
                        // keys always appear in the JSON.
                        obj.put("info", String.valueOf(info));
                        obj.put("infoT", String.valueOf(infot));
                        obj.put("ret", String.valueOf(ret));
                        result.success(obj.toString());
                    } catch (Throwable ex) {
                        result.error("HS_COLLECT_ERROR", ex.getMessage(), null);
                    }
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        } catch (Throwable e) {
            // Catches anything the cases did not handle themselves, so a failing call still gets
            // an error reply.
            result.error("PLUGIN_ERROR", e.getMessage(), null);
        }
    }
}
