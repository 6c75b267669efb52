package kz.obsaren.util;

import kz.obsaren.util.encoders.Hex;

/**
 * Byte array helpers shared by the card drivers and the key classes.
 */
public class ByteUtils
{
    public static String array2hex(byte[] data)
    {
        return Hex.encodeStr(data);
    }

    /**
     * Reads 4 bytes at offset as a little-endian int: 3a aa 00 00 gives 0xAA3A.
     */
    public static int byteToInt(byte[] data, int offset)
    {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    /**
     * Writes value as 4 big-endian bytes.
     */
    public static byte[] intToByte(int value)
    {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static byte[] copyByte(byte[] data, int offset, int length)
    {
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        return copy;
    }

    /**
     * Returns the first index of pattern in data, or -1 when it does not occur.
     */
    public static int indexOf(byte[] data, byte[] pattern)
    {
        for (int i = 0; i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j])
                j++;
            if (j == pattern.length)
                return i;
        }
        return -1;
    }

    /**
     * Copies length bytes from offset in reverse order.
     */
    public static byte[] inverseCopyByte(byte[] data, int offset, int length)
    {
        byte[] copy = new byte[length];
        for (int i = 0; i < length; i++)
            copy[i] = data[offset + length - 1 - i];
        return copy;
    }
}
