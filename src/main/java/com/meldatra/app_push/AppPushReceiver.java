/*
 * Handles callbacks from the push SDK's channel receiver. Incoming messages and registration
 * failures are only logged. A successful registration is turned into a flat string map of token,
 * platform and device details and handed to AppPushPlugin's static event method, which delivers it
 * to Flutter or queues it. Each lookup helper catches its own exceptions and returns a fallback,
 * so one failed lookup does not stop the event.
 */
package com.meldatra.app_push;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.nordevan.lgd.bean.JinPushRecordBean;
import com.nordevan.lgd.bean.PushMessageBean;
import com.nordevan.lgd.bean.PushPlatformRegIdBean;
import com.nordevan.lgd.receiver.JinChannelPushReceiver;

import java.util.HashMap;
import java.util.Map;

/**
 * AppPushReceiver - 推送消息接收器
 */
public class AppPushReceiver extends JinChannelPushReceiver {
    private static final String TAG = "AppPushReceiver";

    @Override
    public void onChannelMessage(Context context, PushMessageBean messageBean) {
        // Messages are not forwarded to Flutter; only the registration success path produces an
        // event.
        if (messageBean != null) {
            Log.d(TAG, "收到推送消息: " + messageBean.toString());
        } else {
            Log.e(TAG, "推送消息为空");
        }
    }
    
    @Override
    public void onRegisterChannelFailure(Context context, String platform, String code, String message) {
        // The Dart side receives no event for a failed registration.
        Log.e(TAG, "推送注册失败 - 平台: " + platform + ", 错误码: " + code + ", 错误信息: " + message);
    }
    
    /**
     * 注册成功回调
     * 当推送通道注册成功时调用，返回平台信息和注册ID
     * 
     * @param context 上下文
     * @param bean 包含平台信息和regId的对象
     */
    @Override
    public void onRegisterChannelSuccess(Context context, PushPlatformRegIdBean bean) {
          // A null bean sends nothing, so Flutter gets no registration event for that callback.
          if (bean != null) {
            Log.d(TAG, "推送注册成功 - 平台: " + bean.getPlatform() + ", RegId: " + bean.getRegId());
            
            // 创建JinPushRecordBean记录
            JinPushRecordBean jinPushRecord = new JinPushRecordBean();
            jinPushRecord.setCh_type(bean.getPlatform()); // 渠道类型（从SDK获取）
            jinPushRecord.setApp_version(getAppVersionCode(context)); // APP版本号
            jinPushRecord.setDevice_token(bean.getRegId()); // 设备令牌（从SDK获取）
            jinPushRecord.setPlatform("Android"); // 设备平台
            jinPushRecord.setDevice_id(getDeviceIdFromSharedPreferences(context));
            jinPushRecord.setPackage_id(context.getPackageName()); // APP包名
            jinPushRecord.setUdid(getDeviceUdid(context)); // Android ID
            jinPushRecord.setJ_push_id(""); // 推送ID（置空）
            
            // 构建设备参数响应数据
            Map<String, String> deviceResponse = buildDeviceParams(context, bean);
            
            // 发送到Flutter端
            AppPushPlugin.sendPushRegistrationSuccessEvent(deviceResponse); 
            Log.d(TAG, "已发送推送注册成功事件到Flutter层: " + new com.google.gson.Gson().toJson(deviceResponse));
        } else {
            Log.e(TAG, "推送注册回调数据为空");
        }
    }
    
    /**
     * 构建设备参数响应数据
     * @param context 上下文
     * @param bean 推送平台RegId对象
     * @return Map<String, String> 响应数据
     */
    private Map<String, String> buildDeviceParams(Context context, PushPlatformRegIdBean bean) {
        // Every value is a string because the plugin's event path takes Map<String, String>, so
        // the boolean flag is sent as the text "false".
        Map<String, String> deviceResponse = new HashMap<>();
        
        // 基础字段
        deviceResponse.put("event", "onPushRegistrationSuccess"); // 事件类型
        // The registration id is sent twice, under "token" and "device_token", with the same
        // value.
        deviceResponse.put("token", bean.getRegId()); // 从SDK获取的注册ID
        deviceResponse.put("platform", bean.getPlatform()); // 从SDK获取的平台信息
        deviceResponse.put("device_token", bean.getRegId()); // 从SDK获取的设备令牌
        deviceResponse.put("j_push_id", ""); // 推送ID（置空）
        deviceResponse.put("ios_push_id", ""); // iOS推送ID（Android不需要）
        deviceResponse.put("ali_push_id", ""); // 阿里推送ID（Android不需要）
        deviceResponse.put("ac_is_jpush_sdk", "false");
        // 获取设备品牌
        try {
            // Brand is added only when non-empty and lowercased; for example, "Google" becomes
            // "google".
            String brand = Build.BRAND;
            if (brand != null && !brand.isEmpty()) {
                deviceResponse.put("brand", brand.toLowerCase());
            }
        } catch (Exception e) {
            Log.e(TAG, "获取设备品牌失败", e);
        }
        
        // 获取渠道信息
        try {
            // The channel meta-data is read twice: once for this top-level field and again for
            // ac_context.
            String channel = getMetaData(context, "UMENG_CHANNEL");
            if (channel != null && !channel.isEmpty()) {
                deviceResponse.put("marketplace_channel", channel);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取渠道信息失败", e);
        }
        
        // 构建ac_context（JSON字符串）
        try {
            // Any exception in this block leaves ac_context out entirely, while the fields added
            // above are kept.
            Map<String, String> contextData = new HashMap<>();
            contextData.put("manufacturer", Build.MANUFACTURER.toLowerCase());
            contextData.put("brand", Build.BRAND.toLowerCase());
            
            String marketplaceChannel = getMetaData(context, "UMENG_CHANNEL");
            if (marketplaceChannel != null && !marketplaceChannel.isEmpty()) {
                contextData.put("channel", marketplaceChannel);
            }
            
            // 将contextData转换为JSON字符串
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // Manufacturer and brand, both lowercased, plus the channel when present, are
            // serialised into one JSON object string nested inside the flat map.
            String contextJson = gson.toJson(contextData);
            deviceResponse.put("ac_context", contextJson);
        } catch (Exception e) {
            Log.e(TAG, "构建ac_context失败", e);
        }
        
        return deviceResponse;
    }
    
    /**
     * 从SharedPreferences获取设备ID
     * @param context 上下文
     * @return 设备ID
     */
    private String getDeviceIdFromSharedPreferences(Context context) {
        try {
            android.content.SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
            // Read from the default preference file with an empty-string default, so an unset id
            // yields "".
            String deviceId = sp.getString("push_device_id_key", "");
            Log.d(TAG, "从SharedPreferences获取设备ID: " + deviceId);
            return deviceId;
        } catch (Exception e) {
            Log.e(TAG, "获取设备ID失败: " + e.getMessage(), e);
            return "";
        }
    }
    
    /**
     * 获取设备UDID（Android ID）
     * @param context 上下文
     * @return 设备唯一标识
     */
    private String getDeviceUdid(Context context) {
        // Returns the platform's Android ID for this app; an exception gives an empty string.
        try {
            // 获取Android ID作为设备UDID
            return android.provider.Settings.Secure.getString(
                context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID
            );
        } catch (Exception e) {
            Log.e(TAG, "获取设备UDID失败: " + e.getMessage(), e);
            return "";
        }
    }
    
    /**
     * 获取AndroidManifest.xml中的meta-data值
     * @param context 上下文
     * @param key meta-data键名
     * @return meta-data值，如果不存在则返回null
     */
    private String getMetaData(Context context, String key) {
        try {
            android.content.pm.ApplicationInfo appInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), 
                    android.content.pm.PackageManager.GET_META_DATA);
            android.os.Bundle bundle = appInfo.metaData;
            if (bundle != null) {
                // Non-string meta-data values, such as numbers, are converted with toString; a
                // missing key, absent metadata or a lookup error gives null.
                Object value = bundle.get(key);
                return value != null ? value.toString() : null;
            }
        } catch (Exception e) {
            Log.e(TAG, "读取meta-data失败: " + key, e);
        }
        return null;
    }

    /**
     * 获取应用版本号
     * 通过PackageManager读取
     * @param context 上下文
     * @return 版本号字符串
     */
    private String getAppVersionCode(Context context) {
        try {
            // The integer versionCode is turned into text, with "0" as the fallback when the
            // package lookup fails.
            return String.valueOf(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            Log.e(TAG, "获取应用版本号失败: " + e.getMessage(), e);
            return "0";
        }
    }
}
