/*
 * Honor implementation of BasePushPlatform that starts the Honor push client with the stored
 * context and reports its name as "honor"; no token or result comes back from registerPush itself.
 */
package com.nordevan.lgd.honor;

import android.content.Context;

import com.hihonor.push.sdk.HonorPushClient;
import com.nordevan.lgd.base.BasePushPlatform;
import com.nordevan.lgd.util.JinPushLog;

/**
 * 荣耀推送平台
 */
public class HonorPushPlatform extends BasePushPlatform {

    private static final String TAG = "HonorPushPlatform";

    public HonorPushPlatform(Context context) {
        super(context);
    }

    @Override
    public void registerPush() {
        try {
            // A failure here is only logged and swallowed, so no failure broadcast is sent and the
            // caller is not told.
            HonorPushClient.getInstance().init(context, true);
        } catch (Exception e) {
            JinPushLog.e(TAG + "\t\t荣耀 初始化失败\t\t" + e);
        }
    }

    @Override
    public String getPlatformName() {
        return "honor";
    }
}
