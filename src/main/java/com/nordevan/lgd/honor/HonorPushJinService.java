/*
 * Receives new push tokens from the Honor push SDK and passes each one on as a
 * registration-success broadcast tagged "honor".
 */
package com.nordevan.lgd.honor;

import com.hihonor.push.sdk.HonorMessageService;
import com.nordevan.lgd.util.JinChannelPushUtil;
import com.nordevan.lgd.util.JinPushLog;

/**
 * 荣耀推送服务
 */
public class HonorPushJinService extends HonorMessageService {

    public static final String TAG = "HonorPushJinService";

    @Override
    public void onNewToken(String pushToken) {
        // The SDK's own handling runs first, then the token is logged and broadcast.
        super.onNewToken(pushToken);
        JinPushLog.e("HonorPushJinService  注册功能  onNewToken\t\t" + pushToken);  //获取PushToken
        //注册token
        JinChannelPushUtil.sendRegisterSuccessBroadcast(this, "honor", pushToken);
    }
}
