/*
 * Builds a non-cancelable message dialog with a title, a text and one confirm button. It is
 * configured through the nested Builder's chained setters and assembled in create. In permission
 * mode the title is composed around des, and the text is chosen from three fixed explanations
 * keyed by msg; an unknown key leaves msg itself as the text. The views are built in code and kept
 * as public fields, so callers can restyle them after create.
 */
package com.wellebex.khylib.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A one-button message dialog. Type 5 explains a permission: msg is the key of what it is for
 * ("camera", "cameraStore", "lib") and des the permission's name; other types show des as the
 * title and msg as the text.
 */
public class NormalDialog extends Dialog {
    /**
     * The only type value create tests for; any other value, including the default 0, shows des
     * and msg unchanged.
     */
    public static final int TYPE_PERMISSION = 5;

    public TextView titleView;
    public TextView msgView;
    public Button okButton;

    public NormalDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String msg = "";
        private String des = "";
        private String ok = "OK";
        private int type;
        private DialogInterface.OnClickListener okListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMsg(String msg) { this.msg = msg; return this; }

        public Builder setDes(String des) { this.des = des; return this; }

        public Builder setOk(String ok) { this.ok = ok; return this; }

        public Builder setType(int type) { this.type = type; return this; }

        public Builder setOkListener(DialogInterface.OnClickListener okListener) { this.okListener = okListener; return this; }

        public NormalDialog create() {
            final NormalDialog dialog = new NormalDialog(context);
            // Outside permission mode des is the title and msg the body.
            String title = des;
            String text = msg;
            if (type == TYPE_PERMISSION) {
                // Plain concatenation: des "相机" gives the title "需要相机权限".
                title = "需要" + des + "权限";
                switch (msg) {
                    case "camera": text = "拍照和扫码需要使用相机，请在接下来的提示中允许。"; break;
                    case "cameraStore": text = "拍照需要使用相机并保存照片，请在接下来的提示中允许。"; break;
                    case "lib": text = "选择照片需要读取相册，请在接下来的提示中允许。"; break;
                }
            }
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // 16 dp converted to pixels; at density 3.0 that is 48 pixels of padding on each side.
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            layout.setPadding(pad, pad, pad, pad);
            dialog.titleView = new TextView(context);
            dialog.titleView.setText(title);
            dialog.titleView.setGravity(Gravity.CENTER);
            dialog.msgView = new TextView(context);
            dialog.msgView.setText(text);
            dialog.okButton = new Button(context);
            dialog.okButton.setText(ok);
            // Dismisses first and then calls the listener with this dialog and BUTTON_POSITIVE, so
            // the listener sees a closed dialog; with no listener the button only closes it.
            dialog.okButton.setOnClickListener(v -> {
                dialog.dismiss();
                if (okListener != null) okListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            });
            layout.addView(dialog.titleView);
            layout.addView(dialog.msgView);
            layout.addView(dialog.okButton);
            dialog.setContentView(layout);
            // With cancel off, the back key and outside touches do nothing, so the button is the
            // only way out.
            dialog.setCancelable(false);
            return dialog;
        }
    }
}
