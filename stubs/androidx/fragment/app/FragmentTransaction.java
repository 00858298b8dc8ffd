// Stand-in for androidx.fragment's FragmentTransaction: wraps the framework's transaction.
package androidx.fragment.app;

import android.app.Fragment;

/**
 * It takes framework fragments, unlike androidx, which takes its own Fragment class.
 */
public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        transaction.add(fragment, tag);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
