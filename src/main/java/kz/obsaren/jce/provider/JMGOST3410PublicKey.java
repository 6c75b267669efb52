/*
 * Wraps raw public-key bytes read from a token and, on each getEncoded call, builds a DER
 * SubjectPublicKeyInfo whose key bits are a fixed 16-byte header followed by the key.
 */
package kz.obsaren.jce.provider;

import java.security.PublicKey;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class JMGOST3410PublicKey implements PublicKey
{

    private byte[] publicKey;

    public JMGOST3410PublicKey(byte[] publicData)
    {
        publicKey = publicData;
    }

    @Override
    public String getAlgorithm()
    {
        return "GOST3410";
    }

    @Override
    public String getFormat()
    {
        return "X.509";
    }

    @Override
    public byte[] getEncoded()
    {

        byte[] header = new byte[]{
            0x06, 0x02, 0x00, 0x00, 0x3a, (byte) 0xaa, 0x00, 0x00,
            0x00, 0x45, 0x43, 0x31, 0x00, 0x02, 0x00, 0x00};
        // The key bits are always 80 bytes: the 16 header bytes, then exactly the first 64 bytes
        // of publicKey. A shorter array makes arraycopy throw IndexOutOfBoundsException, and any
        // bytes past 64 are dropped.
        byte[] pubKey = new byte[80];
        System.arraycopy(header, 0, pubKey, 0, 16);
        System.arraycopy(publicKey, 0, pubKey, 16, 64);

        DERObjectIdentifier objectIdentifier = new DERObjectIdentifier("1.3.6.1.4.1.6801.1.5.8");
        // Only the OID is given, so the algorithm identifier has no parameters.
        AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(objectIdentifier);

        SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo(algorithmIdentifier,
                                                                      pubKey);
        return publicKeyInfo.getDEREncoded();
    }
}
