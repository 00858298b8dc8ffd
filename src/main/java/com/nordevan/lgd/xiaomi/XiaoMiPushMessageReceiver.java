/*
 * Turns Xiaomi push SDK callbacks into app broadcasts through JinChannelPushUtil. Command
 * callbacks and registration-result callbacks both go to handleRegisterResult, which acts only on
 * the "register" command. A failure is broadcast with its result code and reason. A success with a
 * non-empty regId goes to reportRegistrationId, which broadcasts only when the regId differs from
 * the last one stored in a static field under the class lock. So the same id arriving twice in a
 * row, from this receiver or from XiaoMiPushPlatform, is announced once. Message callbacks copy
 * title, description and extras into a PushMessageBean and broadcast it, and a click also sets the
 * bean's click flag.
 */
package com.nordevan.lgd.xiaomi;

import android.content.Context;

import com.nordevan.lgd.bean.PushMessageBean;
import com.nordevan.lgd.util.JinChannelPushUtil;
import com.nordevan.lgd.util.JinPushLog;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XiaoMiPushMessageReceiver extends PushMessageReceiver {

    public static final String TAG = "XiaoMiPush";

    /**
     * Shared by all receiver instances for the life of the process, and read or written only
     * inside shouldReportRegistrationId. Because it starts as null, the first non-null regId
     * reported always passes.
     */
    private static String lastReportedRegistrationId = null;

    /**
     * 统一处理注册命令的回调结果。
     *
     * @param context 上下文
     * @param message 小米推送提供的命令返回信息
     */
    private void handleRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // 第一个参数作为 regId
        String regId = (arguments != null && arguments.size() > 0) ? arguments.get(0) : null;
        // Results of any other command are ignored, since both command callbacks route here.
        if ("register".equals(command)) {
            // 判断注册是否成功（resultCode 为 0 时表示成功）
            if (message.getResultCode() == 0) {
                // 注册成功，校验 regId 的有效性
                if (regId == null || regId.isEmpty()) {
                    JinPushLog.e(TAG + "  xiaomi 注册成功但 regId 为空");
                    return;
                }
                JinPushLog.d(TAG + "  xiaomi 注册成功  regId " + regId);
                // A repeat of the last reported regId stops inside reportRegistrationId, so the
                // success broadcast goes out once per new id.
                reportRegistrationId(context, regId);
            } else {
                // 注册失败，提取错误信息
                String errorCode = String.valueOf(message.getResultCode());
                String errorReason = message.getReason() != null ? message.getReason() : "注册失败";
                JinPushLog.e(TAG + "  xiaomi 注册失败  错误码: " + errorCode + "  原因: " + errorReason);
                // Every failed register result is broadcast; unlike success there is no duplicate
                // check, so two failure callbacks give two broadcasts.
                JinChannelPushUtil.sendRegisterFailureBroadcast(context, "xiaomi", errorCode, errorReason);
            }
        }
    }

    /**
     * 上报注册成功的设备标识（regId）并广播通知。
     * 只有当本次的 regId 与上次上报的 regId 不同时，才会执行上报。
     *
     * @param context 上下文
     * @param regId   设备在小米推送服务器的唯一标识（注册返回的 regId）
     */
    public static void reportRegistrationId(Context context, String regId) {
        // 判断是否需要上报（避免重复上报相同的 regId）
        if (!shouldReportRegistrationId(regId)) {
            return;
        }
        // 发送自定义的“注册成功”广播，通知业务层
        JinChannelPushUtil.sendRegisterSuccessBroadcast(context, "xiaomi", regId);
    }

    /**
     * 同步方法，判断 regId 是否需要上报（与上次上报的 regId 不同）
     *
     * @param regId 需要判断的设备标识
     * @return true 表示需要上报，false 表示无需重复上报
     */
    private static synchronized boolean shouldReportRegistrationId(String regId) {
        // 如果当前 regId 与上次上报的 regId 相同，直接返回 false
        if (regId.equals(lastReportedRegistrationId)) {
            // equals is called on regId, so it must be non-null; the shown callers rule out null
            // and empty first.
            return false;
        }
        // 更新上次上报的 regId，以便后续判断
        lastReportedRegistrationId = regId;
        // Comparing and storing happen under the same class lock, so if two calls arrive at once
        // with the same new regId, only one returns true.
        return true;
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        // 处理命令发送后的结果回调
        handleRegisterResult(context, message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);
        // 接收通知栏消息回调（用户未点击，直接到达通知栏的消息）
        JinPushLog.d(TAG + " 收到通知  " + message.toString());
        // 构造自定义推送消息对象，并发送广播
        PushMessageBean pushMessage = new PushMessageBean(
                message.getTitle(),         // 消息标题
                message.getDescription(),   // 消息描述
                message.getExtra()          // 自定义键值对数据
        );
        // 发送广播传递给业务层
        JinChannelPushUtil.sendMessageBroadcast(context, pushMessage);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // Built from the same three fields as in the arrival case; only the click flag set below
        // differs.
        super.onNotificationMessageClicked(context, message);
        // 接收通知栏消息被用户点击的回调
        JinPushLog.d(TAG + " 点击通知  " + message.toString());
        // 构造自定义推送消息对象，并标记为点击事件
        PushMessageBean pushMessage = new PushMessageBean(
                message.getTitle(),
                message.getDescription(),
                message.getExtra()
        );
        // 标记这条消息为用户点击行为
        pushMessage.setClick(true);
        // 发送广播，通知业务层用户点击了通知
        JinChannelPushUtil.sendMessageBroadcast(context, pushMessage);
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // Handled the same way as a notification arrival, with no click flag set.
        super.onReceivePassThroughMessage(context, message);
        // 接收透传消息回调（消息不会直接显示在通知栏，需业务层自行处理）
        JinPushLog.d(TAG + " 收到透传消息  " + message.toString());
        // 构造自定义推送消息对象，并发送广播
        PushMessageBean pushMessage = new PushMessageBean(
                message.getTitle(),         // 透传消息标题
                message.getDescription(),   // 透传消息描述
                message.getExtra()          // 自定义键值对数据
        );
        // 发送广播，将透传消息传递给业务层
        JinChannelPushUtil.sendMessageBroadcast(context, pushMessage);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        // 接收注册结果回调
        handleRegisterResult(context, message);
    }

}
