/*
 * Finds the app's enabled manifest receiver that extends JinChannelPushReceiver and sends it
 * explicit broadcasts for registration success, registration failure and incoming messages. The
 * found receiver is cached in JinPushManager, so the package scan runs only while that cache is
 * empty. A successful registration is also stored as JSON in the default shared preferences, and
 * getPlatformRegId reads it back.
 */
package com.nordevan.lgd.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.nordevan.lgd.JinPushManager;
import com.nordevan.lgd.bean.PushMessageBean;
import com.nordevan.lgd.bean.PushPlatformRegIdBean;
import com.nordevan.lgd.receiver.JinChannelPushReceiver;

public class JinChannelPushUtil {

    /**
     * Preference key under which saveRegIdPlatform writes, and getPlatformRegId reads, the JSON of
     * the last registration.
     */
    public static final String SP_PLATFORM_PUSH_REG_CACHE = "sp_platform_push_reg_cache";



    /**
     * Returns the manifest meta-data value as a trimmed string, or "" when the key is absent or
     * the lookup throws.
     */
    public static String getMetaData(Context context, String key) {
        try {
            // If the application has no meta-data, metaData is null; the resulting exception is
            // caught and the method returns "".
            Object value = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(key);
            if (value != null)
                return value.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }



    public static boolean isEmpty(CharSequence str) {
        return TextUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * 存储推送注册信息
     */
    public static void saveRegIdPlatform(Context context, PushPlatformRegIdBean bean) {

        try {
            Gson gson = new Gson();
            String jsonStr = gson.toJson(bean);
            // commit writes synchronously, so a following getPlatformRegId in the same process
            // sees the new value.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SP_PLATFORM_PUSH_REG_CACHE, jsonStr).commit();

        } catch (Exception e) {
            JinPushLog.e("保存历史推送regId出错  " + bean+"\t\t"+e);
        }
    }

    /**
     * 获取历史注册信息
     */
    public static PushPlatformRegIdBean getPlatformRegId(Context context) {
        try {

            String jsonStr = PreferenceManager.getDefaultSharedPreferences(context).getString(SP_PLATFORM_PUSH_REG_CACHE, null);
            // A missing or empty entry yields null without touching Gson.
            if (isNotEmpty(jsonStr)) {
                Gson gson = new Gson();
                // Malformed JSON throws, is caught below, and also yields null.
                return gson.fromJson(jsonStr, PushPlatformRegIdBean.class);
            }

        } catch (Exception e) {
            JinPushLog.e("获取历史推送regId出错  " + e);
        }
        return null;
    }



    /**
     * 查找注册了 {@link JinChannelPushReceiver} 子类的receiver
     */
    public static ActivityInfo getRegisterReceiver(Context context) {
        try {
            // GET_RECEIVERS fills packageInfo.receivers with the receivers declared in this app's
            // manifest.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_RECEIVERS);
            ActivityInfo[] receivers = packageInfo.receivers;
            JinPushLog.d("getRegisterReceiver: 找到 " + (receivers != null ? receivers.length : 0) + " 个receivers");
            
            if (receivers != null && receivers.length > 0) {
                for (ActivityInfo activityInfo : receivers) {
                    try {
                        JinPushLog.d("检查receiver: " + activityInfo.name + ", enabled: " + activityInfo.enabled);
                        
                        // 检查receiver是否启用
                        if (!activityInfo.enabled) {
                            JinPushLog.d("跳过未启用的receiver: " + activityInfo.name);
                            continue;
                        }
                        
                        // initialize=false loads the class without running its static
                        // initializers, so checking a receiver has no side effects.
                        Class<?> receiverClass = Class.forName(activityInfo.name, false, context.getClassLoader());
                        
                        // 检查是否是JinChannelPushReceiver的子类
                        if (JinChannelPushReceiver.class.isAssignableFrom(receiverClass)) {
                            return activityInfo;
                        } else {
                            JinPushLog.d("receiver不匹配: " + activityInfo.name + " 不是 " + JinChannelPushReceiver.class.getName() + " 的子类");
                        }
                    } catch (ClassNotFoundException e) {
                        JinPushLog.e("无法加载receiver类: " + activityInfo.name + ", 错误: " + e.getMessage());
                    } catch (Exception e) {
                        JinPushLog.e("检查receiver时发生错误: " + activityInfo.name + ", 错误: " + e.getMessage());
                    }
                }
            } else {
                JinPushLog.d("没有找到任何receivers");
            }
        } catch (PackageManager.NameNotFoundException e) {
            JinPushLog.e("获取包信息失败: " + e.getMessage());
        } catch (Exception e) {
            JinPushLog.e("getRegisterReceiver发生未知错误: " + e.getMessage());
            e.printStackTrace();
        }
        JinPushLog.e("未找到匹配的JinChannelPushReceiver");
        return null;
    }


    /**
     * 发送注册id信息广播
     */
    public static void sendRegisterSuccessBroadcast(Context context, String platform, String regId) {
        // Uses the cached receiver first; the manifest scan runs only when nothing is cached yet.
        ActivityInfo activityInfo = JinPushManager.getInstance().getReceiverInfo();
        JinPushLog.d("sendRegisterSuccessBroadcast  有推送activityInfo");
        if (activityInfo == null) {
            activityInfo = JinChannelPushUtil.getRegisterReceiver(context);
            if (activityInfo != null) {
                JinPushManager.getInstance().setReceiverInfo(activityInfo);
            }
        }
        // With no matching receiver, the method returns before saving, so the registration is
        // neither persisted nor cached.
        if (activityInfo == null) {
            JinPushLog.e(" 发送 广播通知失败 获取activityInfo为null  " + platform + "\t\t" + regId);
            return;
        }


        PushPlatformRegIdBean bean = new PushPlatformRegIdBean();
        bean.setPlatform(platform);
        bean.setRegId(regId);

        // The registration is saved to preferences and to the in-memory cache before the broadcast
        // is sent.
        saveRegIdPlatform(context, bean);
        JinPushManager.getInstance().setCachePlatformRegId(bean);

        Intent intent = new Intent();
        intent.setAction(JinChannelPushReceiver.ACTION);
        // An explicit component delivers the intent only to this app's chosen receiver class.
        intent.setComponent(new ComponentName(context.getPackageName(), activityInfo.name));
        intent.putExtra(JinChannelPushReceiver.KEY_TYPE, JinChannelPushReceiver.TYPE_REG_ID);
        // The key "registerBean" must match what JinChannelPushReceiver reads, and the bean
        // travels as a Serializable extra.
        intent.putExtra("registerBean", bean);
        context.sendBroadcast(intent);
    }

    /**
     * 注册失败
     *
     */
    public static void sendRegisterFailureBroadcast(Context context, String platform, String errorCode, String errorMessage) {
        ActivityInfo activityInfo = JinPushManager.getInstance().getReceiverInfo();
        JinPushLog.e("sendRegisterFailureBroadcast  平台: " + platform + " 错误码: " + errorCode + " 错误信息: " + errorMessage);
        if (activityInfo == null) {
            activityInfo = JinChannelPushUtil.getRegisterReceiver(context);
            if (activityInfo != null) {
                JinPushManager.getInstance().setReceiverInfo(activityInfo);
            }
        }
        if (activityInfo == null) {
            JinPushLog.e(" 发送失败广播通知失败 获取activityInfo为null  " + platform);
            return;
        }


        // Unlike the success path, a failure is only broadcast; nothing is stored.
        Intent intent = new Intent();
        intent.setAction(JinChannelPushReceiver.ACTION);
        intent.setComponent(new ComponentName(context.getPackageName(), activityInfo.name));
        intent.putExtra(JinChannelPushReceiver.KEY_TYPE, JinChannelPushReceiver.TYPE_REG_FAILED);
        intent.putExtra("platform", platform);
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("errorMessage", errorMessage);
        context.sendBroadcast(intent);
    }


    /**
     * 发送消息内容信息广播
     */
    public static void sendMessageBroadcast(Context context, PushMessageBean bean) {
        ActivityInfo activityInfo = JinPushManager.getInstance().getReceiverInfo();
            JinPushLog.d("sendMessageBroadcast  有推送activityInfo");
        if (activityInfo == null) {
            activityInfo = JinChannelPushUtil.getRegisterReceiver(context);
            if (activityInfo != null) {
                JinPushManager.getInstance().setReceiverInfo(activityInfo);
            }
        }
        if (activityInfo == null) {
            JinPushLog.e(" 发送 广播通知失败 获取activityInfo为null  ");
            return;
        }

        Intent intent = new Intent();
        intent.setAction(JinChannelPushReceiver.ACTION);
        intent.setComponent(new ComponentName(context.getPackageName(), activityInfo.name));
        intent.putExtra(JinChannelPushReceiver.KEY_TYPE, JinChannelPushReceiver.TYPE_MSG_ID);
        // The message is delivered under "bean", which JinChannelPushReceiver reads back and casts
        // to PushMessageBean.
        intent.putExtra("bean", bean);
        context.sendBroadcast(intent);
    }
}
