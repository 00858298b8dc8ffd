// Stand-in for the OPPO push SDK's ICallBackResultService: the callbacks the app implements.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String registerID, String message, String packageName);

    void onUnRegister(int code, String packageName, String message);

    void onSetPushTime(int code, String result);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onError(int code, String message, String registerID, String packageName);
}
