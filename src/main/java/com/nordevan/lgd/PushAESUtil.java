/*
 * Encrypts a string with a fixed embedded RSA public key using PKCS#1 padding and returns it as
 * unwrapped Base64. The input is split into 117-byte chunks, each encrypted into its own 128-byte
 * slot. On any failure the result is an empty byte array, so getEncryptedCode returns an empty
 * string. It also prints the result to standard output.
 */
package com.nordevan.lgd;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class PushAESUtil {
    public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    public static final String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCzM/U0W/PZoJl5BlyYLapIkLzJ\n" +
            "IWnKdCVOHZrwpAn5A3QDKHwKCxueMDn0eMIRnZmMYUQ+/UDupFjFJjYTXlJ4g8Du\n" +
            "b7WAgadUlgQ2aIrAKAsCx8B8NCE+eSexXqPiUarWB2cytdf01dMejW4hOJVEtuct\n" +
            "XwgDRmCQzfqwyLpc8QIDAQAB\n";

    // 公钥加密
    public static byte[] encryptWithRSA(String data) throws Exception {
        // 1. 加载公钥
        RSAPublicKey pubKey = null;
        try {
            // 加载公钥
            byte[] buffer = Base64.decode(publicKey, Base64.DEFAULT);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            pubKey = (RSAPublicKey) kf.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // 2. 初始化加密器
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);

            // 3. 分块加密，任一块失败则返回空数组
            byte[] dataBytes = data.getBytes();
            // 117 plaintext bytes per block pairs with the 128-byte slots below, so each block
            // fits under PKCS#1 padding.
            int blockSize = 117; // 1024位密钥时的最大加密块大小（128字节 - 11字节填充）
            // Ceiling division; for 250 bytes, 250 / 117 = 2 with remainder 16, giving 3 blocks
            // and a 384-byte result.
            int blockCount = dataBytes.length / blockSize + (dataBytes.length % blockSize == 0 ? 0 : 1);
            byte[] encrypted = new byte[blockCount * 128];

            for (int i = 0; i < blockCount; i++) {
                // Only the last block is shorter: with 250 bytes it covers 250 - 2*117 = 16 bytes.
                int inputLen = i == blockCount - 1 ? dataBytes.length - i * blockSize : blockSize;
                byte[] buffer = cipher.doFinal(dataBytes, i * blockSize, inputLen);
                System.arraycopy(buffer, 0, encrypted, i * 128, buffer.length);
            }

            return encrypted;
        } catch (Exception e) {
            e.printStackTrace();
            // A null input, a key that failed to load or any cipher error all end here, so callers
            // get a zero-length array rather than an exception.
            return new byte[0];
        }
    }

    // 加密并转为Base64
    public static String getEncryptedCode(String input) {
        try {
            byte[] encrypted = encryptWithRSA(input);
            // NO_WRAP keeps the Base64 on one line; an empty array from a failed encryption
            // encodes to an empty string.
            String encryptedBase64 = Base64.encodeToString(encrypted, Base64.NO_WRAP);

            System.out.println("加密结果(Base64): " + encryptedBase64);
            return encryptedBase64;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
