/*
 * Shows fragment dialogs as bottom sheets. onCreateDialog supplies a FaceDialog.BottomDialog
 * window, onCreateView inflates a shared frame, and onViewCreated fills that frame's
 * body_container with the subclass layout from getLayoutResId. show marks each tag as showing in
 * the static dialogStatus map, so a second show under the same tag is skipped until onDismiss or
 * onDestroy sets the tag back to false. The map is this class's own and shares no entries with
 * FaceDialog's map.
 */
package com.meldatra.app_future_login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 底部弹窗的封装
 * 自由设置布局
 */
public abstract class BaseBottomDialog extends AppCompatDialogFragment {

    private static final String TAG = BaseBottomDialog.class.getSimpleName();
    // can sure dialog is not repetitive
    public static Map<String, Boolean> dialogStatus = new ConcurrentHashMap<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // using custom dialog
        return new FaceDialog.BottomDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_dialog_base_bottom, container, false);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: "+ this);
        // Both onDestroy and onDismiss clear the flag, so whichever runs first frees the tag. A
        // fragment added without a tag has nothing to clear.
        if (null != getTag())
            dialogStatus.put(getTag(), false);

        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (null != getTag())
            dialogStatus.put(getTag(), false);
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewGroup containerView = view.findViewById(R.id.body_container);
        // forbid outside those view
        containerView.setClickable(true);
        // inflate target
        LayoutInflater.from(getActivity()).inflate(getLayoutResId(), containerView, true);
    }

    public abstract int getLayoutResId();

    /**
     * The runtime class name becomes the tag. For example, a PhotoBottomDialog gets
     * com.meldatra.app_future_login.PhotoBottomDialog, so only one sheet of each subclass is shown
     * through this path at a time.
     */
    public void show(FragmentManager fm) {
        show(fm, getClass().getName());
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // check is already showing?
        Boolean flag = dialogStatus.get(tag);
        if (flag != null && flag) return;

        // The flag is set before the transaction is committed, so a second call straight after
        // this one already returns early.
        dialogStatus.put(tag, true);
        {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        }
    }
}
