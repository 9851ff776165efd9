package com.belletec.eventAnalyzer.upload;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The stored device id is the SHA-256 hex of the raw id, so the same raw id always gives the same
 * device id.
 */
public final class DeviceIdHasher {
    public static String hash(String id) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return ByteEncoder.encode(digest.digest(id.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
