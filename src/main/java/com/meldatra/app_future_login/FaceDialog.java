/*
 * Asks the user to accept the face-recognition service agreement in a bottom sheet before a step
 * continues. The sheet reuses the shared bottom frame, inflates face_bottom_sheet into
 * body_container, and wires three views. The agreement link opens a page through ACTION_VIEW, OK
 * calls the OnCallback only when the checkbox is ticked, and cancel just dismisses. Like
 * BaseBottomDialog, it blocks repeat shows by tag, but through its own static dialogStatus map.
 * The nested BottomDialog supplies the window for both this class and BaseBottomDialog.
 */
package com.meldatra.app_future_login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 人脸识别协议确认的底部弹窗
 */
public class FaceDialog extends AppCompatDialogFragment {

    private static final String TAG = FaceDialog.class.getSimpleName();
    // can sure dialog is not repetitive
    public static Map<String, Boolean> dialogStatus = new ConcurrentHashMap<>();
    /**
     * Set in onViewCreated and read by the OK listener; it is null until the view exists.
     */
    public CheckBox checkBox;
    public OnCallback callback;

    public FaceDialog(OnCallback callback) {
        this.callback = callback;
    }

    /**
     * Used by the framework when it re-creates a shown dialog. The callback cannot come back with
     * it, so onCreate closes such a dialog.
     */
    public FaceDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // callback is only set by the one-argument constructor, so this closes every instance
        // built through the no-argument one.
        if (callback == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // using custom dialog
        return new BottomDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_dialog_base_bottom, container, false);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: "+ this);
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
        View contentView = LayoutInflater.from(getActivity()).inflate(getLayoutResId(), containerView, true);
        // With attachToRoot true, inflate returns containerView itself, so contentView is the body
        // container and these lookups search the sheet inflated inside it.
        checkBox = contentView.findViewById(R.id.select);
        contentView.findViewById(R.id.face_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.company.example/privacy/face.html"));
                startActivity(intent);
            }
        });

        contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // onSuccess runs before dismiss. If the box is unticked, the sheet stays open and
                // a toast asks the user to agree first.
                if (checkBox.isChecked()) {
                    callback.onSuccess();
                    dismiss();
                } else {
                    Toast.makeText(getContext(),"请先勾选同意 《人脸识别服务协议》",Toast.LENGTH_SHORT).show();
                }
            }
        });


        contentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public int getLayoutResId() {
        return R.layout.face_bottom_sheet;
    }

    public void show(FragmentManager fm) {
        show(fm, getClass().getName());
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // check is already showing?
        Boolean flag = dialogStatus.get(tag);
        // A tag that was never shown (null) or was already dismissed (false) passes; only a true
        // flag blocks the show.
        if (flag != null && flag) return;

        dialogStatus.put(tag, true);
        {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        }
    }

    public static class BottomDialog extends AppCompatDialog {

        public BottomDialog(Context context) {
            this(context, 0);
        }

        public BottomDialog(Context context, int themeResId) {
            // A theme id of 0 is passed through unchanged, and AppCompatDialog then takes its
            // theme from the context's dialog theme attribute.
            super(context, getThemeResId(context, themeResId));
            // Window features must be requested before content is set, so the title bar is turned
            // off here in the constructor.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        private static int getThemeResId(Context context, int themeId) {
            return themeId;
        }

        // 贴底、全宽、透明背景显示
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Window window = getWindow();
            if (window == null) {
                return;
            }

            // Pins the window to the bottom of the screen, at full width and as tall as its
            // content. The transparent background leaves the sheet layout's own drawable as the
            // only visible backdrop.
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

    }


    public interface OnCallback {
        void onSuccess();
    }
}
