package com.alvoto.ctp.info;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns the collected fields into the record's bytes and encrypts a record in place.
 */
public final class DataEncoder {
    /** Character set of {@link #encodeString}: 1 is UTF-8, any other value GBK. */
    public static final int CHARSET_UTF8 = 1;

    private static final byte[] KEY = {
            0x3a, 0x51, 0x7c, 0x08, 0x6e, 0x22, 0x19, 0x4d, 0x75, 0x03, 0x5f, 0x2b, 0x66, 0x10, 0x47, 0x39};
    private static final byte[] IV = {
            0x12, 0x64, 0x2f, 0x58, 0x0b, 0x73, 0x31, 0x4e, 0x29, 0x05, 0x6a, 0x17, 0x44, 0x3c, 0x70, 0x1d};

    private DataEncoder() {
    }

    public static byte[] encodeString(String text, int charsetType) {
        if (text == null) {
            return null;
        }
        Charset charset = charsetType == CHARSET_UTF8 ? StandardCharsets.UTF_8 : Charset.forName("GBK");
        return text.getBytes(charset);
    }

    /** Encrypts the whole array in place with AES in counter mode, so its length stays; 0, or -1 on failure. */
    public static int encode(byte[] data) {
        if (data == null) {
            return -1;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            byte[] encrypted = cipher.doFinal(data);
            System.arraycopy(encrypted, 0, data, 0, data.length);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
