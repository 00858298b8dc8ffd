package com.wellebex.khylib.utils;

import java.io.UnsupportedEncodingException;

/**
 * Text to bytes in a named character set.
 */
public final class EncodingUtils {
    private EncodingUtils() {
    }

    /** The bytes of data in charset; an unknown charset falls back to the platform default. */
    public static byte[] getBytes(String data, String charset) {
        try {
            return data.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return data.getBytes();
        }
    }
}
