package com.wellebex.khylib.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends the page's log lines, with a time stamp, to khylog.txt in the app's temporary directory
 * (java.io.tmpdir, the app's cache directory on Android).
 */
public final class WriteLogFile {
    private static final String TAG = "WriteLogFile";

    private WriteLogFile() {
    }

    public static synchronized void witeLog(String msg) {
        Log.i(TAG, msg);
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(logFile(), true)) {
            writer.write(stamp + " " + msg + "\n");
        } catch (IOException e) {
            Log.e(TAG, "cannot write log", e);
        }
    }

    public static File logFile() {
        return new File(System.getProperty("java.io.tmpdir"), "khylog.txt");
    }
}
