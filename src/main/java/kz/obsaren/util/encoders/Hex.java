package kz.obsaren.util.encoders;

/**
 * Bouncy Castle's hex encoder with a String form of the encoding (lower-case).
 */
public class Hex
{
    public static byte[] decode(String data)
    {
        return org.bouncycastle.util.encoders.Hex.decode(data);
    }

    public static String encodeStr(byte[] data)
    {
        return new String(org.bouncycastle.util.encoders.Hex.encode(data));
    }
}
