/*
 * Computes an HMAC-SHA256 over bytes with a string key and returns it through ByteEncoder.encode.
 * One Mac instance is shared under a lock, because init and doFinal change its state.
 * SecretKeySpec objects are cached per key string.
 */
package com.belletec.eventAnalyzer.upload;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacSigner {
    private static Mac mac;
    private static final Object lock = new Object();
    private static final Map<String, SecretKeySpec> keySpecCache = new ConcurrentHashMap<>();

    public static String hmacSha256Hex(String keyString, byte[] dataByte) {
        synchronized (lock) {
            // An empty key or null data gives "". A null key passes these checks but throws at
            // keyString.getBytes, and that exception also ends in "".
            if ("".equals(keyString)) {
                return "";
            } else if (dataByte == null) {
                return "";
            } else {
                try {
                    if (mac == null) {
                        mac = Mac.getInstance("HmacSHA256");
                    }

                    SecretKeySpec keySpec = null;
                    if (!TextUtils.isEmpty(keyString)) {
                        keySpec = keySpecCache.get(keyString);
                    }

                    if (keySpec == null) {
                        keySpec = new SecretKeySpec(keyString.getBytes(), "HmacSHA256");
                        keySpecCache.put(keyString, keySpec);
                    }

                    mac.init(keySpec);
                    byte[] resultByte = mac.doFinal(dataByte);

                    return ByteEncoder.encode(resultByte);
                } catch (Exception e) {
                    return "";
                }
            }
        }
    }
}
