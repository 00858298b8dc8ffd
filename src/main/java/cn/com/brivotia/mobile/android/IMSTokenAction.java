package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.result.Result;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OTP token steps of TokenManager. Each user's token data is one JSON record on the device:
 * the PIN's salt and check value, the tries left, the current seed ID and the seeds by seed ID,
 * each sealed with the key derived from the PIN.
 */
public class IMSTokenAction extends IMSAction {
    /** Wrong PINs allowed before verifyPIN answers 0. */
    public static final int MAX_TRIES = 5;
    /** verifyPIN's answer for the right PIN. */
    public static final int PIN_OK = 10000;

    public IMSTokenAction(Context context) {
        super(context, "ims_tokens");
    }

    /** The user's token data, or null when there is none. */
    private JSONObject record(String userName) throws JSONException {
        String data = TextUtils.isEmpty(userName) ? null : prefs.getString(userName, null);
        return data == null ? null : new JSONObject(data);
    }

    private void save(String userName, JSONObject record) {
        prefs.edit().putString(userName, record.toString()).commit();
    }

    /** The PIN's key when the PIN is right, else null. */
    private static byte[] unlock(JSONObject record, String PIN) throws Exception {
        byte[] key = deriveKey(PIN, unb64(record.getString("salt")));
        return keyCheck(key).equals(record.getString("check")) ? key : null;
    }

    private static int error(int code, String message, String detail) {
        IMSError.errCode = code;
        IMSError.errMessage = message;
        IMSError.errDetail = detail;
        return code;
    }

    /**
     * 10000 when the PIN is right (the tries are reset), the tries left when it is wrong, 0 once
     * the tries are used up, a negative value on error (IMSError is set).
     */
    public int verifyPIN(String userName, String PIN) {
        try {
            JSONObject record = record(userName);
            if (record == null) {
                return error(-1, "令牌数据不存在", userName);
            }
            int tries = record.getInt("tries");
            if (tries <= 0) {
                return 0;
            }
            boolean right = unlock(record, PIN) != null;
            record.put("tries", right ? MAX_TRIES : tries - 1);
            save(userName, record);
            return right ? PIN_OK : tries - 1;
        } catch (Exception e) {
            return error(-2, "PIN验证异常", e.toString());
        }
    }

    /** Gives the user's token data, where there is any, the full tries again. */
    void resetTries(String userName) {
        try {
            JSONObject record = record(userName);
            if (record != null) {
                save(userName, record.put("tries", MAX_TRIES));
            }
        } catch (JSONException e) {
            error(-2, "令牌数据异常", e.toString());
        }
    }

    /** Seals every seed again under the new PIN; false (IMSError set) when it cannot. */
    public boolean changePIN(String userName, String oldPIN, String newPIN) {
        try {
            JSONObject record = record(userName);
            byte[] oldKey = record == null ? null : unlock(record, oldPIN);
            if (oldKey == null || TextUtils.isEmpty(newPIN)) {
                error(-3, "无法修改PIN", userName);
                return false;
            }
            byte[] salt = random(16);
            byte[] newKey = deriveKey(newPIN, salt);
            JSONObject seeds = record.getJSONObject("seeds");
            for (Iterator<String> ids = seeds.keys(); ids.hasNext(); ) {
                String id = ids.next();
                seeds.put(id, seal(newKey, open(oldKey, seeds.getString(id))));
            }
            record.put("salt", b64(salt)).put("check", keyCheck(newKey)).put("tries", MAX_TRIES);
            save(userName, record);
            return true;
        } catch (Exception e) {
            error(-2, "修改PIN异常", e.toString());
            return false;
        }
    }

    /** The OTP of the user's current seed. */
    public String getOTP(String userName, String PIN, String algorithm, long time, String challenge, int digit, int step) {
        try {
            JSONObject record = record(userName);
            String seedID = record == null ? null : record.optString("current", null);
            return getOTPWithID(userName, seedID, PIN, algorithm, time, challenge, digit, step);
        } catch (JSONException e) {
            error(-2, "令牌数据异常", e.toString());
            return null;
        }
    }

    /**
     * HMAC (algorithm SHA1, SHA256, SHA512 or SM3, "Hmac" prefix allowed) keyed by the seed over the
     * 8-byte counter time / step (time in seconds since the epoch) followed by the challenge's UTF-8
     * bytes, truncated as in RFC 4226 to digit (4 to 9) decimal digits. Null on error (IMSError set).
     */
    public String getOTPWithID(String userName, String seedID, String PIN, String algorithm, long time,
                               String challenge, int digit, int step) {
        try {
            JSONObject record = record(userName);
            byte[] key = record == null ? null : unlock(record, PIN);
            if (key == null || seedID == null || !record.getJSONObject("seeds").has(seedID)) {
                error(-4, "种子不存在或PIN错误", userName + "/" + seedID);
                return null;
            }
            if (digit < 4 || digit > 9 || step <= 0) {
                error(-5, "OTP参数无效", digit + "/" + step);
                return null;
            }
            String name = algorithm == null ? "SHA1" : algorithm.toUpperCase(Locale.ROOT).replace("HMAC", "").replace("-", "");
            Digest digest;
            switch (name) {
                case "SHA1": digest = new SHA1Digest(); break;
                case "SHA256": digest = new SHA256Digest(); break;
                case "SHA512": digest = new SHA512Digest(); break;
                case "SM3": digest = new SM3Digest(); break;
                default:
                    error(-5, "不支持的算法", algorithm);
                    return null;
            }
            HMac mac = new HMac(digest);
            mac.init(new KeyParameter(open(key, record.getJSONObject("seeds").getString(seedID))));
            byte[] counter = ByteBuffer.allocate(8).putLong(time / step).array();
            mac.update(counter, 0, 8);
            if (!TextUtils.isEmpty(challenge)) {
                byte[] c = challenge.getBytes(StandardCharsets.UTF_8);
                mac.update(c, 0, c.length);
            }
            byte[] h = new byte[mac.getMacSize()];
            mac.doFinal(h, 0);
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format(Locale.ROOT, "%0" + digit + "d", bin % (int) Math.pow(10, digit));
        } catch (Exception e) {
            error(-2, "OTP计算异常", e.toString());
            return null;
        }
    }

    public boolean checkSeedExist(String userName) {
        return !getSeedIDs(userName).isEmpty();
    }

    public boolean checkSeedExistWithID(String userName, String seedID) {
        return getSeedIDs(userName).contains(seedID);
    }

    public Set<String> getSeedIDs(String userName) {
        Set<String> ids = new LinkedHashSet<>();
        try {
            JSONObject record = record(userName);
            if (record != null) {
                for (Iterator<String> it = record.getJSONObject("seeds").keys(); it.hasNext(); ) {
                    ids.add(it.next());
                }
            }
        } catch (JSONException e) {
            error(-2, "令牌数据异常", e.toString());
        }
        return ids;
    }

    public boolean clearTokenData(String userName) {
        return !TextUtils.isEmpty(userName) && prefs.edit().remove(userName).commit();
    }

    /** The PIN protects the seed on the device and is not sent. */
    public Map<String, String> seedBegin(String userName, String PIN) {
        if (TextUtils.isEmpty(PIN)) {
            return fail("IE1013", "参数为空:PIN");
        }
        return params("userName", userName);
    }

    /**
     * Keeps the seed the server issued (hex "seed" under "seedID") sealed with the PIN and makes it
     * the current one; the tries are reset. A PIN other than the stored one starts new token data,
     * as the old seeds cannot be opened without their PIN. The description is the seed ID.
     */
    public Result seedFinal(String userName, String PIN, JSONObject json) {
        Result result = reply(json);
        if (!ok(result)) {
            return result;
        }
        try {
            JSONObject record = record(userName);
            byte[] key = record == null ? null : unlock(record, PIN);
            if (key == null) {
                byte[] salt = random(16);
                key = deriveKey(PIN, salt);
                record = new JSONObject().put("salt", b64(salt)).put("check", keyCheck(key)).put("seeds", new JSONObject());
            }
            String seedID = json.getString("seedID");
            record.getJSONObject("seeds").put(seedID, seal(key, Hex.decode(json.getString("seed"))));
            record.put("current", seedID).put("tries", MAX_TRIES);
            save(userName, record);
            result.setResultDesc(seedID);
        } catch (Exception e) {
            error(-2, "种子保存异常", e.toString());
            latestResult = result = new Result("IE1030", e);
        }
        return result;
    }
}
