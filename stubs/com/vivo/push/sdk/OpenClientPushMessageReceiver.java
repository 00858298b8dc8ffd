// Stand-in for the vivo push SDK's OpenClientPushMessageReceiver: the broadcast receiver the app
// declares (action ACTION); a broadcast carrying a regId calls onReceiveRegId.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.vivo.pushclient.action.RECEIVE";
    public static final String EXTRA_REG_ID = "regId";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String regId = intent.getStringExtra(EXTRA_REG_ID);
        if (regId != null) onReceiveRegId(context, regId);
    }

    public void onReceiveRegId(Context context, String regId) {
    }
}
