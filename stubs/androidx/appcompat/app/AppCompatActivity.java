// Stand-in for androidx.appcompat's AppCompatActivity: a framework Activity whose support fragment
// manager wraps the framework's own FragmentManager.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
