/*
 * Turns a raw RSA modulus from a token into an X.509 SubjectPublicKeyInfo. getEncoded first writes
 * the modulus and a fixed exponent as a DER SEQUENCE, then wraps that SEQUENCE's bytes under the
 * rsaEncryption OID. Nothing is cached, so each call encodes again.
 */
package kz.obsaren.jce.provider;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.PublicKey;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequenceGenerator;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class JMRSAPublicKey implements PublicKey
{

    private byte[] publicKey;

    private BigInteger exponent;

    public JMRSAPublicKey(byte[] publicData)
    {
        publicKey = publicData;
        // The exponent is always 65537; nothing in publicData sets it.
        exponent = BigInteger.valueOf(65537);
    }

    @Override
    public String getAlgorithm()
    {
        return "RSA";
    }

    @Override
    public String getFormat()
    {
        return "X.509";
    }

    @Override
    public byte[] getEncoded()
    {
        byte[] pubKey = null;
        try {

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DERSequenceGenerator sequenceGenerator = new DERSequenceGenerator(outputStream);
            // The token bytes go into the INTEGER unchanged.
            DERInteger modulus = new DERInteger(publicKey);
            DERInteger exp = new DERInteger(exponent);
            sequenceGenerator.addObject(modulus);
            sequenceGenerator.addObject(exp);
            // Closing the generator writes the whole SEQUENCE into outputStream, so it must come
            // before toByteArray is read below.
            sequenceGenerator.close();
            outputStream.close();

            DERObjectIdentifier identifier = new DERObjectIdentifier("1.2.840.113549.1.1.1");
            AlgorithmIdentifier ai = new AlgorithmIdentifier(identifier);

            SubjectPublicKeyInfo keyInfo = new SubjectPublicKeyInfo(ai, outputStream.toByteArray());
            pubKey = keyInfo.getDEREncoded();

        } catch (Exception ex) {
            // Any failure is only printed to standard error, and the method then returns null
            // instead of throwing.
            System.err.println(ex.getMessage());
        }

        return pubKey;
    }
}
