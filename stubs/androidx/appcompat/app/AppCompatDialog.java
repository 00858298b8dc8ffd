// Stand-in for androidx.appcompat's AppCompatDialog: the framework's Dialog.
package androidx.appcompat.app;

import android.app.Dialog;
import android.content.Context;

/**
 * A plain framework Dialog: there is no AppCompat delegate, so the window feature request goes
 * straight to the framework.
 */
public class AppCompatDialog extends Dialog {

    public AppCompatDialog(Context context, int theme) {
        super(context, theme);
    }

    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }
}
