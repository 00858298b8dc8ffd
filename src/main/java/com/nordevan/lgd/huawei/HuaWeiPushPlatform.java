/*
 * Huawei implementation of BasePushPlatform that registers by turning on automatic initialization
 * of HMS messaging and reports its name as "huawei".
 */
package com.nordevan.lgd.huawei;

import android.content.Context;

import com.huawei.hms.push.HmsMessaging;
import com.nordevan.lgd.base.BasePushPlatform;
import com.nordevan.lgd.util.JinPushLog;

/**
 * 华为推送平台
 */
public class HuaWeiPushPlatform extends BasePushPlatform {
    private static final String TAG = "HuaWeiPushPlatform";

    public HuaWeiPushPlatform(Context context) {
        super(context);
    }

    @Override
    public void registerPush() {
        try {
            // Enabling auto-init is the only registration step; exceptions are logged and neither
            // rethrown nor broadcast.
            HmsMessaging.getInstance(context).setAutoInitEnabled(true);
        } catch (Exception e) {
            JinPushLog.e(TAG + "\t华为SDK初始化失败\t" + e);
        }
    }

    @Override
    public String getPlatformName() {
        return "huawei";
    }
}
