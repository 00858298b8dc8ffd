/*
 * Exercises TokenManager against the base class's local server, calling each operation in its
 * blocking form and in its listener form through await. UserManager joins in where a signed-up
 * user or a lock check is needed. The tests cover seed creation, update and listing, PIN checks
 * and the five-try lockout, and PIN changes. They also cover what gets logged and how OTPs vary
 * with time, step, digits, challenge and algorithm.
 */
package cn.com.brivotia.mobile.android.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenManagerTest extends ImsTestBase {
    /**
     * Fixed OTP time in seconds. 1,699,999,990 is 30 × 56,666,666 + 10, so T through T + 19 share
     * one 30-second window and T + 20 starts the next.
     */
    private static final long T = 1_699_999_990L; // a multiple of 30 plus 10

    @Test
    public void everyTokenOperationInBothForms() throws Exception {
        TokenManager tm = new TokenManager(context);
        UserManager um = new UserManager(context);
        // requestSeed reports the new seed's ID in its description, so two calls give carol two
        // seeds.
        String id1 = tm.requestSeed("carol", "1234").getResultDesc();
        String id2 = await(l -> tm.requestSeed("carol", "1234", l)).getResultDesc();
        assertEquals(new HashSet<>(Arrays.asList(id1, id2)), tm.getSeedIDs("carol"));
        assertTrue(tm.isSeedExist("carol") && tm.isSeedExistWithID("carol", id1) && !tm.isSeedExistWithID("carol", "x"));
        assertEquals("000000", tm.verifyPIN("carol", "1234").getResultID());
        assertEquals("000000", await(l -> tm.verifyPIN("carol", "1234", l)).getResultID());

        // The arguments after the PIN are the algorithm, the time in seconds, the challenge, the
        // digit count and the time step in seconds.
        String otp = tm.getOTP("carol", "1234", "SHA1", T, "", 6, 30).getResultDesc();
        assertEquals(6, otp.length());
        assertEquals(otp, await(l -> tm.getOTP("carol", "1234", "SHA1", T, "", 6, 30, l)).getResultDesc());
        // getOTP uses the current (latest) seed.
        assertEquals(otp, await(l -> tm.getOTPWithSeed("carol", id2, "1234", "SHA1", T, "", 6, 30, l)).getResultDesc());
        String otp1 = await(l -> tm.getOTPWithSeed("carol", id1, "1234", "SHA1", T, "", 6, 30, l)).getResultDesc();
        assertNotEquals(otp, otp1);

        // Both forms of updateSeed replace the current seed.
        assertEquals(id2, await(l -> tm.updateSeed("carol", "1234", l)).getResultDesc());
        String updated = tm.getOTP("carol", "1234", "SHA1", T, "", 6, 30).getResultDesc();
        assertNotEquals(otp, updated);
        assertEquals(id2, tm.updateSeed("carol", "1234").getResultDesc());
        assertNotEquals(updated, tm.getOTP("carol", "1234", "SHA1", T, "", 6, 30).getResultDesc());
        assertEquals(2, tm.getSeedIDs("carol").size());

        // changePIN keeps the seeds: the same OTP under the new PIN; the old PIN no longer opens them.
        assertEquals("000000", tm.changePIN("carol", "1234", "5678").getResultID());
        assertEquals("IE1010", tm.verifyPIN("carol", "1234").getResultID());
        assertEquals(otp1, await(l -> tm.getOTPWithSeed("carol", id1, "5678", "SHA1", T, "", 6, 30, l)).getResultDesc());
        assertEquals("000000", await(l -> tm.changePIN("carol", "5678", "9999", l)).getResultID());
        // 5678 was replaced by 9999 on the line above, so it is now a wrong PIN.
        assertEquals("IE1010", await(l -> tm.changePIN("carol", "5678", "1111", l)).getResultID());
        assertEquals(otp1, await(l -> tm.getOTPWithSeed("carol", id1, "9999", "SHA1", T, "", 6, 30, l)).getResultDesc());

        // The server takes the current OTP of the user's seed as the dynamic password for an email update.
        um.signUp("carol", "carol-pass-3");
        // Uses the real clock rather than T so the OTP falls in the window the server checks. A
        // null challenge gives the same OTP as an empty one.
        String now = tm.getOTP("carol", "9999", "SHA1", System.currentTimeMillis() / 1000, null, 6, 30).getResultDesc();
        assertEquals("000000", um.updateUserEmail("carol", now, "c2@example.com").getResultID());
        assertEquals("c2@example.com", um.getEmail("carol"));

        assertEquals("0", tm.getStatusOnLine("carol").getResultDesc());
        assertEquals("0", await(l -> tm.getStatusOnLine("carol", l)).getResultDesc());

        assertTrue(tm.clearTokenData("carol"));
        assertFalse(tm.isSeedExist("carol"));
        assertTrue(tm.getSeedIDs("carol").isEmpty());
    }

    @Test
    public void verifyCodeMappingAndPinLockout() throws Exception {
        TokenManager tm = new TokenManager(context);
        UserManager um = new UserManager(context);
        // An empty user name or an empty PIN gives IE1013 in both forms.
        assertEquals("IE1013", tm.verifyPIN("", "1234").getResultID());
        assertEquals("IE1013", await(l -> tm.requestSeed("alice", "", l)).getResultID());
        // No seed exists for alice on this device yet, which gives IE1044. The static
        // IMSError.errCode is then expected to still read -1.
        assertEquals("IE1044", tm.verifyPIN("alice", "1234").getResultID());
        assertEquals(-1, IMSError.errCode);
        assertEquals("IE2001", tm.requestSeed("nobody", "1234").getResultID());

        um.signUp("alice", "alice-pass-1");
        tm.requestSeed("alice", "1234");
        // Each wrong PIN gives IE1010 with the tries left in the description. The first says 4 and
        // the fourth says 1, so a user has five tries.
        for (int left = 4; left >= 1; left--) {
            Result wrong = tm.verifyPIN("alice", "0000");
            assertEquals("IE1010", wrong.getResultID());
            assertEquals(String.valueOf(left), wrong.getResultDesc());
        }
        // A right PIN resets the tries.
        assertEquals("000000", tm.verifyPIN("alice", "1234").getResultID());
        // After the reset these four wrong tries leave exactly one, which the next call uses up.
        for (int i = 0; i < 4; i++) {
            tm.verifyPIN("alice", "0000");
        }
        // The last try used up locks the user on the server and on the device.
        assertEquals("000000", await(l -> tm.verifyPIN("alice", "0000", l)).getResultID());
        assertTrue(um.isLocked("alice"));
        assertEquals("1", tm.getStatusOnLine("alice").getResultDesc());
        // Once the user is locked, PIN checks and OTPs give IE1045 and a new seed request gives
        // IE2003, even with the right PIN.
        assertEquals("IE1045", tm.verifyPIN("alice", "1234").getResultID());
        assertEquals("IE1045", tm.getOTP("alice", "1234", "SHA1", T, "", 6, 30).getResultID());
        assertEquals("IE2003", tm.requestSeed("alice", "1234").getResultID());

        // Unlocked, the user has the tries back: the right PIN keeps the user unlocked.
        assertEquals("000000", um.unLockUser("alice", "alice-pass-1").getResultID());
        assertFalse(um.isLocked("alice"));
        assertEquals("000000", tm.verifyPIN("alice", "1234").getResultID());
        assertFalse(um.isLocked("alice"));
        assertEquals("0", tm.getStatusOnLine("alice").getResultDesc());
    }

    /** An empty user name, or no listener, is logged without the PIN. */
    @Test
    public void emptyArgumentLogLeavesPinOut() throws Exception {
        TokenManager tm = new TokenManager(context);
        List<String> logged = new ArrayList<>();
        // IMSSdk.mLogger is static, so the filter catches every record logged by the calls below.
        // Each list entry is the text of one record's parameters.
        IMSSdk.mLogger.setFilter(r -> logged.add(Arrays.toString(r.getParameters())));
        assertEquals("IE1013", tm.verifyPIN("", "5731").getResultID());
        assertEquals("IE1013", await(l -> tm.verifyPIN("", "5731", l)).getResultID());
        // The listener is null and the result is not awaited, yet this call still adds one of the
        // three records.
        tm.verifyPIN("carol", "5731", null);
        // Removes the filter so that later logging in the run is not captured into this list.
        IMSSdk.mLogger.setFilter(null);
        assertEquals(3, logged.size());
        assertFalse(logged.toString(), logged.toString().contains("5731"));
    }

    @Test
    public void otpDigitsStepChallengeAndAlgorithm() throws Exception {
        TokenManager tm = new TokenManager(context);
        tm.requestSeed("bob", "1234");
        String a = tm.getOTP("bob", "1234", "SHA1", T, "", 8, 30).getResultDesc();
        assertTrue(a.matches("\\d{8}"));
        // The OTP is unchanged here: HmacSHA1 is taken as SHA1, a null challenge as an empty one,
        // and T + 19 is still in T's 30-second window.
        assertEquals(a, tm.getOTP("bob", "1234", "HmacSHA1", T + 19, null, 8, 30).getResultDesc());
        assertNotEquals(a, tm.getOTP("bob", "1234", "SHA1", T + 20, "", 8, 30).getResultDesc());
        // A 60-second step gives a different counter: 1,699,999,990 / 60 is 28,333,333, against
        // 56,666,666 for 30 seconds.
        assertNotEquals(a, tm.getOTP("bob", "1234", "SHA1", T, "", 8, 60).getResultDesc());
        assertNotEquals(a, tm.getOTP("bob", "1234", "SHA1", T, "1357", 8, 30).getResultDesc());
        // The 6-digit OTP is the last six digits of the 8-digit one, as the same number is cut to
        // fewer digits; 12345678 would give 345678.
        assertTrue(a.endsWith(tm.getOTP("bob", "1234", "SHA1", T, "", 6, 30).getResultDesc()));
        String sm3 = tm.getOTP("bob", "1234", "SM3", T, "", 6, 30).getResultDesc();
        assertEquals(sm3, tm.getOTP("bob", "1234", "sm3", T, "", 6, 30).getResultDesc());
        assertTrue(tm.getOTP("bob", "1234", "SHA256", T, "", 6, 30).getResultDesc().matches("\\d{6}"));
        // Three digits, a zero step and MD5 are each refused with IE1046.
        assertEquals("IE1046", tm.getOTP("bob", "1234", "SHA1", T, "", 3, 30).getResultID());
        assertEquals("IE1046", tm.getOTP("bob", "1234", "SHA1", T, "", 6, 0).getResultID());
        assertEquals("IE1046", tm.getOTP("bob", "1234", "MD5", T, "", 6, 30).getResultID());
    }
}
