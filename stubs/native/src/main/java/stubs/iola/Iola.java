/*
 * Stand-in for the maker's native "iola" crypto library, which can't be had: stubs/native/iola.c
 * forwards the native methods of IolaGOST3411Digest, IolaSha1Digest, JDKIolaRSASignature and
 * JDKIolaGOST3410Signer here, and the work is done with Bouncy Castle. Built with the tests only.
 */
package stubs.iola;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;

/**
 * Results follow the library: 0 = success or a valid signature, 1 = an invalid signature,
 * -1 = an error (bad key, bad parameters, buffer too small).
 */
public final class Iola
{
    private static final int CALG_SHA1 = 0x8004;
    private static final int ERROR = -1;

    private Iola()
    {
    }

    /** GetHash (GOST R 34.11-94) and GetHashSha1: hashSize[0] is the buffer size in, the hash length out. */
    public static int hash(boolean sha1, byte[] data, int dataLen, byte[] hash, int[] hashSize)
    {
        Digest digest = sha1 ? new SHA1Digest() : new GOST3411Digest();
        if (hashSize[0] < digest.getDigestSize() || hash.length < hashSize[0])
            return ERROR;
        digest.update(data, 0, dataLen);
        hashSize[0] = digest.doFinal(hash, 0);
        return 0;
    }

    /** RSA PKCS#1 v1.5 signature of a SHA-1 hash with a PRIVATEKEYBLOB; the signature comes out little-endian. */
    public static int rsaSign(byte[] hash, int hashLen, int hashAlg, byte[] key, int keyLen, byte[] signature,
            int[] signSize)
    {
        try {
            if (hashAlg != CALG_SHA1)
                return ERROR;
            AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSABlindedEngine());
            cipher.init(true, privateKeyBlob(Arrays.copyOf(key, keyLen)));
            byte[] digestInfo = digestInfo(hash, hashLen);
            byte[] sig = reverse(cipher.processBlock(digestInfo, 0, digestInfo.length));
            if (sig.length > signSize[0] || sig.length > signature.length)
                return ERROR;
            System.arraycopy(sig, 0, signature, 0, sig.length);
            signSize[0] = sig.length;
            return 0;
        } catch (Exception e) {
            return ERROR;
        }
    }

    /** Checks a little-endian RSA signature of a SHA-1 hash against an RSAPublicKey DER. */
    public static int rsaVerify(byte[] hash, int hashLen, int hashAlg, byte[] key, int keyLen, byte[] signature,
            int signatureLen)
    {
        AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSABlindedEngine());
        try {
            if (hashAlg != CALG_SHA1)
                return ERROR;
            RSAPublicKeyStructure rsa = RSAPublicKeyStructure.getInstance(ASN1Object.fromByteArray(Arrays.copyOf(key, keyLen)));
            cipher.init(false, new RSAKeyParameters(false, rsa.getModulus(), rsa.getPublicExponent()));
        } catch (Exception e) {
            return ERROR;
        }
        try {
            byte[] sig = reverse(Arrays.copyOf(signature, signatureLen));
            return Arrays.equals(cipher.processBlock(sig, 0, sig.length), digestInfo(hash, hashLen)) ? 0 : 1;
        } catch (InvalidCipherTextException | DataLengthException e) {
            return 1;
        }
    }

    /** GOST R 34.10-2001 signature with a PKCS#8 key holding SEQUENCE { INTEGER 1, OCTET STRING d }. */
    public static int gostSign(byte[] hash, int hashLen, byte[] key, int keyLen, byte[] signature, int[] signLen)
    {
        try {
            if (signLen[0] < 64 || signature.length < 64)
                return ERROR;
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(Arrays.copyOf(key, keyLen)));
            ASN1OctetString d = (ASN1OctetString) ((ASN1Sequence) info.getPrivateKey()).getObjectAt(1);
            ECGOST3410Signer signer = new ECGOST3410Signer();
            signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(new BigInteger(1, d.getOctets()),
                    curve(info.getAlgorithmId().getParameters())), new SecureRandom()));
            BigInteger[] rs = signer.generateSignature(Arrays.copyOf(hash, hashLen));
            // laid out as Bouncy Castle's GOST3411withECGOST3410: s then r, 32 bytes each, big-endian
            put32(rs[1], signature, 0);
            put32(rs[0], signature, 32);
            signLen[0] = 64;
            return 0;
        } catch (Exception e) {
            return ERROR;
        }
    }

    /** Checks a GOST R 34.10-2001 signature; key is X || Y, each 32 bytes little-endian; params may be empty. */
    public static int gostVerify(byte[] hash, int hashLen, String algorithm, byte[] params, int paramsLen, byte[] key,
            int keyLen, byte[] signature, int[] signLen)
    {
        try {
            if (!algorithm.equals(CryptoProObjectIdentifiers.gostR3410_2001.getId())
                    && !algorithm.equals(kz.obsaren.asn1.cryptopro.CryptoProObjectIdentifiers.gostR34310_2004.getId()))
                return ERROR;
            if (keyLen != 64)
                return ERROR;
            ECDomainParameters curve = curve(paramsLen == 0 ? null : ASN1Object.fromByteArray(Arrays.copyOf(params, paramsLen)));
            BigInteger x = new BigInteger(1, reverse(Arrays.copyOfRange(key, 0, 32)));
            BigInteger y = new BigInteger(1, reverse(Arrays.copyOfRange(key, 32, 64)));
            ECGOST3410Signer signer = new ECGOST3410Signer();
            signer.init(false, new ECPublicKeyParameters(curve.getCurve().createPoint(x, y, false), curve));
            if (signLen[0] != 64)
                return 1;
            BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32));
            BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
            return signer.verifySignature(Arrays.copyOf(hash, hashLen), r, s) ? 0 : 1;
        } catch (Exception e) {
            return ERROR;
        }
    }

    /** The curve of GOST3410PublicKeyAlgParameters, CryptoPro-A when there are none. */
    private static ECDomainParameters curve(DEREncodable params)
    {
        DERObjectIdentifier set = CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_A;
        if (params instanceof ASN1Sequence)
            set = GOST3410PublicKeyAlgParameters.getInstance(params).getPublicKeyParamSet();
        ECDomainParameters curve = ECGOST3410NamedCurves.getByOID(set);
        if (curve == null)
            throw new IllegalArgumentException("unknown curve " + set);
        return curve;
    }

    /** PRIVATEKEYBLOB: type 0x07, BLOBHEADER, "RSA2", bit length, exponent, then the numbers, all little-endian. */
    private static RSAPrivateCrtKeyParameters privateKeyBlob(byte[] blob)
    {
        if (blob.length < 20 || blob[0] != 0x07 || !new String(blob, 8, 4).equals("RSA2"))
            throw new IllegalArgumentException("not an RSA PRIVATEKEYBLOB");
        int n = le(blob, 12, 4).intValue() / 8, h = n / 2, at = 20;
        BigInteger e = le(blob, 16, 4), modulus = le(blob, at, n);
        BigInteger p = le(blob, at += n, h), q = le(blob, at += h, h);
        BigInteger dp = le(blob, at += h, h), dq = le(blob, at += h, h), qInv = le(blob, at += h, h);
        BigInteger d = le(blob, at += h, n);
        return new RSAPrivateCrtKeyParameters(modulus, e, d, p, q, dp, dq, qInv);
    }

    private static BigInteger le(byte[] bytes, int offset, int length)
    {
        if (offset + length > bytes.length)
            throw new IllegalArgumentException("key blob too short");
        return new BigInteger(1, reverse(Arrays.copyOfRange(bytes, offset, offset + length)));
    }

    private static byte[] digestInfo(byte[] hash, int hashLen)
    {
        AlgorithmIdentifier sha1 = new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, DERNull.INSTANCE);
        return new DigestInfo(sha1, Arrays.copyOf(hash, hashLen)).getDEREncoded();
    }

    private static void put32(BigInteger value, byte[] out, int offset)
    {
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, 32);
        Arrays.fill(out, offset, offset + 32, (byte) 0);
        System.arraycopy(bytes, bytes.length - length, out, offset + 32 - length, length);
    }

    private static byte[] reverse(byte[] bytes)
    {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            reversed[i] = bytes[bytes.length - 1 - i];
        return reversed;
    }
}
