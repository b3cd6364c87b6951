/*
 * Computes lowercase hexadecimal MD5 digests of a file's contents or of a string's UTF-8 bytes.
 * Each call creates a fresh MessageDigest, so the methods share no state.
 */
package com.evvemex.jsbridge.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要（小写十六进制）
 */
public class MD5Util {

    /**
     * MD5 of the file's bytes; null on I/O failure.
     */
    public static String getMd5ForFile(File file) {
        MessageDigest digest = newDigest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // The loop ends at end of stream, when read returns -1. A zero-byte read only happens
            // with an empty buffer, which cannot occur here.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            return null;
        }
        return hex(digest.digest());
    }

    /**
     * MD5 of the text's UTF-8 bytes.
     */
    public static String md5(String text) {
        return hex(newDigest().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is treated as unreachable.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking makes the byte unsigned so %02x always gives two digits; for example, byte
            // -1 becomes ff and byte 10 becomes 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
