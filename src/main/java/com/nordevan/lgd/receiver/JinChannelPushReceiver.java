/*
 * Routes push-channel broadcasts to subclass callbacks by reading an integer type extra and the
 * matching payload extras. The extra keys and type constants must stay in step with the sender
 * methods in JinChannelPushUtil, which build these intents.
 */
package com.nordevan.lgd.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordevan.lgd.bean.PushMessageBean;
import com.nordevan.lgd.bean.PushPlatformRegIdBean;

/**
 * 渠道推送广播接收者
 */
public abstract class JinChannelPushReceiver extends BroadcastReceiver {



    /**  注册id  */
    public final static int TYPE_REG_ID = 0x00010001;

    /** 消息id */
    public static final int TYPE_MSG_ID = 0x00010010;
    /** 注册失败 */
    public static final int TYPE_REG_FAILED = 0x00010002 ;

    /**
     * Action set on each intent that JinChannelPushUtil sends; delivery is by explicit component,
     * so this string labels the intent rather than selecting the receiver.
     */
    public static final String ACTION = "com.nordevan.android.channel.push.RECEIVER_MESSAGE";


    /**
     * 用于传递消息类型的key
     */
    public final static String KEY_TYPE = "key_jin_push_br";

    /**
     * Final so that subclasses cannot change the dispatch and only implement the three callbacks.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // 获取广播类型
        int type = intent.getIntExtra(KEY_TYPE, -1);


        // A missing type reads as -1, and any unlisted value matches no branch, so such broadcasts
        // are silently dropped.
        if (type == TYPE_REG_ID) {
            // 注册ID成功回调
            PushPlatformRegIdBean registerBean = (PushPlatformRegIdBean)intent.getSerializableExtra("registerBean");
            onRegisterChannelSuccess(context,registerBean);
        } else if (type == TYPE_MSG_ID) {
            PushMessageBean bean = (PushMessageBean) intent.getSerializableExtra("bean");
            onChannelMessage(context, bean);
        }else if (type == TYPE_REG_FAILED) {
            String platform =  intent.getStringExtra("platform");
            String errorCode =  intent.getStringExtra("errorCode");
            String errorMessage =  intent.getStringExtra("errorMessage");
            onRegisterChannelFailure(context,platform,errorCode,errorMessage);
        }
    }

    /**
     * 当收到Id成功时回调
     */
    public abstract void onRegisterChannelSuccess(Context context, PushPlatformRegIdBean bean);


    /**
     * 获取注册id失败时回调
     */
    public abstract void onRegisterChannelFailure(Context context,String platform, String errorCode, String errorMessage);


    /**
     * 收到推送的消息时回调
     */
    public abstract void onChannelMessage(Context context, PushMessageBean bean);
}
