package stubs.pcsc;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Key work of the stand-in cards, done with Bouncy Castle: RSA 2048 and GOST R 34.10-2001 on
 * the CryptoPro-A curve. Keys are kept as PKCS#8 and X.509 encodings; numbers come and go
 * big-endian here, each card turns them into its own byte order.
 */
final class CardKeys
{
    static final String CURVE = "GostR3410-2001-CryptoPro-A";
    static final ECDomainParameters GOST = ECGOST3410NamedCurves.getByName(CURVE);

    static {
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
    }

    private CardKeys()
    {
    }

    static KeyPair generate(boolean gost)
    {
        try {
            KeyPairGenerator generator;
            if (gost) {
                generator = KeyPairGenerator.getInstance("ECGOST3410", "BC");
                generator.initialize(new ECGenParameterSpec(CURVE));
            } else {
                generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
            }
            return generator.generateKeyPair();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static PrivateKey privateKey(boolean gost, byte[] encoded)
    {
        try {
            return keyFactory(gost).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static PublicKey publicKey(boolean gost, byte[] encoded)
    {
        try {
            return keyFactory(gost).generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static KeyFactory keyFactory(boolean gost) throws Exception
    {
        return gost ? KeyFactory.getInstance("ECGOST3410", "BC") : KeyFactory.getInstance("RSA");
    }

    /** X || Y of a GOST public key, 32 bytes each. */
    static byte[] gostPoint(byte[] publicKey)
    {
        ECPoint q = ((ECPublicKey) publicKey(true, publicKey)).getQ();
        return SmartCard.concat(fixed(q.getX().toBigInteger()), fixed(q.getY().toBigInteger()));
    }

    /** r || s, 32 bytes each, over a GOST R 34.11-94 hash. */
    static byte[] gostSign(byte[] privateKey, byte[] hash)
    {
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(true, new ECPrivateKeyParameters(((ECPrivateKey) privateKey(true, privateKey)).getD(), GOST));
        BigInteger[] rs = signer.generateSignature(hash);
        return SmartCard.concat(fixed(rs[0]), fixed(rs[1]));
    }

    static boolean gostVerify(byte[] point, byte[] hash, byte[] signature)
    {
        ECGOST3410Signer signer = new ECGOST3410Signer();
        ECPoint q = GOST.getCurve().createPoint(number(point, 0, 32), number(point, 32, 32), false);
        signer.init(false, new ECPublicKeyParameters(q, GOST));
        return signer.verifySignature(hash, number(signature, 0, 32), number(signature, 32, 32));
    }

    static byte[] modulus(byte[] publicKey)
    {
        return fixed(((RSAPublicKey) publicKey(false, publicKey)).getModulus(), 256);
    }

    /** The RSA private key operation on a 256-byte block. */
    static byte[] rsa(byte[] privateKey, byte[] block)
    {
        RSAPrivateKey key = (RSAPrivateKey) privateKey(false, privateKey);
        return fixed(new BigInteger(1, block).modPow(key.getPrivateExponent(), key.getModulus()), 256);
    }

    static X509Certificate certificate(KeyPair pair, String subject, boolean gost)
    {
        try {
            X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
            generator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
            generator.setSubjectDN(new X500Principal(subject));
            generator.setIssuerDN(new X500Principal(subject));
            generator.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
            generator.setNotAfter(new Date(System.currentTimeMillis() + 3L * 365 * 86400000L));
            generator.setPublicKey(pair.getPublic());
            generator.setSignatureAlgorithm(gost ? "GOST3411withECGOST3410" : "SHA1withRSA");
            generator.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
            return generator.generate(pair.getPrivate(), "BC");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static BigInteger number(byte[] bytes, int offset, int length)
    {
        return new BigInteger(1, java.util.Arrays.copyOfRange(bytes, offset, offset + length));
    }

    static byte[] fixed(BigInteger value)
    {
        return fixed(value, 32);
    }

    static byte[] fixed(BigInteger value, int length)
    {
        byte[] bytes = value.toByteArray();
        byte[] fixed = new byte[length];
        int n = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - n, fixed, length - n, n);
        return fixed;
    }

    static byte[] reverse(byte[] bytes)
    {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            reversed[i] = bytes[bytes.length - 1 - i];
        return reversed;
    }

    /** Each 32-byte half of a 64-byte pair reversed. */
    static byte[] reverseHalves(byte[] pair)
    {
        return SmartCard.concat(reverse(java.util.Arrays.copyOf(pair, 32)),
                reverse(java.util.Arrays.copyOfRange(pair, 32, 64)));
    }
}
