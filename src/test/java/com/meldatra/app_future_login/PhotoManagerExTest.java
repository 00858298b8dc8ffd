/*
 * Tests the manager a host activity uses to capture, pick or sign an image, and to turn activity
 * results back into paths or Base64 by request code. setUp nulls the static singleton and the
 * shared dialog status, then calls initInstance on a fresh Host, so each test starts clean. Sheets
 * and permission dialogs are driven by clicking their views and then idling the main looper.
 * Started intents are read from the shadow activity. The codes seen are 9990 for the camera, 9991
 * for the album and 9992 for the scanner. Confirming the explanation shown after a denied
 * permission check requests permissions with code 7700, 7703 or 7704.
 */
package com.meldatra.app_future_login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.wellebex.khylib.picture.activity.CameraActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoManagerExTest {

    /** A plain page host, as the account-opening activity hosts the manager. */
    public static class Host extends AppCompatActivity {
    }

    private Host host;
    private PhotoManagerEx manager;
    private Application app;

    @Before
    public void setUp() {
        // instance and dialogStatus are static, so both are reset to keep one test's manager and
        // open-sheet records out of the next.
        PhotoManagerEx.instance = null;
        BaseBottomDialog.dialogStatus.clear();
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(Host.class).setup().get();
        manager = PhotoManagerEx.initInstance(host);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling commits the fragment transaction so that the sheet can be found by its class-name
     * tag. The cast and the isShowing check fail if the sheet did not open.
     */
    private PhotoBottomDialog showSheet(String name, int type) {
        manager.photoSelectDialog(name, type);
        idle();
        PhotoBottomDialog sheet = (PhotoBottomDialog) host.getFragmentManager().findFragmentByTag(PhotoBottomDialog.class.getName());
        assertTrue(sheet.getDialog().isShowing());
        return sheet;
    }

    /**
     * Idles after the click so that a dismissal or started activity is recorded before the caller
     * asserts.
     */
    private void click(PhotoBottomDialog sheet, int id) {
        sheet.getView().findViewById(id).performClick();
        idle();
    }

    @Test
    public void photoSelectDialogButtons() {
        // Both permissions are granted first, so the camera and gallery buttons start their
        // activities instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // camera, type 0: the system camera writes to a FileProvider Uri of ".../img/front.jpg"
        PhotoBottomDialog sheet = showSheet("front", 0);
        // Type 0 hides the write button; type 2 below shows it.
        assertEquals(android.view.View.GONE, sheet.getView().findViewById(R.id.btn_write).getVisibility());
        click(sheet, R.id.btn_Camera);
        // Choosing an action closes the sheet, and its status entry becomes false.
        assertFalse(BaseBottomDialog.dialogStatus.get(PhotoBottomDialog.class.getName()));
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(9990, started.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a FileProvider content Uri whose path ends in img/<name>.jpg, built from
        // the name given to photoSelectDialog.
        assertEquals("content://com.nordevan.meldatra.cfmmc.fileprovider/external_files/img/front.jpg", out.toString());
        // The provider derives image/jpeg from the .jpg extension of the target file.
        assertEquals("image/jpeg", app.getContentResolver().getType(out));
        // The data intent is null, so the 9990 result comes from the remembered target path: the
        // capture was written straight to that file.
        assertEquals(FileUtils.getExternalDirectory(app) + "/img/front.jpg", manager.getResultByData(9990, Activity.RESULT_OK, null));

        // gallery
        click(showSheet("front", 0), R.id.btn_Gallery);
        started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(9991, started.requestCode);
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());

        // write pad (type 2) hands the drawing to the manager's WritePadResult
        final android.graphics.Bitmap[] signed = new android.graphics.Bitmap[1];
        // The callback is set before the pad opens; the pad's OK button hands its bitmap to it.
        manager.setWritePadResult(bitmap -> signed[0] = bitmap);
        sheet = showSheet("sign", 2);
        // For type 2 the photo_line divider is visible as well.
        assertEquals(android.view.View.VISIBLE, sheet.getView().findViewById(R.id.photo_line).getVisibility());
        click(sheet, R.id.btn_write);
        WritePadDialog pad = (WritePadDialog) ShadowDialog.getLatestDialog();
        assertTrue(pad.isShowing());
        // OK delivers a non-null bitmap even though nothing was drawn, and it closes the pad.
        pad.okButton.performClick();
        assertNotNull(signed[0]);
        assertFalse(pad.isShowing());

        // cancel only closes
        sheet = showSheet("front", 0);
        click(sheet, R.id.btn_Cancel);
        // After Cancel, getDialog may already be null, hence the null check before isShowing.
        assertFalse(sheet.getDialog() != null && sheet.getDialog().isShowing());
        // Nothing was started, so Cancel neither takes a picture nor opens the album.
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        // rotated, the framework re-creates the sheet with its type and target
        ActivityController<Host> rotated = Robolectric.buildActivity(Host.class).setup();
        PhotoManagerEx.initInstance(rotated.get()).photoSelectDialog("sign", 2);
        idle();
        rotated.recreate();
        idle();
        sheet = (PhotoBottomDialog) rotated.get().getFragmentManager().findFragmentByTag(PhotoBottomDialog.class.getName());
        assertEquals(android.view.View.VISIBLE, sheet.getView().findViewById(R.id.btn_write).getVisibility());
        // targetPath still points at img/sign.jpg under the external directory, which shows that
        // the name passed before recreate survives it.
        assertEquals(FileUtils.getExternalDirectory(app) + "/img/sign.jpg", sheet.targetPath);
    }

    @Test
    public void takePictureAsksForCameraThenStartsCamera() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // With the camera denied, takePicture returns -1, starts nothing and shows an explanation
        // dialog whose title names the camera.
        assertEquals(-1, manager.takePicture("/x/img/a.jpg", 1));
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        NormalDialog dialog = (NormalDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.titleView.getText().toString().contains("相机"));
        // The system request, code 7700, is only issued once the explanation dialog is confirmed.
        dialog.okButton.performClick();
        assertEquals(7700, shadowOf(host).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        String path = FileUtils.getExternalDirectory(app) + "/img/id1.jpg";
        // Once the permission is granted, the same call returns 9990. With type 1 it starts the
        // library's CameraActivity with the path in dirAndFile, where the type-0 sheet used the
        // system capture intent.
        assertEquals(9990, manager.takePicture(path, 1));
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(path, started.intent.getStringExtra("dirAndFile"));
        assertEquals(path, manager.getResultByData(9990, Activity.RESULT_OK, null));
    }

    @Test
    public void cameraWritesJpegThatComesBackAsBase64() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        String path = FileUtils.getExternalDirectory(app) + "/img/id2.jpg";
        manager.takePicture(path, 1);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        // The captured intent is replayed into a real CameraActivity. Its shutter click writes the
        // file, finishes the activity and sets RESULT_OK.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        camera.shutterButton.performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // getImageResultByData reads the file at the remembered path and returns it as Base64. The
        // size and quality arguments are 800, 600 and 80. The first two decoded bytes, 0xFF and
        // 0xD8, are the JPEG start-of-image marker.
        String base64 = manager.getImageResultByData(9990, Activity.RESULT_OK, null, 800, 600, 80);
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // a new capture removes the old file first; cancelled, the result is "-1"
        manager.takePicture(path, 1);
        // A retake deletes the earlier capture before the camera runs, so a cancelled retake
        // yields "-1" instead of the old image.
        assertFalse(new File(path).exists());
        assertEquals("-1", manager.getImageResultByData(9990, Activity.RESULT_CANCELED, null, 800, 600, 80));
    }

    @Test
    public void libPictureAndQrCodeStartTheirPages() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        // With both permissions denied, libPicture and qrCode each return -1. Confirming each
        // explanation dialog requests permissions with 7703 and 7704 respectively.
        assertEquals(-1, manager.libPicture());
        ((NormalDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
        assertEquals(7703, shadowOf(host).getLastRequestedPermission().requestCode);
        assertEquals(-1, manager.qrCode());
        ((NormalDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
        assertEquals(7704, shadowOf(host).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        // Once granted, each returns the request code of the page it started: 9991 for the album
        // and 9992 for the scanner.
        assertEquals(9991, manager.libPicture());
        assertEquals(9991, shadowOf(host).getNextStartedActivityForResult().requestCode);
        assertEquals(9992, manager.qrCode());
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());

        // Android 6 to 12 have no READ_MEDIA_IMAGES: the album asks for and runs on READ_EXTERNAL_STORAGE
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 32);
        try {
            shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
            assertEquals(-1, manager.libPicture());
            ((NormalDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
            // At level 32 the request names READ_EXTERNAL_STORAGE alone.
            assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, shadowOf(host).getLastRequestedPermission().requestedPermissions);
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            assertEquals(9991, manager.libPicture());
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void resultsByCodeAndOnlyJpgBecomesBase64() throws Exception {
        // With null data, 9991 and 9992 give an empty string rather than null, and so does a code
        // the manager does not know.
        assertEquals("", manager.getResultByData(9991, Activity.RESULT_OK, null));
        assertEquals("", manager.getResultByData(9992, Activity.RESULT_OK, null));
        assertEquals("", manager.getResultByData(1234, Activity.RESULT_OK, new Intent()));
        // For 9992 the result is the intent's result extra, unchanged.
        assertEquals("hello", manager.getResultByData(9992, Activity.RESULT_OK, new Intent().putExtra("result", "hello")));
        // The scanner code never yields an image, so the image variant answers "-1" even when a
        // result extra is present.
        assertEquals("-1", manager.getImageResultByData(9992, Activity.RESULT_OK, new Intent().putExtra("result", "x"), 800, 600, 80));

        File dir = app.getCacheDir();
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        String[] names = {"a.JPG", "b.jpg.png", "c.png", "d.jpeg"};
        // Every file holds real JPEG bytes, so only the name decides the outcome. a.JPG and
        // b.jpg.png are converted, while c.png and d.jpeg give "-1": names containing jpg in any
        // case pass.
        boolean[] base64 = {true, true, false, false};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                frame.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            }
            Intent picked = new Intent().setData(Uri.fromFile(file));
            // For 9991 the result is the path of the picked file Uri.
            assertEquals(file.getPath(), manager.getResultByData(9991, Activity.RESULT_OK, picked));
            // The file name is the assertion message, so a failing case names itself.
            assertEquals(names[i], base64[i], !"-1".equals(manager.getImageResultByData(9991, Activity.RESULT_OK, picked, 800, 600, 80)));
        }
        // an empty file is no picture
        File empty = new File(dir, "e.jpg");
        empty.createNewFile();
        // A zero-length .jpg passes the name rule but still gives "-1".
        assertEquals("-1", manager.getImageResultByData(9991, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)), 800, 600, 80));
    }
}
