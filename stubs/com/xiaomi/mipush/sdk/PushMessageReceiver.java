// Stand-in for the Xiaomi push SDK's PushMessageReceiver: the broadcast receiver the app declares
// (action ACTION); it hands a command result or a message to the callback the app overrides.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String EXTRA_COMMAND = "command_message";
    public static final String EXTRA_MESSAGE = "push_message";
    /** One of MESSAGE_ARRIVED, MESSAGE_CLICKED, MESSAGE_PASS_THROUGH. */
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String MESSAGE_ARRIVED = "arrived";
    public static final String MESSAGE_CLICKED = "clicked";
    public static final String MESSAGE_PASS_THROUGH = "pass_through";

    @Override
    public final void onReceive(Context context, Intent intent) {
        MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra(EXTRA_COMMAND);
        if (command != null) {
            if ("register".equals(command.getCommand())) {
                onReceiveRegisterResult(context, command);
            } else {
                onCommandResult(context, command);
            }
            return;
        }
        MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
        if (message == null) return;
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        if (MESSAGE_CLICKED.equals(type)) {
            onNotificationMessageClicked(context, message);
        } else if (MESSAGE_PASS_THROUGH.equals(type)) {
            onReceivePassThroughMessage(context, message);
        } else {
            onNotificationMessageArrived(context, message);
        }
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }
}
