/*
 * Singleton that picks one vendor push platform for the device and exposes what it learns as
 * upload parameters. init must run first: it stores the application context, the registered
 * receiver, the lowercase manufacturer and brand, the UMENG_CHANNEL meta-data and any saved
 * registration id, then chooses a platform by manufacturer substring and registers it. On Android
 * 13 and later it registers only if notification permission is already granted. The getters read
 * these fields, so before init most of them return null or the "other" fallback.
 */
package com.nordevan.lgd;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.hihonor.push.sdk.HonorPushClient;
import com.nordevan.lgd.base.BasePushPlatform;
import com.nordevan.lgd.bean.PushPlatformRegIdBean;
import com.nordevan.lgd.honor.HonorPushPlatform;
import com.nordevan.lgd.huawei.HuaWeiPushPlatform;
import com.nordevan.lgd.meizu.MeizuPushPlatform;
import com.nordevan.lgd.oppo.OppoPushPlatform;
import com.nordevan.lgd.other.OtherPushPlatform;
import com.nordevan.lgd.util.JinChannelPushUtil;
import com.nordevan.lgd.util.JinPushLog;
import com.nordevan.lgd.vivo.VivoPushPlatform;
import com.nordevan.lgd.xiaomi.XiaoMiPushPlatform;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import androidx.core.content.PermissionChecker;

/**
 * 多厂商 推送注册配置管理器
 */
public class JinPushManager {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile JinPushManager sInstance = null;
    private String mobileBrand;
    private String mobileManufacturer;
    private String umengChannel;
    private ActivityInfo receiverInfo;
    private Context applicationContext;
    private BasePushPlatform pushPlatform;
    /**
     * Boolean rather than boolean so null means "not yet checked"; once set, the value is reused
     * for the life of the singleton.
     */
    private Boolean isHuaweiEMUI;
    private Boolean honorPushEnable;
    /**
     * Restored from storage in init; when present it takes precedence over the live platform in
     * getPushToken and getPushPlatform.
     */
    private PushPlatformRegIdBean cachePlatformRegIdBean;

    private JinPushManager() {
    }

    public static JinPushManager getInstance() {
        if (sInstance == null) {
            synchronized (JinPushManager.class) {
                // Second null check inside the lock stops two threads that both passed the outer
                // check from building two instances.
                if (sInstance == null) {
                    sInstance = new JinPushManager();
                }
            }
        }
        return sInstance;
    }

    public PushPlatformRegIdBean getCachePlatformRegId() {
        return cachePlatformRegIdBean;
    }

    public void setCachePlatformRegId(PushPlatformRegIdBean bean) {
        this.cachePlatformRegIdBean = bean;
    }

    /**
     * 获取手机属性信息
     *
     * @return 手机属性
     */
    public String getManufacturer() {
        // Lazy fill for callers that run before init; a failure stores the placeholder, so it is
        // not retried.
        if (JinChannelPushUtil.isEmpty(mobileManufacturer)) {
            try {
                mobileManufacturer = android.os.Build.MANUFACTURER.toLowerCase();
            } catch (Exception e) {
                JinPushLog.e("获取手机厂商信息报错\t\t" + e.getMessage());
                mobileManufacturer = "未知型号";
            }
        }
        return mobileManufacturer;
    }

    public ActivityInfo getReceiverInfo() {
        return receiverInfo;
    }

    public void setReceiverInfo(ActivityInfo receiverInfo) {
        this.receiverInfo = receiverInfo;
    }

    public String getPushToken() {
        return cachePlatformRegIdBean == null ? null : cachePlatformRegIdBean.getRegId();
    }

    public String getPushPlatform() {
        // Precedence is the saved bean's platform, then the chosen platform's name unless it is
        // the generic fallback, then the raw manufacturer string, which is null if init never ran
        // and getManufacturer was never called.
        return cachePlatformRegIdBean != null ? cachePlatformRegIdBean.getPlatform() :
                (pushPlatform != null && !(pushPlatform instanceof OtherPushPlatform)) ?
                        pushPlatform.getPlatformName() : mobileManufacturer;
    }

    /**
     * 构建上传设备注册信息参数
     *
     * @return params
     */
    public Map<String, Object> getUploadDevicesParams() {
        Map<String, Object> params = new HashMap<>();
        // These three keys are always present with empty values, whatever the device.
        params.put("j_push_id", "");
        params.put("ios_push_id", "");
        params.put("ali_push_id", "");
        String deviceToken = getPushToken();
        if (JinChannelPushUtil.isNotEmpty(deviceToken)) {
            // device_token, platform and brand are left out when empty, but marketplace_channel
            // below is always put, even when the meta-data lookup gave null.
            params.put("device_token", deviceToken);
        }
        String platform = getPushPlatform();
        if (JinChannelPushUtil.isNotEmpty(platform)) {
            // 手机平台
            params.put("platform", platform);
        }
        if (JinChannelPushUtil.isNotEmpty(mobileBrand)) {
            // 品牌
            params.put("brand", mobileBrand);
        }
        // 渠道
        params.put("marketplace_channel", umengChannel);
        return params;
    }

    /**
     * 获取推送平台简称
     *
     * @return 平台简称
     */
    public String getPlatformPushName() {
        // Stays "other" when init has not yet chosen a platform.
        String platform = "other";
        if (this.pushPlatform != null) {
            platform = this.pushPlatform.getPlatformName();
        }
        return platform;
    }

    /**
     * 初始化推送渠道
     *
     * @param context 上下文
     */
    public void init(Context context) {
        if (context == null) {
            throw new RuntimeException("JinPush\t\tcontext 不能为空");
        }
        // Only the application context is kept, so the singleton does not hold on to a short-lived
        // context passed in by the caller.
        applicationContext = context.getApplicationContext();
        receiverInfo = JinChannelPushUtil.getRegisterReceiver(context);
        if (receiverInfo == null) {
            JinPushLog.e("缺少继承JinChannelPushReceiver广播，将无法收到初始化成功信息");
        }
        try {
            // Read again unconditionally, replacing any value cached earlier by getManufacturer.
            mobileManufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        } catch (Exception e) {
            JinPushLog.e("获取手机厂商信息报错\t\t" + e.getMessage());
            mobileManufacturer = "未知型号";
        }
        String brand = android.os.Build.BRAND;
        if (JinChannelPushUtil.isNotEmpty(brand)) {
            this.mobileBrand = brand.toLowerCase();
        }
        this.umengChannel = JinChannelPushUtil.getMetaData(context, "UMENG_CHANNEL");
        // Loaded before registration so the token getters have a value even while the new
        // registration is still pending.
        cachePlatformRegIdBean = JinChannelPushUtil.getPlatformRegId(applicationContext);
        try {
            // Any Throwable from choosing or registering the platform lands in the catch below,
            // including errors raised while loading a vendor class.
            pushPlatform = getPlatform(context, mobileManufacturer);
            
            // Android 13+ 需要检查通知权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                boolean hasNotificationPermission = PermissionChecker.checkPermission(
                        applicationContext,
                        Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED;
                
                // Without permission the platform is still chosen and stored, so
                // getPlatformPushName reports it, but registerPush is not called here.
                if (hasNotificationPermission) {
                    pushPlatform.registerPush();
                    JinPushLog.d("推送权限已授予，开始注册推送服务: " + mobileManufacturer);
                } else {
                    JinPushLog.d("等待用户授予通知权限后再初始化推送服务: " + mobileManufacturer);
                }
            } else {
                // Android 13 以下直接注册
                pushPlatform.registerPush();
            }
        } catch (Throwable e) {
            JinPushLog.e("推送平台初始化失败: " + mobileManufacturer + ", 错误: " + e.getMessage());
            e.printStackTrace();
            // 初始化失败时使用默认推送平台
            pushPlatform = new OtherPushPlatform(context);
        }
    }

    /**
     * 创建推送平台实例
     */
    private BasePushPlatform getPlatform(Context context, String manufacturer) {
        // First match wins, so order matters. A manufacturer string containing both "huawei" and
        // "honor" takes the Huawei branch. For example, "oneplus" matches the OPPO branch and
        // "blackshark" the Xiaomi branch.
        if (manufacturer.contains("xiaomi") || manufacturer.contains("blackshark")) {
            return new XiaoMiPushPlatform(context);
        } else if (manufacturer.contains("huawei")) {
            return new HuaWeiPushPlatform(context);
        } else if (manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.contains("oneplus")) {
            return new OppoPushPlatform(context);
        } else if (manufacturer.contains("vivo")) {
            return new VivoPushPlatform(context);
        } else if (manufacturer.contains("meizu")) {
            return new MeizuPushPlatform(context);
        } else if (manufacturer.contains("honor")) {
            // 荣耀手机：优先使用荣耀推送，如果不支持且是华为EMUI系统，则使用华为推送
            if (!getHonorPushEnable(context) && getHuaweiEMUI()) {
                return new HuaWeiPushPlatform(context);
            }
            return new HonorPushPlatform(context);
        } else {
            return new OtherPushPlatform(context);
        }
    }

    /**
     * 判断是否使用华为推送平台
     *
     * @return boolean
     */
    public boolean isHuaweiPushPlatform() {
        return pushPlatform != null && (pushPlatform instanceof HuaWeiPushPlatform);
    }

    /**
     * 判断是否是华为EMUI
     *
     * @return boolean
     */
    private boolean getHuaweiEMUI() {
        if (isHuaweiEMUI == null) {
            isHuaweiEMUI = checkHuaweiEMUI();
        }
        return isHuaweiEMUI;
    }

    private boolean checkHuaweiEMUI() {
        // True only when the property exists and its lowercase value contains "magicui" or
        // "magicos"; any other value, or an empty one, gives false.
        String emui = getSystemProperties("ro.build.version.emui");
        if (JinChannelPushUtil.isEmpty(emui)) {
            return false;
        }
        String lowercase = emui.toLowerCase();
        return lowercase.contains("magicui") || lowercase.contains("magicos");
    }

    private String getSystemProperties(String key) {
        // Stays empty if SystemProperties cannot be reached, which checkHuaweiEMUI treats as
        // false.
        String property = "";
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getDeclaredMethod("get", String.class);
            // get is static, so the receiver argument is ignored and the property value is
            // returned as a String.
            property = (String) method.invoke(spClz, key);
        } catch (Throwable ignored) {
        }
        return property;
    }

    private boolean getHonorPushEnable(Context context) {
        if (honorPushEnable == null) {
            // The result of the first check is cached, including a false result from a failed
            // lookup.
            honorPushEnable = checkHonorPushSdk(context);
        }
        return honorPushEnable;
    }

    private boolean checkHonorPushSdk(Context context) {
        try {
            // 检查荣耀推送SDK是否支持
            // getInstance().checkSupportHonorPush(context) is called reflectively. Any failure,
            // including the Honor SDK classes being absent, counts as unsupported.
            return (Boolean) HonorPushClient.class.getMethod("checkSupportHonorPush", Context.class).invoke(
                    HonorPushClient.class.getMethod("getInstance").invoke(null), context);
        } catch (Throwable e) {
            // Any exception, missing class or non-Boolean result ends here as false.
            return false;
        }
    }
}
