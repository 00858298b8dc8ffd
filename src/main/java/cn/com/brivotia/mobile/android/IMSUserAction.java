/*
 * Runs the user half of each request cycle. A Begin method checks its input through params and
 * returns the request map, or null with latestResult set when input is bad. The caller sends that
 * map, and the matching Final method turns the JSON reply into a Result and, on success, updates
 * the user's JSON record in the "ims_users" preferences. newUserBegin/newUserFinal share
 * pendingKeys and signCodeBegin/signCodeFinal share bmpSideLen, so each pair must run on the same
 * instance, Begin first. Lifting a lock also restores the PIN tries through an IMSTokenAction.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.result.Result;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user steps of UserManager: each Begin step checks its input and builds the request map, each
 * Final step reads the server's reply and keeps the user's state on the device, one JSON record per
 * user name (signed, email, mobileNo, realName, certUser, tokenUser, locked, and for a certificate
 * user the certificate and its private key sealed with the password).
 */
public class IMSUserAction extends IMSAction {
    /** Certificate type of newUser: 2 is SM2 (SM3withSM2), any other is RSA 2048 (SHA256withRSA). */
    public static final int USER_TYPE_SM2 = 2;

    /** newUser's sealed private key and salt, from the Begin step to the Final step, by user name. */
    private final Map<String, String[]> pendingKeys = new HashMap<>();
    /**
     * QR side length in pixels, set by signCodeBegin and read by the next signCodeFinal; it stays
     * zero until a valid Begin, and a later Begin overwrites it.
     */
    private int bmpSideLen;
    /**
     * Token state on the same device, kept in its own "ims_tokens" preferences; here it is used
     * only to restore PIN tries when a lock is lifted.
     */
    private final IMSTokenAction tokens;

    public IMSUserAction(Context context) {
        super(context, "ims_users");
        tokens = new IMSTokenAction(context);
    }

    /**
     * Gives the stored record, or an empty object when the user has no entry or the stored text
     * does not parse, so the getters answer null or false for unknown users instead of throwing.
     * Changes made to this copy persist only through save.
     */
    private JSONObject record(String userName) {
        try {
            return new JSONObject(prefs.getString(userName, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void save(String userName, JSONObject record) {
        prefs.edit().putString(userName, record.toString()).commit();
    }

    public Map<String, String> signupBegin(String userName, String accountPassword) {
        return params("userName", userName, "password", accountPassword);
    }

    /** Keeps the signed user's information as the server gives it. */
    public Result signupFinal(JSONObject json) {
        Result result = reply(json);
        if (ok(result)) {
            // The record key comes from the reply's userName, not from the caller; missing text
            // fields are stored as empty strings and missing flags as false.
            String userName = json.optString("userName");
            JSONObject record = record(userName);
            try {
                for (String key : new String[]{"email", "mobileNo", "realName"}) {
                    record.put(key, json.optString(key));
                }
                for (String key : new String[]{"certUser", "tokenUser", "locked"}) {
                    record.put(key, json.optBoolean(key));
                }
                // getSignedUsers lists only the records that carry this flag.
                record.put("signed", true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            save(userName, record);
        }
        return result;
    }

    /** Also keeps the lock state of a user known on the device. */
    @Override
    public Result statusOnLineFinal(JSONObject json) {
        Result result = super.statusOnLineFinal(json);
        String userName = json.optString("userName");
        // Only a user already stored is updated, so a status query for an unknown name creates no
        // record, and a failed reply changes nothing.
        if (ok(result) && prefs.contains(userName)) {
            setLocked(userName, "1".equals(result.getResultDesc()));
        }
        return result;
    }

    /** A locked user who is unlocked gets the full PIN tries back. */
    private void setLocked(String userName, boolean locked) {
        JSONObject record = record(userName);
        // Tries are reset only on a change from locked to unlocked: a stored locked=true with
        // locked=false requested resets them, while locking, or unlocking a user who is not
        // locked, does not. The old value is read here, so this check must come before the put
        // below.
        if (!locked && record.optBoolean("locked")) {
            tokens.resetTries(userName);
        }
        try {
            record.put("locked", locked);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        save(userName, record);
    }

    public Map<String, String> lockBegin(String userName) {
        return params("userName", userName);
    }

    public Result lockFinal(String userName, JSONObject json) {
        Result result = reply(json);
        if (ok(result)) {
            setLocked(userName, true);
        }
        return result;
    }

    public Map<String, String> unLockBegin(String userName, String accountPassword) {
        return params("userName", userName, "password", accountPassword);
    }

    public Result unLockFinal(String userName, JSONObject json) {
        Result result = reply(json);
        if (ok(result)) {
            setLocked(userName, false);
        }
        return result;
    }

    public Map<String, String> updateEmailBegin(String userName, String accountPassword, String newEmail) {
        return params("userName", userName, "password", accountPassword, "email", newEmail);
    }

    /** The new email is the one the server's reply carries. */
    public Result updateEmailFinal(String userName, JSONObject json) {
        Result result = reply(json);
        if (ok(result)) {
            JSONObject record = record(userName);
            try {
                record.put("email", json.optString("email"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            save(userName, record);
        }
        return result;
    }

    /**
     * Makes the certificate user's key pair and PKCS#10 request (Base64 DER in "csr"); the private
     * key is sealed with the password and kept until the Final step stores it with the certificate.
     */
    public Map<String, String> newUserBegin(String userName, String password, String email, String mobileNo,
                                            int userType, int keyLevel) {
        // A null map means params has already recorded IE1013 in latestResult, so no key pair is
        // made for incomplete input.
        Map<String, String> map = params("userName", userName, "password", password);
        if (map == null) {
            return null;
        }
        try {
            BouncyCastleProvider bc = new BouncyCastleProvider();
            KeyPairGenerator generator;
            String signAlg;
            // The SM2 pair is an EC key on the sm2p256v1 curve. Both branches use the Bouncy
            // Castle provider created above, for generation and for signing the request.
            if (userType == USER_TYPE_SM2) {
                generator = KeyPairGenerator.getInstance("EC", bc);
                generator.initialize(new ECGenParameterSpec("sm2p256v1"));
                signAlg = "SM3withSM2";
            } else {
                generator = KeyPairGenerator.getInstance("RSA", bc);
                generator.initialize(2048);
                signAlg = "SHA256withRSA";
            }
            KeyPair keyPair = generator.generateKeyPair();
            // The request's subject is only CN=userName; it is signed with the new private key and
            // DER-encoded before Base64.
            byte[] csr = new JcaPKCS10CertificationRequestBuilder(
                    new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, userName).build(), keyPair.getPublic())
                    .build(new JcaContentSignerBuilder(signAlg).setProvider(bc).build(keyPair.getPrivate()))
                    .getEncoded();
            byte[] salt = random(16);
            // The private key's encoded bytes are sealed with a key derived from the password and
            // a fresh 16-byte salt. The salt is kept next to the sealed text because deriving the
            // same key again needs it. A second Begin for the same name replaces the pending
            // entry.
            pendingKeys.put(userName, new String[]{seal(deriveKey(password, salt), keyPair.getPrivate().getEncoded()), b64(salt)});
            map.put("csr", b64(csr));
        } catch (GeneralSecurityException | OperatorCreationException | java.io.IOException e) {
            // Failures in key generation, the request or sealing escape as unchecked exceptions
            // rather than as a Result.
            throw new IllegalStateException(e);
        }
        // Email and mobile number are optional and null is sent as an empty string, whereas params
        // requires userName and password.
        map.put("email", email == null ? "" : email);
        map.put("mobileNo", mobileNo == null ? "" : mobileNo);
        map.put("userType", String.valueOf(userType));
        map.put("keyLevel", String.valueOf(keyLevel));
        return map;
    }

    /** Keeps the new certificate user with the certificate the server issued (Base64 DER). */
    public Result newUserFinal(JSONObject json) {
        Result result = reply(json);
        String userName = json.optString("userName");
        // The entry is removed before the success check, so a failed reply drops the pending key
        // and a retry needs a new Begin. The lookup uses the reply's userName, and without a
        // matching Begin on this instance nothing is stored, even on success.
        String[] key = pendingKeys.remove(userName);
        if (ok(result) && key != null) {
            JSONObject record = record(userName);
            try {
                // tokenUser and locked are set to false rather than read from the reply; key and
                // keySalt hold the sealed private key and its salt from newUserBegin.
                record.put("signed", true).put("certUser", true).put("tokenUser", false).put("locked", false)
                        .put("email", json.optString("email")).put("mobileNo", json.optString("mobileNo"))
                        .put("realName", json.optString("realName"))
                        .put("cert", json.optString("cert")).put("key", key[0]).put("keySalt", key[1]);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            save(userName, record);
        }
        return result;
    }

    public Map<String, String> signCodeBegin(String userName, String appName, int bmpSideLen) {
        // This check runs before params, so a non-positive size never reaches bmpSideLen; it
        // reports the same IE1013 code as an empty parameter.
        if (bmpSideLen <= 0) {
            return fail("IE1013", "二维码边长无效:".concat(String.valueOf(bmpSideLen)));
        }
        this.bmpSideLen = bmpSideLen;
        return params("userName", userName, "appName", appName);
    }

    /** On success the description is the sign code and the result object its QR code bitmap. */
    public Result signCodeFinal(JSONObject json) {
        Result result = reply(json);
        if (ok(result)) {
            String signCode = json.optString("signCode");
            try {
                BitMatrix matrix = new QRCodeWriter().encode(signCode, BarcodeFormat.QR_CODE, bmpSideLen, bmpSideLen);
                // The size is read back from the matrix, so the pixel array and the bitmap match
                // what the writer produced.
                int width = matrix.getWidth();
                int height = matrix.getHeight();
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Pixels are stored row by row: (x, y) sits at y * width + x, so with
                        // width 200 the pixel (3, 2) is at index 403.
                        pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                result.setResultDesc(signCode);
                result.setResultObject(bitmap);
            } catch (WriterException e) {
                // An encoding failure replaces the server's success with IE1007, both as the
                // returned Result and as the latest one.
                latestResult = result = new Result("IE1007", e);
            }
        }
        return result;
    }

    /** Removes the user and its key information from the device; false when it was not there. */
    public boolean deleteUser(String userName) {
        // Only the user record is removed; token data kept by IMSTokenAction under the same name
        // stays.
        if (TextUtils.isEmpty(userName) || !prefs.contains(userName)) {
            return false;
        }
        return prefs.edit().remove(userName).commit();
    }

    public String getEmail(String userName) {
        // Null when the record or the field is absent; a user stored by signupFinal without an
        // email gives an empty string instead.
        return record(userName).optString("email", null);
    }

    public String getMobileNo(String userName) {
        return record(userName).optString("mobileNo", null);
    }

    public String getRealName(String userName) {
        return record(userName).optString("realName", null);
    }

    public List<String> getSignedUsers() {
        List<String> users = new ArrayList<>();
        // Each stored name is parsed again, and only records whose signed flag is true are listed,
        // in the order of the preference map's key set.
        for (String userName : prefs.getAll().keySet()) {
            if (record(userName).optBoolean("signed")) {
                users.add(userName);
            }
        }
        return users;
    }

    /**
     * Like isLocked and isTokenUser, this gives false for a user with no record.
     */
    public boolean isCertUser(String userName) {
        return record(userName).optBoolean("certUser");
    }

    public boolean isLocked(String userName) {
        return record(userName).optBoolean("locked");
    }

    public boolean isTokenUser(String userName) {
        return record(userName).optBoolean("tokenUser");
    }
}
