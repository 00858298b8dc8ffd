package com.wellebex.khylib.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Paths for the pictures the camera, album and write pad produce.
 */
public class FileUtils {

    /** Deletes the file at path if there is one. */
    public static boolean deleteFileByPath(String path) {
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    /** The file name without its folder and without its last extension: "/a/b/id1.jpg" gives "id1". */
    public static String getFileNameByPath(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The app's own folder on external storage (no permission needed), or its internal files folder. */
    public static String getExternalDirectory(Context context) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    /**
     * From Android 10 the app's own external folder; below it a folder named after the package on
     * shared storage, which needs WRITE_EXTERNAL_STORAGE.
     */
    public static String getStorageDirectory(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getExternalDirectory(context);
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName();
    }
}
