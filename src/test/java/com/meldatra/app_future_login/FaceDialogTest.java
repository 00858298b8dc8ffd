/*
 * Drives the agreement sheet inside a Robolectric host activity. Only one sheet per class-name key
 * may be open at a time. OK only shows a toast until the checkbox is ticked; a ticked OK runs the
 * callback once, closes the sheet and marks its status entry false. The main looper is idled after
 * each show and click so that fragment transactions and dismissals take effect before the
 * assertions.
 */
package com.meldatra.app_future_login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FaceDialogTest {

    @Test
    public void agreementSheet() {
        PhotoManagerExTest.Host host = Robolectric.buildActivity(PhotoManagerExTest.Host.class).setup().get();
        // dialogStatus is static and outlives earlier tests, so it is emptied before the first
        // show.
        FaceDialog.dialogStatus.clear();
        int[] calls = new int[1];
        FaceDialog face = new FaceDialog(() -> calls[0]++);
        face.show(host.getSupportFragmentManager());
        FaceDialog second = new FaceDialog(() -> calls[0] += 100);
        second.show(host.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        // The second sheet shares the first's class-name key while the first is open, so it is
        // never added and its +100 callback cannot fire; calls therefore stays at 0 or 1, never
        // 100 or more.
        assertFalse(second.isAdded());
        Dialog dialog = face.getDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("请先勾选同意 《人脸识别服务协议》", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0, calls[0]);

        ((CheckBox) dialog.findViewById(R.id.select)).setChecked(true);
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls[0]);
        assertFalse(dialog.isShowing());
        // The entry stays in the map with false after the sheet closes; it is not removed.
        assertFalse(FaceDialog.dialogStatus.get(FaceDialog.class.getName()));

        // rotated, the framework re-creates the dialog without its callback, and it closes
        ActivityController<PhotoManagerExTest.Host> rotated = Robolectric.buildActivity(PhotoManagerExTest.Host.class).setup();
        new FaceDialog(() -> calls[0]++).show(rotated.get().getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        rotated.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rotated.get().getFragmentManager().findFragmentByTag(FaceDialog.class.getName()));
    }
}
