/*
 * Fallback platform named "other" whose registerPush does nothing, so no SDK is started and no
 * success or failure broadcast is sent.
 */
package com.nordevan.lgd.other;

import android.content.Context;

import com.nordevan.lgd.base.BasePushPlatform;

/**
 * 其他推送平台
 */
public class OtherPushPlatform extends BasePushPlatform {
    public OtherPushPlatform(Context context) {
        super(context);
    }

    @Override
    public void registerPush() {
        // 无需注册
    }

    @Override
    public String getPlatformName() {
        return "other";
    }
}
