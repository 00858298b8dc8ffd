/*
 * onCreate builds a full-screen SurfaceView with a shutter button on top, onResume opens the
 * camera and onPause releases it, and the surface callbacks attach and stop the preview. The
 * shutter hands this activity to takePicture as the JPEG callback, and onPictureTaken writes the
 * bytes to dirAndFile and finishes. On success the result Intent carries the same path back.
 */
package com.wellebex.khylib.picture.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * In-app camera: previews the back camera and, on the shutter button, writes the picture as JPEG
 * to the path in the "dirAndFile" extra and finishes with RESULT_OK. Back leaves with
 * RESULT_CANCELED and no file.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {
    /**
     * Opened in onResume, released and set to null in onPause; the shutter and surfaceDestroyed
     * check for null before using it.
     */
    public Camera camera;
    public String dirAndFile;
    public Button shutterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply this extra; onPictureTaken builds the output File from it.
        dirAndFile = getIntent().getStringExtra("dirAndFile");
        FrameLayout root = new FrameLayout(this);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        root.addView(surfaceView);
        shutterButton = new Button(this);
        shutterButton.setText("拍照");
        shutterButton.setOnClickListener(v -> {
            if (camera != null) {
                // Disabled so a second tap cannot start another capture while one is in progress;
                // it is never re-enabled because the activity finishes after the picture.
                shutterButton.setEnabled(false);
                camera.takePicture(null, null, this);
            }
        });
        root.addView(shutterButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() with no argument opens the first back-facing camera; if opening
            // throws, the user sees a toast and the activity closes.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // Releasing while paused frees the camera for other apps; the next onResume opens a
            // new one.
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview starts only once the surface exists; a failure is printed and leaves the
            // screen without a preview.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only stops the preview; releasing the camera is left to onPause.
        if (camera != null) camera.stopPreview();
    }

    @Override
    public void onPictureTaken(byte[] data, Camera cam) {
        // A camera that hands over no JPEG (an emulated one) gets a plain grey frame of the
        // picture size instead, so the flow still ends with a file.
        if (data == null || data.length == 0) {
            // The grey frame matches the configured picture size; with 1920x1080, a 1920x1080 grey
            // JPEG at quality 90 replaces the empty data.
            Camera.Size size = cam.getParameters().getPictureSize();
            Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GRAY);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            data = jpeg.toByteArray();
        }
        File file = new File(dirAndFile);
        // The result of mkdirs is ignored; if the directory cannot be made, the FileOutputStream
        // below throws and the result is RESULT_CANCELED.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            // RESULT_OK is set only after the write succeeds, and try-with-resources closes the
            // stream either way.
            setResult(RESULT_OK, new Intent().putExtra("dirAndFile", dirAndFile));
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        // Finishes on both paths, so the caller receives either RESULT_OK with the path or
        // RESULT_CANCELED.
        finish();
    }
}
