/*
 * Scans for a QR code with the legacy Camera API: the camera is opened in onResume and released in
 * onPause, and the preview starts once the SurfaceView's surface exists. Each preview frame is
 * decoded in the camera callback. Frames without a code are dropped, and the first decoded text
 * ends the activity with RESULT_OK. If the camera cannot be opened, a toast is shown and the
 * activity finishes without a result.
 */
package com.wellebex.khylib.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * QR scanner: decodes the back camera's preview frames (NV21, whose first width*height bytes are
 * the luminance) until one holds a QR code, then finishes with RESULT_OK and its text in the
 * "result" extra.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public Camera camera;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() with no argument opens the first back-facing camera and throws
            // RuntimeException when it cannot.
            camera = Camera.open();
            camera.setPreviewCallback(this);
        } catch (RuntimeException e) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before release so no frame is delivered for a camera that is
            // being torn down.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Uses the camera opened in onResume; a failure here is only logged and leaves the
            // preview blank.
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
        if (camera != null) camera.stopPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The frame size comes from the current preview parameters; the source reads the full
        // frame from offset 0,0 without mirroring, so its width*height luminance bytes match the
        // NV21 layout.
        Camera.Size size = cam.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        String text;
        try {
            text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return; // no code in this frame: wait for the next one
        } finally {
            // Runs after both a hit and a miss, so each frame is decoded from a fresh reader
            // state.
            reader.reset();
        }
        // Stops further frames so a second decode cannot set the result and finish again while the
        // activity closes.
        cam.setPreviewCallback(null);
        setResult(RESULT_OK, new Intent().putExtra("result", text));
        finish();
    }
}
