package com.belletec.eventAnalyzer.upload;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class Utf8Truncator {
    /**
     * Returns at most limit bytes without splitting a character, or null if UTF-8 is unsupported.
     * For example, "aé" (61 C3 A9) with limit 2 yields just 61.
     */
    public static byte[] truncateUtf8(String input, int limit)
    {
        byte[] bytes;
        try {
            bytes = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        if (bytes.length <= limit) {
            return bytes;
        }
        // A byte at limit that is no continuation byte starts a new character, so cutting there is
        // clean.
        if ((bytes[limit] & 0b11000000) != 0b10000000) {
            return Arrays.copyOf(bytes, limit);
        }
        int offset = 0;
        // step back over continuation bytes (10xxxxxx)
        while ((bytes[limit - offset - 1]

                & 0b11000000) == 0b10000000) {
            offset++;
        }
        // A lead byte here starts a character that crosses the limit, so it is dropped as well.
        if ((bytes[limit - offset - 1] & 0b10000000)>0)
        {
            return Arrays.copyOf(bytes, limit - offset - 1);
        }
        return Arrays.copyOf(bytes, limit - offset);
    }
}
