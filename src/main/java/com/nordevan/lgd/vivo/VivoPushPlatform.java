/*
 * Starts vivo push by initializing PushClient with the privacy statement marked as agreed, then
 * turning push on. The resulting registration id reaches the app through
 * VivoJin10PushMessageReceiver, not through this class.
 */
package com.nordevan.lgd.vivo;

import android.content.Context;

import com.nordevan.lgd.base.BasePushPlatform;
import com.nordevan.lgd.util.JinPushLog;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;

public class VivoPushPlatform extends BasePushPlatform {


    private final static String TAG = "VivoPushPlatform";

    public VivoPushPlatform(Context context) {
        super(context);

    }

    @Override
    public void registerPush() {
        try {
            PushConfig pushConfig = new PushConfig.Builder()
                    .agreePrivacyStatement(true)
                    .build();
            // 进行初始化操作
            PushClient.getInstance(context).initialize(pushConfig);

            // The callback only logs the returned state; it does not report success or failure to
            // the app.
            PushClient.getInstance(context).turnOnPush(state -> {
                JinPushLog.d(TAG + "turnOnPush state= " + state);

            });

        } catch (Exception e) {
            JinPushLog.e(TAG + "\t\t初始化失败\t\t"+e);
        }
    }


    /**
     * Queries the current registration id and only logs it, without saving or broadcasting it.
     */
    public static void fetchRegId(Context context) {
        PushClient.getInstance(context).getRegId(new IPushQueryActionListener() {
            @Override
            public void onSuccess(String regId) {
                JinPushLog.d(TAG + "getRegId regId= " + regId);
            }

            @Override
            public void onFail(Integer code) {
            }
        });
    }

    @Override
    public String getPlatformName() {
        return "vivo";
    }
}
