/*
 * Tests the IOLA signature classes and the BinStore key store. buildStores runs once for the
 * class. It makes a CA, an RSA signer and a self-signed GOST key, writes a BinStore directory into
 * a temporary folder and loads it. It also builds a GOST private key through JDKBinStore from a
 * DER structure, and every test reads these static fields. Signatures are cross-checked in both
 * directions between IOLA and the JDK's SunRsaSign or Bouncy Castle. Keys of the wrong kind must
 * fail with InvalidKeyException or SignatureException.
 */
package kz.obsaren.jce.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Collections;

import kz.obsaren.TestKeys;
import kz.obsaren.util.ByteUtils;
import kz.obsaren.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.obsaren.jce.spec.IolaRSAPrivateKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IOLA signatures through the native library (its stand-in under stubs/native) and the BinStore
 * key store they take their RSA keys from.
 */
public class IolaSignatureTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set once by buildStores and only read by the tests.
     */
    static KeyPair rsa, gost;
    static X509Certificate caCert, rsaCert, gostCert;
    static KeyStore store;
    static PrivateKey gostKey;

    /**
     * A BinStore directory: signer/signer.blob with signer/MY/signer.cer, the CA certificate as
     * ca.cer in the root, and certonly/MY/certonly.cer without a key.
     */
    @BeforeClass
    public static void buildStores() throws Exception
    {
        KeyPair ca = TestKeys.rsa();
        rsa = TestKeys.rsa();
        gost = TestKeys.gost();
        // The CA is self-signed with keyCertSign, the RSA signer is issued by the CA, and the GOST
        // certificate is self-signed.
        caCert = TestKeys.certificate("CN=Test CA,C=KZ", "CN=Test CA,C=KZ", ca.getPublic(), ca.getPrivate(),
                KeyUsage.keyCertSign);
        rsaCert = TestKeys.certificate("CN=Test Signer,C=KZ", "CN=Test CA,C=KZ", rsa.getPublic(), ca.getPrivate(),
                KeyUsage.digitalSignature);
        gostCert = TestKeys.certificate("CN=Test GOST,C=KZ", "CN=Test GOST,C=KZ", gost.getPublic(), gost.getPrivate(),
                KeyUsage.digitalSignature);
        File root = folder.getRoot();
        write(new File(root, "ca.cer"), caCert.getEncoded());
        // The signer's key is written as a PRIVATEKEYBLOB in signer/ and its certificate under
        // signer/MY/.
        write(new File(root, "signer/signer.blob"), privateKeyBlob((RSAPrivateCrtKey) rsa.getPrivate()));
        write(new File(root, "signer/MY/signer.cer"), rsaCert.getEncoded());
        // certonly reuses the CA certificate as its own and has no .blob.
        write(new File(root, "certonly/MY/certonly.cer"), caCert.getEncoded());
        store = KeyStore.getInstance("BinStore", "IOLA");
        // BinStore reads the directory path from the stream's bytes; the password is null.
        store.load(new ByteArrayInputStream(root.getPath().getBytes()), null);

        // The private scalar S as 32 unsigned bytes, reversed to little-endian order.
        byte[] d = ByteUtils.inverseCopyByte(JDKBinStoreTest.unsigned32(((ECPrivateKey) gost.getPrivate()).getS()), 0, 32);
        // Wraps the key with the 2004 OID, id byte 1 and the GOST certificate, puts it in a
        // SEQUENCE after integer 1, and takes key 0 from the JDKBinStore built from it.
        ASN1Encodable pair = JDKBinStoreTest.keyPair(CryptoProObjectIdentifiers.gostR34310_2004, d, new byte[]{1}, gostCert);
        gostKey = new JDKBinStore(new DERSequence(new ASN1Encodable[]{new DERInteger(1),
            new DERSequence(pair)}).getEncoded()).getPrivateKey(0);
    }

    static void write(File file, byte[] bytes) throws IOException
    {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** A Microsoft PRIVATEKEYBLOB: BLOBHEADER, "RSA2", bit length, exponent and the numbers, little-endian. */
    static byte[] privateKeyBlob(RSAPrivateCrtKey key)
    {
        // n is the modulus length in bytes and h half of that, for the primes and CRT values. For
        // a 1024-bit key, n = 128 and h = 64, so the blob is 20 + 256 + 320 = 596 bytes.
        int n = key.getModulus().bitLength() / 8, h = n / 2;
        // A 20-byte header comes first: 8 bytes of BLOBHEADER, the 4-byte magic, the 4-byte bit
        // length and the 4-byte exponent. Then follow the modulus (n bytes), five fields of h
        // bytes and the private exponent (n bytes).
        byte[] blob = new byte[20 + 2 * n + 5 * h];
        blob[0] = 0x07;
        blob[1] = 0x02;
        blob[5] = 0x24; // CALG_RSA_SIGN
        System.arraycopy("RSA2".getBytes(), 0, blob, 8, 4);
        // Writes the bit length, for example 1024, as 4 little-endian bytes at offset 12.
        int at = put(blob, 12, BigInteger.valueOf(n * 8), 4);
        at = put(blob, at, key.getPublicExponent(), 4);
        at = put(blob, at, key.getModulus(), n);
        at = put(blob, at, key.getPrimeP(), h);
        at = put(blob, at, key.getPrimeQ(), h);
        at = put(blob, at, key.getPrimeExponentP(), h);
        at = put(blob, at, key.getPrimeExponentQ(), h);
        at = put(blob, at, key.getCrtCoefficient(), h);
        put(blob, at, key.getPrivateExponent(), n);
        return blob;
    }

    static int put(byte[] out, int offset, BigInteger value, int length)
    {
        // toByteArray is big-endian and may carry a leading zero sign byte. Reversed, that zero
        // lands last and the min() cuts it off when the value fills the field. For example, a
        // 1024-bit modulus gives 129 bytes, and byte 128 is dropped. Shorter values leave the high
        // bytes zero.
        byte[] bytes = ByteUtils.inverseCopyByte(value.toByteArray(), 0, value.toByteArray().length);
        System.arraycopy(bytes, 0, out, offset, Math.min(bytes.length, length));
        // Returns offset + length even when fewer bytes were copied, so each field keeps its fixed
        // position.
        return offset + length;
    }

    static byte[] sign(String algorithm, String provider, PrivateKey key, String message) throws Exception
    {
        // Each call makes a new Signature from the named provider, so no state carries over
        // between calls.
        Signature signer = Signature.getInstance(algorithm, provider);
        signer.initSign(key);
        signer.update(message.getBytes());
        return signer.sign();
    }

    static boolean verify(String algorithm, String provider, PublicKey key, String message, byte[] signature)
            throws Exception
    {
        Signature verifier = Signature.getInstance(algorithm, provider);
        verifier.initVerify(key);
        verifier.update(message.getBytes());
        return verifier.verify(signature);
    }

    @Test
    public void binStoreGivesRsaKeyWithChainUpToTheCa() throws Exception
    {
        assertTrue(store.isKeyEntry("signer"));
        // The lookup ignores case: "SIGNER" finds the key written under signer.
        assertTrue(store.getKey("SIGNER", null) instanceof JDKIolaRSAPrivateKey);
        assertEquals(rsaCert, store.getCertificate("signer"));
        Certificate[] chain = store.getCertificateChain("signer");
        // The chain is the signer's certificate followed by the CA certificate from ca.cer.
        assertEquals(2, chain.length);
        assertEquals(caCert, chain[1]);
        // an alias with a certificate but no .blob, and an unknown alias, have no key
        assertTrue(store.isCertificateEntry("certonly"));
        assertNull(store.getKey("certonly", null));
        assertNull(store.getKey("nobody", null));
        // Only signer and certonly count as entries.
        assertEquals(2, store.size());
    }

    @Test(expected = IOException.class)
    public void binStoreWithoutItsDirectoryFails() throws Exception
    {
        // Loading a directory that does not exist fails with IOException.
        KeyStore.getInstance("BinStore", "IOLA").load(new ByteArrayInputStream(
                new File(folder.getRoot(), "missing").getPath().getBytes()), null);
    }

    @Test
    public void binStoreLoadsBesideAKeyWithoutItsCertificate() throws Exception
    {
        File root = folder.newFolder();
        write(new File(root, "keyonly/keyonly.blob"), privateKeyBlob((RSAPrivateCrtKey) rsa.getPrivate()));
        write(new File(root, "certonly/MY/certonly.cer"), caCert.getEncoded());
        KeyStore keys = KeyStore.getInstance("BinStore", "IOLA");
        keys.load(new ByteArrayInputStream(root.getPath().getBytes()), null);
        // keyonly, which has no certificate, is left out, and the alias is listed in upper case.
        assertEquals(Arrays.asList("CERTONLY"), Collections.list(keys.aliases()));
    }

    @Test
    public void rsaSignatureVerifiesWithTheJdkAndIola() throws Exception
    {
        byte[] signature = sign("SHA1WithRSA", "IOLA", (PrivateKey) store.getKey("signer", null), "payment 100");
        PublicKey key = store.getCertificate("signer").getPublicKey();
        assertTrue(verify("SHA1withRSA", "SunRsaSign", key, "payment 100", signature));
        assertTrue(verify("SHA1WithRSA", "IOLA", key, "payment 100", signature));
        assertFalse(verify("SHA1WithRSA", "IOLA", key, "payment 900", signature));
        assertFalse(verify("SHA1withRSA", "SunRsaSign", key, "payment 900", signature));
        // and the JDK's signature verifies with IOLA
        assertTrue(verify("SHA1WithRSA", "IOLA", key, "payment 100", sign("SHA1withRSA", "SunRsaSign",
                rsa.getPrivate(), "payment 100")));
    }

    @Test
    public void gostSignatureVerifiesWithIolaAndBouncyCastle() throws Exception
    {
        byte[] signature = sign("ECGOST3410", "IOLA", gostKey, "payment 100");
        // An IOLA GOST signature is 64 bytes long.
        assertEquals(64, signature.length);
        // For IOLA the key is rebuilt as a JCEECPublicKey from the certificate's encoded key info,
        // while Bouncy Castle verifies with the certificate's key directly.
        PublicKey key = new JCEECPublicKey(SubjectPublicKeyInfo.getInstance(
                ASN1Object.fromByteArray(gostCert.getPublicKey().getEncoded())));
        assertTrue(verify("ECGOST3410", "IOLA", key, "payment 100", signature));
        assertFalse(verify("ECGOST3410", "IOLA", key, "payment 900", signature));
        assertTrue(verify("GOST3411withECGOST3410", "BC", gostCert.getPublicKey(), "payment 100", signature));
        byte[] bcSignature = sign("GOST3411withECGOST3410", "BC", gost.getPrivate(), "payment 100");
        assertTrue(verify("ECGOST3410", "IOLA", key, "payment 100", bcSignature));
    }

    @Test
    public void gostVerifierOfAKeyWithoutParametersVerifiesTwice() throws Exception
    {
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(
                ASN1Object.fromByteArray(gostCert.getPublicKey().getEncoded()));
        // The same point under the gostR3410_2001 OID, with no parameters in the
        // AlgorithmIdentifier.
        PublicKey key = new JCEECPublicKey(new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3410_2001), info.getPublicKeyData().getBytes()));
        byte[] signature = sign("ECGOST3410", "IOLA", gostKey, "payment 100");
        Signature verifier = Signature.getInstance("ECGOST3410", "IOLA");
        verifier.initVerify(key);
        // The verifier is reused, so the second pass shows that verify leaves it ready to check
        // the same message again.
        for (int i = 0; i < 2; i++) {
            verifier.update("payment 100".getBytes());
            assertTrue(verifier.verify(signature));
        }
    }

    @Test
    public void keysOfTheWrongKindAreRefused() throws Exception
    {
        expect(InvalidKeyException.class, () -> sign("SHA1WithRSA", "IOLA", gostKey, "m"));
        expect(InvalidKeyException.class, () -> sign("ECGOST3410", "IOLA", (PrivateKey) store.getKey("signer", null), "m"));
        expect(InvalidKeyException.class, () -> verify("ECGOST3410", "IOLA", rsa.getPublic(), "m", new byte[64]));
        // bytes that are no PRIVATEKEYBLOB, and a GOST key for another algorithm, fail in the library
        PrivateKey notABlob = new JDKIolaRSAPrivateKey(new IolaRSAPrivateKeySpec(gostKey.getEncoded()));
        expect(SignatureException.class, () -> sign("SHA1WithRSA", "IOLA", notABlob, "m"));
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(
                ASN1Object.fromByteArray(gostCert.getPublicKey().getEncoded()));
        // The GOST point labelled with the rsaEncryption OID.
        PublicKey rsaLabelled = new JCEECPublicKey(new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), info.getPublicKeyData().getBytes()));
        expect(SignatureException.class, () -> verify("ECGOST3410", "IOLA", rsaLabelled, "m", new byte[64]));
    }

    /**
     * Unlike Runnable, this interface lets the lambdas throw checked exceptions.
     */
    interface Call
    {
        void run() throws Exception;
    }

    static void expect(Class<? extends Exception> type, Call call)
    {
        // fail() throws an AssertionError, which is an Error and not an Exception, so it is not
        // caught below and the test fails. If a different exception is thrown, its toString
        // becomes the failure message.
        try {
            call.run();
            fail("expected " + type.getSimpleName());
        } catch (Exception e) {
            assertTrue(e.toString(), type.isInstance(e));
        }
    }
}
