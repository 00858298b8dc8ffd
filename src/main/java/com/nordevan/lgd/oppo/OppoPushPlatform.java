/*
 * OPPO implementation of BasePushPlatform. The constructor reads the key, id and secret from
 * metadata, and registerPush checks them, checks device support, initializes the Heytap SDK and
 * then registers with a callback. Each failure path it handles (missing parameters, unsupported
 * device, a non-zero register code, an SDK error callback or any Throwable) ends in a failure
 * broadcast with its own code. A zero register code ends in a success broadcast carrying the
 * register id.
 */
package com.nordevan.lgd.oppo;

import android.content.Context;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.nordevan.lgd.base.BasePushPlatform;
import com.nordevan.lgd.util.JinChannelPushUtil;
import com.nordevan.lgd.util.JinPushLog;

/**
 * OPPO推送平台
 */
public class OppoPushPlatform extends BasePushPlatform {
    private static final String TAG = "OppoPushPlatform";
    private String appKey;
    private String appId;
    private String appSecret;

    public OppoPushPlatform(Context context) {
        super(context);
        appKey = getMetaDataWithReplace("OPPO_APPKEY", "OP-");
        appId = getMetaDataWithReplace("OPPO_APPID", "OP-");
        appSecret = getMetaDataWithReplace("OPPO_APPSECRET", "OP-");
    }

    @Override
    public void registerPush() {
        // appId is checked here even though only appKey and appSecret are passed to register.
        if (isEmpty(appId) || isEmpty(appKey) || isEmpty(appSecret)) {
            //appSecret只标明是否为空，不输出原值
            String errMsg = "oppo 厂商参数不能为空\t\tappId\t\t" + appId + "\t\tappKey\t\t" + appKey + "\t\tappSecret\t" + (isEmpty(appSecret) ? appSecret : "***");
            JinPushLog.e(errMsg);
            // PARAM_ERROR sets this case apart from NOT_SUPPORTED, EXCEPTION and the numeric SDK
            // codes used below.
            JinChannelPushUtil.sendRegisterFailureBroadcast(context, "oppo", "PARAM_ERROR", errMsg);
            return;
        }
        try {
            //检查设备是否支持OPPO推送
            if (!HeytapPushManager.isSupportPush(context)) {
                // Unsupported devices stop before init and register are called.
                JinPushLog.e(TAG + "\t\t当前设备不支持OPPO推送服务");
                JinChannelPushUtil.sendRegisterFailureBroadcast(context, "oppo", "NOT_SUPPORTED", "当前设备不支持OPPO推送服务");
                return;
            }
            //初始化OPPO推送
            HeytapPushManager.init(context, true);
            //注册回调
            HeytapPushManager.register(context, appKey, appSecret, new ICallBackResultService() {
                @Override
                public void onRegister(int code, String registerID, String message, String packageName) {
                    // Only code 0 counts as success; any other code becomes a failure whose code
                    // string is the number, e.g. code 14 gives code "14" and the message "注册失败
                    // code: 14 " followed by the SDK message.
                    if (code == 0) {
                        JinPushLog.e(TAG + "\t\t注册成功！RegId: " + registerID);
                        JinChannelPushUtil.sendRegisterSuccessBroadcast(context, "oppo", registerID);
                    } else {
                        String errMsg = "注册失败 code: " + code + " " + message;
                        JinPushLog.e(TAG + "\t\t" + errMsg);
                        JinChannelPushUtil.sendRegisterFailureBroadcast(context, "oppo", String.valueOf(code), errMsg);
                    }
                }

                // Results for unregister, push time, push status and notification status are
                // ignored and broadcast nothing.
                @Override
                public void onUnRegister(int code, String packageName, String message) {
                    // 可选实现
                }

                @Override
                public void onSetPushTime(int code, String result) {

                }

                @Override
                public void onGetPushStatus(int code, int status) {
                    // 可选实现
                }

                @Override
                public void onGetNotificationStatus(int code, int status) {
                    // 可选实现
                }

                @Override
                public void onError(int code, String message, String registerId, String packageName) {
                    // Errors reported by the SDK go out as failures carrying the numeric code,
                    // with the register id and package name appended to the message.
                    String errMsg = "code: " + code + " msg: " + message + " " + registerId + " " + packageName;
                    JinChannelPushUtil.sendRegisterFailureBroadcast(context, "oppo", String.valueOf(code), errMsg);
                }
            });
        } catch (Throwable e) {
            // Throwable rather than Exception is caught, so errors such as NoClassDefFoundError
            // also become an EXCEPTION failure broadcast instead of escaping registerPush.
            JinPushLog.e(TAG + "\t\tOPPO SDK初始化失败\t\t" + e);
            JinChannelPushUtil.sendRegisterFailureBroadcast(context, "oppo", "EXCEPTION", e.getMessage());
        }
    }

    @Override
    public String getPlatformName() {
        return "oppo";
    }
}
