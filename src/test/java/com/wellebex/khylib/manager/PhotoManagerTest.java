/*
 * Tests PhotoManager, which opens camera, gallery, signature pad and QR scanner screens from a
 * host activity and maps their results back to values. setUp resets the singleton and binds it to
 * a plain Activity, so each test starts clean. Request codes 9990, 9991 and 9992 start the camera,
 * gallery and QR screens. In the tests here, when a permission is missing the call returns -1 and
 * shows a dialog; its OK button requests permissions with codes 7700 to 7704, depending on what is
 * missing. The API-level test rewrites Build.VERSION.SDK_INT to reach older branches and restores
 * it in finally.
 */
package com.wellebex.khylib.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wellebex.khylib.R;
import com.wellebex.khylib.picture.activity.CameraActivity;
import com.wellebex.khylib.picture.activity.CardCameraActivity;
import com.wellebex.khylib.picture.write.WritePadDialog;
import com.wellebex.khylib.qrcode.CaptureActivity;
import com.wellebex.khylib.utils.FileUtils;
import com.wellebex.khylib.view.NormalDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotoManagerTest {
    private Activity host;
    private PhotoManager manager;
    private Application app;

    @Before
    public void setUp() {
        PhotoManager.instance = null;
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        manager = PhotoManager.initInstance(host);
    }

    /**
     * Each refused call first shows a NormalDialog. Clicking OK makes the manager request the
     * permission, and the request code reveals which branch ran.
     */
    private int requestedAfterDialog() {
        ((NormalDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
        return shadowOf(host).getLastRequestedPermission().requestCode;
    }

    @Test
    public void photoSelectDialogFlows() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        manager.photoSelectDialog("id1", 1);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // Sheet type 1 hides the signature button; type 2, used below, shows it along with the
        // photo_line divider.
        assertEquals(View.GONE, sheet.findViewById(R.id.btn_write).getVisibility());
        sheet.findViewById(R.id.btn_Camera).performClick();
        // Choosing an option dismisses the sheet before the next screen starts.
        assertFalse(sheet.isShowing());
        // The camera writes to the storage directory plus /img/ plus the id plus .jpg.
        String path = FileUtils.getStorageDirectory(app) + "/img/id1.jpg";
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(9990, started.requestCode);
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(path, started.intent.getStringExtra("dirAndFile"));
        // For 9990 the result is the stored target path, not anything in the intent, so null data
        // still works.
        assertEquals(path, manager.getResultByData(9990, Activity.RESULT_OK, null));

        manager.photoSelectDialog("id1", 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_Gallery).performClick();
        assertEquals(9991, shadowOf(host).getNextStartedActivityForResult().requestCode);

        Bitmap[] signed = new Bitmap[1];
        manager.setWritePadResult(bitmap -> signed[0] = bitmap);
        manager.photoSelectDialog("sign", 2);
        sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.photo_line).getVisibility());
        sheet.findViewById(R.id.btn_write).performClick();
        WritePadDialog pad = (WritePadDialog) ShadowDialog.getLatestDialog();
        // OK on the pad hands the drawn bitmap to the callback set with setWritePadResult.
        pad.okButton.performClick();
        assertNotNull(signed[0]);

        manager.photoSelectDialog("id1", 1);
        sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btn_Cancel).performClick();
        assertFalse(sheet.isShowing());
        // Cancel closes the sheet without starting any screen.
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        // For 9992 the result is the intent's "result" extra.
        assertEquals("hi", manager.getResultByData(9992, Activity.RESULT_OK, new Intent().putExtra("result", "hi")));
    }

    @Test
    public void permissionRequestsPerApiLevel() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Android 10 and up: storage is not asked for, the camera alone
        assertEquals(-1, manager.takePicture("/x/img/a.jpg", 1));
        // On the current SDK, with everything denied, the camera request uses code 7700.
        assertEquals(7700, requestedAfterDialog());
        assertEquals(-1, manager.qrCode());
        assertEquals(7704, requestedAfterDialog());
        assertEquals(-1, manager.libPicture());
        assertEquals(7703, requestedAfterDialog());
        // The gallery asks for READ_MEDIA_IMAGES at this SDK level.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(host).getLastRequestedPermission().requestedPermissions);
        int sdk = Build.VERSION.SDK_INT;
        // Setting SDK_INT to 28 takes the branches that also need storage permissions.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals(-1, manager.takePicture("/x/img/a.jpg", 1));
            // At SDK 28, code 7702 is used when both camera and storage are missing, and 7701 once
            // only the camera is granted.
            assertEquals(7702, requestedAfterDialog());
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            assertEquals(-1, manager.takePicture("/x/img/a.jpg", 1));
            assertEquals(7701, requestedAfterDialog());
            assertEquals(-1, manager.libPicture());
            assertEquals(7703, requestedAfterDialog());
            // At SDK 28 the gallery asks for READ_EXTERNAL_STORAGE instead.
            assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    shadowOf(host).getLastRequestedPermission().requestedPermissions);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // With every permission granted, the call returns its request code and starts
            // CameraActivity.
            assertEquals(9990, manager.takePicture("/x/img/a.jpg", 1));
            assertEquals(CameraActivity.class.getName(), shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());
            // Android 6: the card camera; below 6 no runtime permission is checked
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
            assertEquals(9990, manager.takePicture("/x/img/a.jpg", 1));
            assertEquals(CardCameraActivity.class.getName(), shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());
            // At SDK 21 nothing is checked at runtime, so the denied permissions do not stop
            // either call.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
            shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
            assertEquals(9991, manager.libPicture());
            assertEquals(9992, manager.qrCode());
        } finally {
            // SDK_INT is static and shared across tests, so it must be restored even when an
            // assert fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void captureActivityDecodesQrFromFrames() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(9992, manager.qrCode());
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // The frame is sized from the preview as YUV 4:2:0: w*h luminance bytes followed by half
        // as many chroma bytes.
        android.hardware.Camera.Size size = capture.camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        byte[] frame = new byte[w * h * 3 / 2];
        // A flat mid-grey frame holds no code, so the activity keeps scanning.
        java.util.Arrays.fill(frame, (byte) 128);
        shadowOf(capture.camera).invokePreviewCallback(frame);
        assertFalse(capture.isFinishing());
        BitMatrix code = new QRCodeWriter().encode("https://example.org/open?id=7", BarcodeFormat.QR_CODE, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Writes the QR code into the luminance plane only, 0 for dark modules and 255 for
                // light ones; the chroma bytes stay at 128.
                frame[y * w + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(capture.camera).invokePreviewCallback(frame);
        // A decoded frame finishes the activity with RESULT_OK, and the returned intent maps
        // through getResultByData for 9992 to the code's text.
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals("https://example.org/open?id=7", manager.getResultByData(9992, Activity.RESULT_OK, result));
    }
}
