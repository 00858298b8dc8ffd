/*
 * Relays HMS token callbacks as broadcasts: a new token becomes a success broadcast for "huawei",
 * and either token-error overload becomes a failure broadcast with the code TOKEN_ERROR and the
 * error text as message.
 */
package com.nordevan.lgd.huawei;

import android.os.Bundle;

import com.huawei.hms.push.HmsMessageService;
import com.nordevan.lgd.util.JinChannelPushUtil;
import com.nordevan.lgd.util.JinPushLog;

public class HuaWeiPushService extends HmsMessageService {

    public static final String TAG = "HuaWeiPushService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        JinPushLog.d(TAG + "\t华为推送初始化成功 token\t" + token);
        //注册token
        JinChannelPushUtil.sendRegisterSuccessBroadcast(this, "huawei", token);
    }

    @Override
    public void onTokenError(Exception e) {
        super.onTokenError(e);
        // Guards only against a null exception, in which case a fixed unknown-error text is used;
        // a non-null exception may still give a null message.
        String errMsg = e != null ? e.getMessage() : "未知错误";
        JinPushLog.e(TAG + "\t华为推送获取token失败\t" + errMsg);
        //注册token失败
        JinChannelPushUtil.sendRegisterFailureBroadcast(this, "huawei", "TOKEN_ERROR", errMsg);
    }

    @Override
    public void onTokenError(Exception e, Bundle bundle) {
        super.onTokenError(e, bundle);
        String errMsg = e != null ? e.getMessage() : "未知错误";
        // The bundle's string form is appended after a space, e.g. errMsg "timeout" with a null
        // bundle gives "timeout " with a trailing space.
        String extras = bundle != null ? bundle.toString() : "";
        JinPushLog.e(TAG + "\t华为推送获取token失败(带Bundle)\t" + errMsg + "\t" + extras);
        //注册token失败
        JinChannelPushUtil.sendRegisterFailureBroadcast(this, "huawei", "TOKEN_ERROR", errMsg + " " + extras);
    }
}
