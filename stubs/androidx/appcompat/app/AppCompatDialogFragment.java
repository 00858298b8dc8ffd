// Stand-in for androidx.appcompat's AppCompatDialogFragment: the framework's DialogFragment, shown
// through the support FragmentManager stand-in.
package androidx.appcompat.app;

import android.app.DialogFragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class AppCompatDialogFragment extends DialogFragment {

    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commit();
    }
}
