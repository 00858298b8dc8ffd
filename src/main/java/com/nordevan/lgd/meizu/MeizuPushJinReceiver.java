/*
 * Listens for Meizu registration results and, once a push id is present, broadcasts it as a
 * successful "meizu" registration; a status without a push id is only logged.
 */
package com.nordevan.lgd.meizu;

import android.content.Context;

import com.nordevan.lgd.util.JinChannelPushUtil;
import com.nordevan.lgd.util.JinPushLog;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;

public class MeizuPushJinReceiver extends MzPushMessageReceiver {
    public static final String TAG = "MeizuPush";

    @Override
    public void onRegisterStatus(Context context, final RegisterStatus status) {
        super.onRegisterStatus(context, status);
        // The whole status text is logged on every callback, before the push id is checked.
        final String content = "  onRegisterStatus\t\t" + status.toString();
        JinPushLog.d(TAG + content);
        //拿到pushId后广播注册成功
        if (JinChannelPushUtil.isNotEmpty(status.getPushId())) {
            // An empty id sends no failure broadcast, so listeners hear nothing in that case.
            JinChannelPushUtil.sendRegisterSuccessBroadcast(context, "meizu", status.getPushId());
        }
    }
}
