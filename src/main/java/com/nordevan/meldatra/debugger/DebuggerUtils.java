package com.nordevan.meldatra.debugger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import com.nordevan.meldatra.BuildConfig;

/**
 * A release build must not run as a debuggable app.
 */
public class DebuggerUtils {

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Ends the process when the installed app is debuggable while this is a release build. */
    public static boolean checkDebuggableInNotDebugModel(Context context) {
        if (!BuildConfig.DEBUG && isDebuggable(context)) {
            Process.killProcess(Process.myPid());
            return true;
        }
        return false;
    }
}
