package com.nordevan.lgd.base;

import android.content.Context;

import com.nordevan.lgd.util.JinChannelPushUtil;

public abstract class BasePushPlatform {
    public Context context;

    public BasePushPlatform(Context context) {
        this.context = context;
    }

    /**
     * 获取推送平台名称
     */
    public abstract String getPlatformName();

    /**
     * 注册推送服务
     */
    public abstract void registerPush();

    /**
     * 获取Meta-data元数据
     *
     * @param key Meta-data元数据
     * @return null/元数据值
     */
    public String getMetaData(String key) {
        return JinChannelPushUtil.getMetaData(context, key);
    }

    /**
     * 获取Meta-data元数据并去除值中不属于正常数值的字符
     *
     * @param key     Meta-data元数据
     * @param regular 正则表达式
     * @return null/元数据值
     */
    public String getMetaDataWithReplace(String key, String regular) {
        String data = getMetaData(key);
        // Replacement only runs when the value contains regular as literal text; replaceAll then
        // treats it as a regex. A null or empty value is returned as is.
        if (isNotEmpty(data) && data.contains(regular)) {
            data = data.replaceAll(regular, "");
        }
        return data;
    }

    /**
     * 字符串是否为空
     *
     * @param str 字符串
     * @return boolean
     */
    public boolean isEmpty(CharSequence str) {
        return JinChannelPushUtil.isEmpty(str);
    }

    /**
     * 字符串是否非空
     *
     * @param str 字符串
     * @return boolean
     */
    public boolean isNotEmpty(CharSequence str) {
        return JinChannelPushUtil.isNotEmpty(str);
    }
}
