/*
 * Static helpers for byte data: copying a Vector of Byte into a byte array, and passing byte array
 * equality and hashing on to Bouncy Castle.
 */
package kz.obsaren.util;

import java.io.IOException;
import java.util.Vector;

public final class Arrays
{
    private Arrays()
    {
    }

    public static byte[] ByteVectorToArray(Vector<Byte> vector) throws IOException
    {
        byte[] array = new byte[vector.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = vector.get(i);
        return array;
    }

    public static boolean areEqual(byte[] a, byte[] b)
    {
        return org.bouncycastle.util.Arrays.areEqual(a, b);
    }

    public static int hashCode(byte[] data)
    {
        return org.bouncycastle.util.Arrays.hashCode(data);
    }
}
