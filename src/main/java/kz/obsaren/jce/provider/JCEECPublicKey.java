package kz.obsaren.jce.provider;

import java.io.IOException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * GOST R 34.10 public key from its SubjectPublicKeyInfo: the key bytes are the OCTET STRING
 * inside the bit string, the algorithm and its parameters come from the algorithm identifier.
 */
public class JCEECPublicKey implements PublicKey
{
    private SubjectPublicKeyInfo info;

    public JCEECPublicKey(SubjectPublicKeyInfo info)
    {
        this.info = info;
    }

    public String getAlgorithm()
    {
        return "ECGOST3410";
    }

    public String getFormat()
    {
        return "X.509";
    }

    public byte[] getEncoded()
    {
        return info.getDEREncoded();
    }

    public byte[] getKeyBytes()
    {
        try {
            return ((ASN1OctetString) ASN1Object.fromByteArray(info.getPublicKeyData().getBytes())).getOctets();
        } catch (IOException ex) {
            throw new IllegalArgumentException("error recovering public key");
        }
    }

    public String getAlgOid()
    {
        return info.getAlgorithmId().getObjectId().getId();
    }

    public byte[] getParamsBytes()
    {
        DEREncodable params = info.getAlgorithmId().getParameters();
        return params == null ? null : params.getDERObject().getDEREncoded();
    }
}
