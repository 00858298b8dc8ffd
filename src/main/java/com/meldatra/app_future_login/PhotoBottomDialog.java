/*
 * Offers a bottom sheet for choosing how to supply a picture: camera, gallery, cancel and, when
 * type is 2, handwriting. The constructor copies text, type and targetPath into the fragment
 * arguments, and onCreate reads them back, so a sheet re-created by the framework gets the same
 * values. BaseBottomDialog's onViewCreated inflates photo_select_dialog first; this class then
 * wires the buttons. Each choice dismisses the sheet before handing over to the PhotoManagerEx
 * singleton or a WritePadDialog.
 */
package com.meldatra.app_future_login;

import android.os.Bundle;
import android.view.View;

import com.wellebex.khylib.picture.write.WritePadDialog;

/**
 * 选择拍照、相册或手写的底部弹窗
 */
public class PhotoBottomDialog extends BaseBottomDialog {

    /**
     * A type of 2 adds the handwriting option. Any other value shows only camera, gallery and
     * cancel.
     */
    public String text;
    public int type;
    public String targetPath;

    /**
     * Used by the framework when it re-creates a shown sheet; onCreate reads the fields back from
     * the arguments.
     */
    public PhotoBottomDialog() {
    }

    public PhotoBottomDialog(String text, int type, String targetPath) {
        this.text = text;
        this.type = type;
        this.targetPath = targetPath;
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putInt("type", type);
        args.putString("targetPath", targetPath);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, which holds for sheets built with the three-argument
        // constructor. The argument values replace whatever the fields held, and a missing type
        // reads as 0.
        text = getArguments().getString("text");
        type = getArguments().getInt("type");
        targetPath = getArguments().getString("targetPath");
    }

    public static PhotoBottomDialog newInstance(String text, int type, String targetPath) {
        return new PhotoBottomDialog(text, type, targetPath);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.photo_select_dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The super call inflates the layout into body_container, so the lookups below find its
        // buttons through view.
        super.onViewCreated(view, savedInstanceState);
        View btnCamera = view.findViewById(R.id.btn_Camera);
        View btnGallery = view.findViewById(R.id.btn_Gallery);
        View btnWrite = view.findViewById(R.id.btn_write);
        View btnCancel = view.findViewById(R.id.btn_Cancel);
        if (type == 2) { //手写
            View photoLine = view.findViewById(R.id.photo_line);
            // In handwriting mode, the gallery button gets a different background and the
            // separator line and write button appear. In other modes they keep their layout
            // defaults.
            btnGallery.setBackgroundResource(R.drawable.photo_zhijiao_selector);
            photoLine.setVisibility(View.VISIBLE);
            btnWrite.setVisibility(View.VISIBLE);
            btnWrite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // The pad is created on PhotoManagerEx's static activity and reports through
                    // the singleton's writePadResult.
                    WritePadDialog writePadDialog = new WritePadDialog(PhotoManagerEx.activity);
                    writePadDialog.setWritePadResult(PhotoManagerEx.getInstance().writePadResult);
                    writePadDialog.show();
                }
            });
        }

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // targetPath is stored on the singleton just before takePicture, so the capture
                // call sees this sheet's path. The gallery choice passes no path.
                PhotoManagerEx.getInstance().picturePath = targetPath;
                PhotoManagerEx.getInstance().takePicture();
            }
        });

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                PhotoManagerEx.getInstance().libPicture();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
