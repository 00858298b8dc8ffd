package permissioncheck;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Checks one permission for this process: 0 when granted, -1 when denied.
 */
public class PermissionChecker {

    public static int check(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }
}
