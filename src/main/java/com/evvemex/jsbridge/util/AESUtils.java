/*
 * Decrypts Base64 text with AES in CBC mode through one shared instance; the UTF-8 bytes of the
 * key string supply both the AES key and the IV.
 */
package com.evvemex.jsbridge.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding 解密：密钥为 key 的前 16 字节，IV 为其后 16 字节，密文为 Base64。
 */
public class AESUtils {

    private static final AESUtils INSTANCE = new AESUtils();

    private AESUtils() {
    }

    public static AESUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The plain text, or null on any failure.
     */
    public String decrypt(String cipherText, String key) {
        try {
            // Bytes 0 to 15 become the key and bytes 16 to 31 the IV; bytes past 32 are ignored.
            // With 16 to 31 bytes, copyOfRange pads the IV with zeros. With fewer than 16 bytes,
            // the second copy throws and the method returns null.
            byte[] k = key.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(k, 0, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(k, 16, 32)));
            byte[] plain = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A wrong key, bad padding, bad Base64 and a null argument all end here, so a null
            // result cannot tell them apart.
            return null;
        }
    }
}
