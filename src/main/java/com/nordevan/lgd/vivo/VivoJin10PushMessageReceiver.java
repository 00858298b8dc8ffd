/*
 * Forwards each registration id delivered by the vivo push SDK into the shared broadcast path with
 * platform "vivo", which saves it and notifies the app's JinChannelPushReceiver subclass.
 */
package com.nordevan.lgd.vivo;

import android.content.Context;

import com.nordevan.lgd.util.JinChannelPushUtil;
import com.nordevan.lgd.util.JinPushLog;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

/**
 * 接收VIVO推送SDK的广播消息, 继承OpenClientPushMessageReceiver实现回调接口
 */
public class VivoJin10PushMessageReceiver extends OpenClientPushMessageReceiver {
    public static final String TAG = "VivoPush";

    @Override
    public void onReceiveRegId(Context context, String regId) {
        JinPushLog.d(TAG+"   onReceiveRegId\t\t"+regId);
        JinChannelPushUtil.sendRegisterSuccessBroadcast(context, "vivo", regId);
    }
}
