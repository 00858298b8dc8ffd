/*
 * Writes error and debug messages through android.util.Log under the fixed tag "JinPush"; DEBUG
 * gates both levels.
 */
package com.nordevan.lgd.util;

import android.util.Log;

/**
 * 推送日志
 */
public class JinPushLog {

    public final static String TAG = "JinPush";
    private final static boolean DEBUG = true;

    public static void e(String msg) {
        if (DEBUG) {
            Log.e(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }


}
