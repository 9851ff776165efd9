/*
 * Compresses bytes with GZIP, inflates GZIP data carried in a String, and checks whether a String
 * starts with a GZIP header. Binary data travels in Strings as ISO-8859-1, where each char maps to
 * exactly one byte, so getBytes recovers the original bytes. The header check reads through
 * readUnsignedShort and readUnsignedByte, which turn end of stream into an EOFException.
 */
package com.belletec.eventAnalyzer.upload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GzipUtils {
    /**
     * Returning -1 as a value would let header parsing mistake end of stream for data, so EOF is
     * thrown instead.
     */
    private static int readUnsignedByte(InputStream in) throws IOException {
        int value = in.read();
        if (value == -1) {
            // 明确抛出 EOF 异常
            throw new EOFException();
        } else if ((value < -1) || (value > 255)) {
            // 有些 InputStream 类 read() 会返回超出了 -1..255 负载的数据
            // 如果我们检测到这些异常值，抛出 IO 异常.
            throw new IOException(in.getClass().getName() + ".read() returned value out of range -1..255: " + value);
        }

        return value;
    }

    /**
     * Empty input returns "" at once. Input that fails to inflate, such as non-GZIP text, is
     * logged and returned unchanged. Inflated bytes are decoded with the platform default charset.
     */
    public static String gzipDecompress(String gzipByte) {
        if ("".equals(gzipByte)) {
            return "";
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            ByteArrayInputStream bais = new ByteArrayInputStream(gzipByte.getBytes("ISO-8859-1"));
            GZIPInputStream gzipInputStream = new GZIPInputStream(bais);

            byte[] buf = new byte[100 * 1024];
            int len;
            while ((len = gzipInputStream.read(buf)) >= 0) {
                baos.write(buf, 0, len);
            }

            gzipInputStream.close();
            bais.close();
            baos.close();

            return new String(baos.toByteArray());
        } catch (IOException e) {
            FunnyLog.error("gZipUncompress error: " + e.getMessage());
        }
        return gzipByte;
    }

    public static byte[] gzipCompress(byte[] data) {
        if (data == null) {
            return null;
        }

        try {
            ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream(data.length);
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputByteStream);
            gzipOutputStream.write(data);
            // close() must run before toByteArray because it writes the last deflate block and the
            // GZIP trailer.
            gzipOutputStream.close();

            data = outputByteStream.toByteArray();
            outputByteStream.close();
        } catch (IOException e) {
            FunnyLog.error("gZipCompress error: " + e.getMessage());
            return null;
        }

        return data;
    }

    private static int readUnsignedShort(InputStream in) throws IOException {
        int b, b1;
        b = readUnsignedByte(in);
        b1 = readUnsignedByte(in);

        // The first byte is the low byte: 0x1f then 0x8b gives (0x8b << 8) | 0x1f = 0x8b1f, which
        // equals GZIP_MAGIC.
        return (b1 << 8) | b;
    }

    public static boolean isGzipData(String string) {
        synchronized (GzipUtils.class) {
            try {
                CRC32 crc32 = new CRC32();
                ByteArrayInputStream bais = new ByteArrayInputStream(string.getBytes(StandardCharsets.ISO_8859_1));

                CheckedInputStream ckis = new CheckedInputStream(bais, crc32);
                crc32.reset();

                int magic = readUnsignedShort(ckis);
                if (magic != GZIPInputStream.GZIP_MAGIC)
                    return false;

                // Only the magic bytes and method 8 (deflate) are checked. Input shorter than
                // three bytes hits EOF and returns false.
                int method = readUnsignedByte(ckis);
                if (method != 8)
                    return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }
}
