// Stand-in for androidx.fragment's FragmentManager: wraps the framework's android.app.FragmentManager.
package androidx.fragment.app;

/**
 * It drives framework fragments, not androidx ones.
 */
public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
