package permission;

import android.app.Activity;
import android.os.Build;

/**
 * Runtime permission requests. Below API 23 permissions are granted at install time, so there is
 * nothing to ask and no rationale to show.
 */
public class PermissionHelper {

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
