/*
 * Meizu implementation of BasePushPlatform: the constructor reads the app id and key from
 * metadata, and registerPush hands them to the Meizu PushManager only when both are non-empty.
 */
package com.nordevan.lgd.meizu;

import android.content.Context;

import com.nordevan.lgd.base.BasePushPlatform;
import com.nordevan.lgd.util.JinPushLog;
import com.meizu.cloud.pushsdk.PushManager;

/**
 * 魅族推送平台
 */
public class MeizuPushPlatform extends BasePushPlatform {
    private static final String TAG = "MeizuPushPlatform";
    private String appKey;
    private String appId;

    public MeizuPushPlatform(Context context) {
        super(context);
        // Both values are read with the same "MZ-" argument, just as the OPPO platform uses "OP-"
        // for its three values.
        appKey = getMetaDataWithReplace("MEIZU_APPKEY", "MZ-");
        appId = getMetaDataWithReplace("MEIZU_APPID", "MZ-");
    }

    @Override
    public void registerPush() {
        // Missing credentials stop registration with a log line only, and no failure broadcast is
        // sent.
        if (isEmpty(appId) || isEmpty(appKey)) {
            JinPushLog.e("meizu 厂商参数不能为空\t\tappId\t\t" + appId + "\t\tappKey\t\t" + appKey);
            return;
        }
        try {
            // Exceptions are logged and not rethrown or broadcast.
            PushManager.register(context, appId, appKey);
        } catch (Exception e) {
            JinPushLog.e(TAG + "\tmeizu SDK初始化失败\t" + e);
        }
    }

    @Override
    public String getPlatformName() {
        return "meizu";
    }
}
