package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.net.NetworkInterface;

import java.util.logging.Logger;

/**
 * SDK-wide settings read by the managers and the network implementations: the server's application
 * path (APP_NAME), the network implementation, the logger, the application context, the optional
 * appIndex added to every request, and the connection timeout.
 */
public class IMSSdk {
    public static String APP_NAME;
    public static NetworkInterface networkInterface;
    public static Logger mLogger = Logger.getLogger("IMSSdk");
    public static Context mContext;
    public static boolean isAppIndex;
    public static String appIndex;
    public static int timeoutMillSeconds = 30000;

    /**
     * Sets the SDK up for one app. An empty appIndex turns the appIndex parameter off.
     */
    public static void init(Context context, String appName, String appIndex, NetworkInterface networkInterface) {
        IMSSdk.mContext = context;
        IMSSdk.APP_NAME = appName;
        IMSSdk.isAppIndex = !TextUtils.isEmpty(appIndex);
        IMSSdk.appIndex = appIndex;
        IMSSdk.networkInterface = networkInterface;
    }
}
