package com.belletec.eventAnalyzer.upload;

/**
 * Static helpers for copying and joining byte arrays; every non-null result is a new array, never
 * one of the inputs.
 */
public class ByteArrayUtils {

    /**
     * 复制 byte 数组
     * <p>
     * 复制 byte 数组元素值域到新的 byte 数组中
     *
     * @param array 需要复制的 byte 数组
     * @return 新的 byte 数组
     */
    public static byte[] copyBytes(byte[] array) {
        // A null input gives null rather than an empty array.
        if (array == null) {
            return null;
        }
        return array.clone();
    }

    /**
     * 连接 byte 数组
     * <p>
     * 通过新建一个 byte 数组，将另外一个数组拼接到新数组的尾部，完成数组的拼接操作
     *
     * @param a  需要连接的第一个 byte 数组
     * @param bs 需要连接的第二个 byte 数组（可变）
     * @return 连接后的新数组
     */
    public static byte[] concatBytes(byte[] a, byte... bs) {
        // If either side is null the result is a copy of the other side, so both null gives null.
        if (a == null) {
            return copyBytes(bs);
        } else if (bs == null) {
            return copyBytes(a);
        }
        byte[] result = new byte[a.length + bs.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(bs, 0, result, a.length, bs.length);
        return result;
    }
}
