package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.result.Result;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * What IMSUserAction and IMSTokenAction share: the latest Result, the input check of the Begin
 * steps, reading the server's reply ({"resultCode": "000000" or an error code, "resultDesc", fields}),
 * the online status request, and the AES key derived from a PIN or password that seals what the
 * device keeps. State lives in the context's SharedPreferences, so every instance sees the same.
 */
abstract class IMSAction {
    static final String OK = "000000";
    protected final SharedPreferences prefs;
    protected Result latestResult;

    IMSAction(Context context, String prefsName) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public Result getLatestResult() {
        return latestResult;
    }

    /** Keeps a failure as the latest Result and gives null, the Begin steps' answer to bad input. */
    protected Map<String, String> fail(String resultID, String desc) {
        latestResult = new Result(resultID, desc);
        return null;
    }

    /** Request map from name/value pairs; every value is required (IE1013 when one is empty). */
    protected Map<String, String> params(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (TextUtils.isEmpty(pairs[i + 1])) {
                return fail("IE1013", "参数为空:".concat(pairs[i]));
            }
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** The server's reply as a Result, kept as the latest. A null reply (transport failure) throws. */
    protected Result reply(JSONObject json) {
        latestResult = new Result(json.optString("resultCode", "IE1015"), json.optString("resultDesc"));
        return latestResult;
    }

    protected static boolean ok(Result result) {
        return OK.equals(result.getResultID());
    }

    public Map<String, String> statusOnLineBegin(String userName) {
        return params("userName", userName);
    }

    /** On success the description is the user's state: "1" locked, "0" normal. */
    public Result statusOnLineFinal(JSONObject json) {
        Result result = reply(json);
        if (ok(result)) {
            result.setResultDesc(json.optString("userState"));
        }
        return result;
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    static byte[] unb64(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    /** AES-256 key from a PIN or password and a salt (PBKDF2). */
    static byte[] deriveKey(String secret, byte[] salt) throws GeneralSecurityException {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(secret.toCharArray(), salt, 10000, 256)).getEncoded();
    }

    /** Check value stored in place of the PIN: SHA-256 of the derived key. */
    static String keyCheck(byte[] key) throws GeneralSecurityException {
        return b64(MessageDigest.getInstance("SHA-256").digest(key));
    }

    /** AES-GCM: Base64 of IV (12 bytes) and cipher text. */
    static String seal(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] iv = random(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(data);
        byte[] out = new byte[12 + body.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(body, 0, out, 12, body.length);
        return b64(out);
    }

    static byte[] open(byte[] key, String sealed) throws GeneralSecurityException {
        byte[] data = unb64(sealed);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
        return cipher.doFinal(data, 12, data.length - 12);
    }
}
