package com.belletec.eventAnalyzer.upload;

/**
 * Lower-case hex of a byte array; HmacSigner sends it as the X-Signature header.
 */
final class ByteEncoder {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    static String encode(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
            out[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }
}
