/*
 * Hashes text as MD5 over its UTF-8 bytes and writes bytes as two lower-case hex digits each, so a
 * 16-byte digest gives 32 characters.
 */
package com.appsflyer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest and its 32-character lower-case hex, as AppIdBuilder's checksum expects.
 */
final class HashUtils {
    static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, printed "ff" rather
            // than a sign-extended value.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
