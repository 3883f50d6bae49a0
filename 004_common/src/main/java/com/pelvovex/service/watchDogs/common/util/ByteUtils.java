/*
 * Byte helpers for the row stream format of the streaming table import: a header bitmap with two
 * flag bits per column, four columns per byte (SignByte gives the flag for a column slot 0-3,
 * filled from the high bits down), big-endian length prefixes of 4 or 2 bytes, and joining byte
 * arrays.
 */
package com.pelvovex.service.watchDogs.common.util;

import java.util.List;

public class ByteUtils {

    /**
     * 列标志位：每个字节存放4列，每列2位（空值位、长报文位），第0列占最高两位
     */
    public static class SignByte {

        /**
         * 第off列（0-3）的空值标志
         */
        public static byte getNul(int off) {
            return (byte) (0x80 >>> (off * 2));
        }

        /**
         * 第off列（0-3）的长报文（4字节长度）标志
         */
        public static byte getLen(int off) {
            return (byte) (0x40 >>> (off * 2));
        }
    }

    public static byte[] getEmptyBytes(int length) {
        return new byte[length];
    }

    /**
     * int转4字节（大端）
     */
    public static byte[] int2Bytes(int value) {
        return new byte[]{
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value
        };
    }

    /**
     * 取低16位转2字节（大端）
     */
    public static byte[] short2Bytes(int value) {
        return new byte[]{
                (byte) (value >>> 8),
                (byte) value
        };
    }

    public static byte[] mergeByteArrays(byte[]... arrays) {
        int total = 0;
        for (byte[] a : arrays) {
            total += a.length;
        }
        byte[] result = new byte[total];
        int pos = 0;
        for (byte[] a : arrays) {
            System.arraycopy(a, 0, result, pos, a.length);
            pos += a.length;
        }
        return result;
    }

    public static byte[] convertListToByteArray(List<byte[]> list) {
        return mergeByteArrays(list.toArray(new byte[0][]));
    }
}
