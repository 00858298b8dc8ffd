// Stand-in for androidx.core's ActivityCompat: the framework's runtime-permission calls (API 23+).
package androidx.core.app;

import android.app.Activity;
import android.os.Build;

/**
 * Below API 23 these do nothing and give false, and androidx instead reports results through
 * onRequestPermissionsResult.
 */
public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }
}
