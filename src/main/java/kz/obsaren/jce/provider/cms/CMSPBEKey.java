/*
 * Holds a password, salt and iteration count as the references it was given, without copying them.
 * The key bytes are derived per content algorithm through getEncoded(String), which only
 * same-package subclasses can implement.
 */
package kz.obsaren.jce.provider.cms;

import javax.crypto.interfaces.PBEKey;

/**
 * Password based key; subclasses derive the key bytes for a given content algorithm.
 */
public abstract class CMSPBEKey implements PBEKey
{
    private char[] password;
    private byte[] salt;
    private int iterationCount;

    public CMSPBEKey(char[] password, byte[] salt, int iterationCount)
    {
        this.password = password;
        this.salt = salt;
        this.iterationCount = iterationCount;
    }

    public char[] getPassword()
    {
        return password;
    }

    public byte[] getSalt()
    {
        return salt;
    }

    public int getIterationCount()
    {
        return iterationCount;
    }

    public String getAlgorithm()
    {
        return "PKCS5S2";
    }

    public String getFormat()
    {
        return "RAW";
    }

    public byte[] getEncoded()
    {
        // The key has no single encoding, because its bytes depend on the target algorithm.
        return null;
    }

    abstract byte[] getEncoded(String algorithmOid);
}
