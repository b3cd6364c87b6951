// Stand-in for the SDK's encryption utilities (com.pingan.jar.utils.encrypt), which are not served:
// RSA encryption through java.security. The SDK's public key is not available, so this stand-in
// makes its own 2048-bit key pair once per process.
package com.pingan.jar.utils.encrypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

public class b_2 {
    private static b_2 instance;

    private final KeyPair keyPair;

    private b_2(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public static synchronized b_2 b() {
        if (instance == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                instance = new b_2(generator.generateKeyPair());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /**
     * RSA/ECB/PKCS1Padding encryption of the UTF-8 text under the public key, as Base64 without line
     * breaks; null on failure.
     */
    public String a(String text) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
