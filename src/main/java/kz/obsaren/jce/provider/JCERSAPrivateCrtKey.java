/*
 * Exposes a PKCS#8 RSA private key through the RSAPrivateCrtKey interface. The constructor parses
 * the inner RSA structure once, and each getter reads one field of that structure, while
 * getEncoded returns the whole PKCS#8 wrapper.
 */
package kz.obsaren.jce.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;

/**
 * RSA private key read from a PKCS#8 PrivateKeyInfo holding an RSAPrivateKey structure.
 */
public class JCERSAPrivateCrtKey implements RSAPrivateCrtKey
{
    private PrivateKeyInfo info;
    private RSAPrivateKeyStructure key;

    public JCERSAPrivateCrtKey(PrivateKeyInfo info)
    {
        this.info = info;
        // Parsing here makes a malformed key fail at construction, not on a later getter call.
        this.key = RSAPrivateKeyStructure.getInstance(info.getPrivateKey());
    }

    public String getAlgorithm()
    {
        return "RSA";
    }

    public String getFormat()
    {
        return "PKCS#8";
    }

    public byte[] getEncoded()
    {
        return info.getDEREncoded();
    }

    public BigInteger getModulus()
    {
        return key.getModulus();
    }

    public BigInteger getPublicExponent()
    {
        return key.getPublicExponent();
    }

    public BigInteger getPrivateExponent()
    {
        return key.getPrivateExponent();
    }

    /**
     * In the RSA structure, prime1, prime2, exponent1 and exponent2 are P, Q, d mod (P-1) and d
     * mod (Q-1), in that order.
     */
    public BigInteger getPrimeP()
    {
        return key.getPrime1();
    }

    public BigInteger getPrimeQ()
    {
        return key.getPrime2();
    }

    public BigInteger getPrimeExponentP()
    {
        return key.getExponent1();
    }

    public BigInteger getPrimeExponentQ()
    {
        return key.getExponent2();
    }

    public BigInteger getCrtCoefficient()
    {
        return key.getCoefficient();
    }
}
