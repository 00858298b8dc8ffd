/*
 * Registers the app with Xiaomi push, using an app id and key read once from manifest metadata at
 * construction. registerPush stops with a log if either value is empty. Otherwise it starts
 * registration and, when the SDK already returns a regId, reports it at once through the
 * receiver's static reportRegistrationId. That method's duplicate check drops the same id when it
 * arrives again later by callback.
 */
package com.nordevan.lgd.xiaomi;

import android.content.Context;

import com.nordevan.lgd.base.BasePushPlatform;
import com.nordevan.lgd.util.JinPushLog;
import com.xiaomi.mipush.sdk.MiPushClient;

public class XiaoMiPushPlatform extends BasePushPlatform {

    private static final String TAG = "XiaoMiPushPlatform";

    private String appKey;

    private String appId;

    public XiaoMiPushPlatform(Context context) {
        super(context);
        this.appKey = getMetaDataWithReplace("XIAOMI_APPKEY", "MI-");
        this.appId = getMetaDataWithReplace("XIAOMI_APPID", "MI-");
    }

    @Override
    public void registerPush() {
        try {
            if (isEmpty(appKey) || isEmpty(appId)) {
                JinPushLog.e("xiaomi 厂商参数不能为空\t\tappId\t\t" + appId + "\t\tappKey\t\t" + appKey);
                return;
            }
            MiPushClient.registerPush(context, appId, appKey);
            String regId = MiPushClient.getRegId(context);
            if (isNotEmpty(regId)) {
                JinPushLog.d(TAG + "\t\t使用缓存的 xiaomi regId");
                XiaoMiPushMessageReceiver.reportRegistrationId(context, regId);
            }
        } catch (Exception e) {
            // Exceptions from the SDK are logged and not rethrown, so callers get no failure
            // signal.
            JinPushLog.e(TAG + "\t\t初始化失败\t\t" + e);
        }
    }

    @Override
    public String getPlatformName() {
        return "xiaomi";
    }

}
