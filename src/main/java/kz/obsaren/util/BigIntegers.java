package kz.obsaren.util;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public final class BigIntegers
{
    private BigIntegers()
    {
    }

    /**
     * Reads length bytes as an unsigned number, least significant byte first when littleEndian.
     */
    public static BigInteger getFromByteStream(InputStream in, int length, boolean littleEndian) throws IOException
    {
        byte[] bytes = new byte[length];
        if (in.read(bytes) != length)
            throw new IOException("Unexpected end of stream");
        if (littleEndian)
            bytes = ByteUtils.inverseCopyByte(bytes, 0, length);
        return new BigInteger(1, bytes);
    }
}
