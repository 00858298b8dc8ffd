// Stand-in for the Meizu push SDK's MzPushMessageReceiver: the broadcast receiver the app declares
// (action ACTION); a broadcast carrying a RegisterStatus calls onRegisterStatus.
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.meizu.flyme.push.intent.MESSAGE";
    public static final String EXTRA_REGISTER_STATUS = "register_status";

    @Override
    public final void onReceive(Context context, Intent intent) {
        RegisterStatus status = (RegisterStatus) intent.getSerializableExtra(EXTRA_REGISTER_STATUS);
        if (status != null) onRegisterStatus(context, status);
    }

    public void onRegisterStatus(Context context, RegisterStatus status) {
    }
}
