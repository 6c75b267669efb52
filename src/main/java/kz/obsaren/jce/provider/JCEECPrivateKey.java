package kz.obsaren.jce.provider;

import java.security.PrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

/**
 * GOST R 34.10 private key kept in its PKCS#8 form; getEncoded gives that encoding.
 */
public class JCEECPrivateKey implements PrivateKey
{
    private PrivateKeyInfo info;

    public JCEECPrivateKey(PrivateKeyInfo info)
    {
        this.info = info;
    }

    public String getAlgorithm()
    {
        return "ECGOST3410";
    }

    public String getFormat()
    {
        return "PKCS#8";
    }

    public byte[] getEncoded()
    {
        return info.getDEREncoded();
    }
}
