// Stand-in for androidx.core PermissionChecker: the permission check the app calls, made through the
// framework Context.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public final class PermissionChecker {

    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
