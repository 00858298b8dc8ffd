/*
 * Exercises UserManager against the base class's local server, in blocking and listener forms. The
 * first test covers sign-up, user attributes, lock and unlock, email updates, new users, QR sign
 * codes and deletion. The second covers bad input, server refusals and the codes returned once the
 * server is stopped. qrText decodes a returned bitmap with ZXing so that the image can be compared
 * with the text in the result's description.
 */
package cn.com.brivotia.mobile.android.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import cn.com.brivotia.mobile.android.IMSUserAction;
import cn.com.brivotia.mobile.android.result.Result;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest extends ImsTestBase {

    /**
     * Checks that the bitmap is side pixels wide, copies side × side pixels with row stride side,
     * and decodes them as a QR code; ZXing throws if it finds none.
     */
    private static String qrText(Result result, int side) throws Exception {
        Bitmap bitmap = (Bitmap) result.getResultObject();
        assertEquals(side, bitmap.getWidth());
        int[] pixels = new int[side * side];
        bitmap.getPixels(pixels, 0, side, 0, 0, side, side);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(side, side, pixels)))).getText();
    }

    @Test
    public void everyUserOperationInBothForms() throws Exception {
        UserManager um = new UserManager(context);
        assertEquals("000000", um.signUp("alice", "alice-pass-1").getResultID());
        assertEquals("000000", await(l -> um.signUp("bob", "bob-pass-2", l)).getResultID());
        // Compared as sets, so the order of getSignedUsers does not matter.
        assertEquals(new HashSet<>(Arrays.asList("alice", "bob")), new HashSet<>(um.getSignedUsers()));
        // signUp only passes a name and password, so the email, mobile number and real name come
        // from the server's user file.
        assertEquals("alice@example.com", um.getEmail("alice"));
        assertEquals("13800000002", um.getMobileNo("bob"));
        assertEquals("Alice Zhang", um.getRealName("alice"));
        assertFalse(um.isCertUser("alice") || um.isTokenUser("alice") || um.isLocked("alice"));

        // lockUser needs no password, but unLockUser does. Status "1" means locked and "0"
        // unlocked.
        assertEquals("000000", um.lockUser("alice").getResultID());
        assertTrue(um.isLocked("alice"));
        assertEquals("1", um.getStatusOnLine("alice").getResultDesc());
        assertEquals("000000", await(l -> um.unLockUser("alice", "alice-pass-1", l)).getResultID());
        assertFalse(um.isLocked("alice"));
        assertEquals("0", await(l -> um.getStatusOnLine("alice", l)).getResultDesc());
        assertEquals("000000", await(l -> um.lockUser("bob", l)).getResultID());
        assertTrue(um.isLocked("bob"));
        assertEquals("000000", um.unLockUser("bob", "bob-pass-2").getResultID());
        assertFalse(um.isLocked("bob"));

        // The second argument is the account password here; TokenManagerTest passes the user's
        // current OTP in that place instead.
        assertEquals("000000", um.updateUserEmail("alice", "alice-pass-1", "a2@example.com").getResultID());
        assertEquals("a2@example.com", um.getEmail("alice"));
        assertEquals("000000", await(l -> um.updateUserEmail("bob", "bob-pass-2", "b2@example.com", l)).getResultID());
        assertEquals("b2@example.com", um.getEmail("bob"));

        // The arguments are name, password, email, mobile number, then two ints. Both users
        // created this way report as cert users.
        assertEquals("000000", um.newUser("dave", "dave-pw", "d@example.com", "13900000004", 1, 1).getResultID());
        assertEquals("000000", await(l -> um.newUser("erin", "erin-pw", "e@example.com", "13900000005",
                IMSUserAction.USER_TYPE_SM2, 2, l)).getResultID());
        assertTrue(um.isCertUser("dave") && um.isCertUser("erin") && !um.isTokenUser("erin"));
        assertEquals("d@example.com", um.getEmail("dave"));
        assertTrue(um.getSignedUsers().containsAll(Arrays.asList("dave", "erin")));
        // Creating an existing user name again gives IE2004.
        assertEquals("IE2004", um.newUser("dave", "x", "", "", 1, 1).getResultID());

        // The description holds the encoded text, beginning with the app name and the user. The
        // bitmap, 200 pixels wide, must decode to exactly that text.
        Result code = um.getSignCode("alice", "meldatra", 200);
        assertTrue(code.getResultDesc().startsWith("meldatra|alice|"));
        assertEquals(code.getResultDesc(), qrText(code, 200));
        Result code2 = await(l -> um.getSignCode("dave", "meldatra", 180, l));
        assertEquals(code2.getResultDesc(), qrText(code2, 180));

        assertTrue(um.deleteUser("bob"));
        assertFalse(um.getSignedUsers().contains("bob"));
        assertNull(um.getEmail("bob"));
        assertFalse(um.deleteUser("bob"));
    }

    @Test
    public void badInputServerRefusalsAndServerDown() throws Exception {
        UserManager um = new UserManager(context);
        // An empty user, a null password and a zero QR size each give IE1013.
        assertEquals("IE1013", um.signUp("", "pw").getResultID());
        assertEquals("IE1013", await(l -> um.signUp("alice", null, l)).getResultID());
        assertEquals("IE1013", um.getSignCode("alice", "app", 0).getResultID());
        assertEquals("IE2002", um.signUp("alice", "wrong").getResultID());
        assertEquals("IE2001", await(l -> um.lockUser("nobody", l)).getResultID());
        // None of the refused sign-ups left a user on the device.
        assertTrue(um.getSignedUsers().isEmpty());
        // A locked user cannot sign up or get a sign code until unlocked with its password.
        um.lockUser("carol");
        assertEquals("IE2003", um.signUp("carol", "carol-pass-3").getResultID());
        assertEquals("IE2003", um.getSignCode("carol", "app", 100).getResultID());
        assertEquals("IE2002", um.unLockUser("carol", "wrong").getResultID());
        assertEquals("000000", um.unLockUser("carol", "carol-pass-3").getResultID());
        assertEquals("000000", um.signUp("carol", "carol-pass-3").getResultID());

        server.stop();
        // The blocking forms get no reply and answer IE1015; the listener forms get their transport codes.
        assertEquals("IE1015", um.signUp("alice", "alice-pass-1").getResultID());
        assertEquals("IE1026", await(l -> um.signUp("alice", "alice-pass-1", l)).getResultID());
        assertEquals("IE1049", await(l -> um.getStatusOnLine("alice", l)).getResultID());
        assertEquals("IE1027", await(l -> um.lockUser("alice", l)).getResultID());
        assertEquals("IE1007", await(l -> um.getSignCode("alice", "app", 100, l)).getResultID());
        // With the server down, isLocked is still expected to answer false for carol, who was left
        // unlocked above.
        assertFalse(um.isLocked("carol"));
    }
}
