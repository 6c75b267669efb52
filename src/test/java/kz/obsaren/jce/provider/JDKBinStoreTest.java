/*
 * Tests JDKBinStore, which reads a DER container of key pairs, against one container built in
 * buildContainer. The container holds a GOST key with its certificate, an RSA key with its
 * certificate, and an RSA key without one. The tests read that shared static store by index and by
 * hex key id, and they parse its '|'-separated listing lines. They also check that bad indexes,
 * unknown ids and unparseable bytes give null. All tests share the one static store and only read
 * from it.
 */
package kz.obsaren.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;

import kz.obsaren.TestKeys;
import kz.obsaren.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.obsaren.util.ByteUtils;
import kz.obsaren.util.IOLAUtils;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.Test;

public class JDKBinStoreTest
{
    /**
     * Set once in buildContainer. The tests depend on the key pair order: GOST at index 0, RSA at
     * index 1, and RSA without a certificate at index 2.
     */
    static KeyPair gost, rsa;
    static X509Certificate gostCert, rsaCert;
    static JDKBinStore store;

    /**
     * A BIN container: SEQUENCE { version, SEQUENCE OF key pair }, each key pair holding the
     * algorithm at 1, the private key at 4, the key id at 6 and the certificate at 8.
     */
    @BeforeClass
    public static void buildContainer() throws Exception
    {
        gost = TestKeys.gost();
        rsa = TestKeys.rsa();
        gostCert = TestKeys.certificate("CN=Test GOST,C=KZ", "CN=Test GOST,C=KZ", gost.getPublic(), gost.getPrivate(),
                KeyUsage.digitalSignature);
        rsaCert = TestKeys.certificate("CN=Test RSA,C=KZ", "CN=Test RSA,C=KZ", rsa.getPublic(), rsa.getPrivate(),
                KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
        // The GOST scalar is fixed to 32 big-endian bytes and passed through inverseCopyByte
        // before it goes into the container. The GOST test expects the store to give back the
        // plain unsigned32 bytes.
        byte[] d = ByteUtils.inverseCopyByte(unsigned32(((ECPrivateKey) gost.getPrivate()).getS()), 0, 32);
        // Only the privateKey field of the PKCS#8 PrivateKeyInfo is kept, which is the inner RSA
        // key structure without its algorithm wrapper.
        byte[] rsaKey = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(rsa.getPrivate().getEncoded()))
                .getPrivateKey().getDEREncoded();
        // The third pair reuses rsaKey under id 0e and has no certificate; the listing test and
        // the missing-entry test rely on it.
        ASN1Sequence pairs = new DERSequence(new ASN1Encodable[]{
            keyPair(CryptoProObjectIdentifiers.gostR34310_2004, d, new byte[]{0x0a, 0x0b}, gostCert),
            keyPair(PKCSObjectIdentifiers.rsaEncryption, rsaKey, new byte[]{0x0c, 0x0d}, rsaCert),
            keyPair(PKCSObjectIdentifiers.rsaEncryption, rsaKey, new byte[]{0x0e}, null)});
        // The outer container is SEQUENCE { INTEGER 1, SEQUENCE of pairs }.
        store = new JDKBinStore(new DERSequence(new ASN1Encodable[]{new DERInteger(1), pairs}).getEncoded());
    }

    /**
     * When cert is null the sequence stops after the filler NULL at position 7, so it has eight
     * elements instead of nine. The tests expect the store to report no certificate for such a
     * pair.
     */
    static ASN1Encodable keyPair(DERObjectIdentifier oid, byte[] key, byte[] id, X509Certificate cert) throws Exception
    {
        ASN1EncodableVector pair = new ASN1EncodableVector();
        pair.add(new DERInteger(1));
        pair.add(oid);
        pair.add(new DERNull());
        pair.add(new DERNull());
        pair.add(new DEROctetString(key));
        pair.add(new DERNull());
        pair.add(new DEROctetString(id));
        pair.add(new DERNull());
        if (cert != null)
            pair.add(new DERTaggedObject(0, new DEROctetString(cert.getEncoded())));
        return new DERSequence(pair);
    }

    /**
     * Fits a BigInteger into exactly 32 bytes, keeping the low-order end. A 33-byte toByteArray
     * result with a leading 0x00 sign byte loses that byte. A 31-byte result gets one zero byte
     * added at the front.
     */
    static byte[] unsigned32(BigInteger value)
    {
        byte[] bytes = value.toByteArray();
        byte[] fixed = new byte[32];
        int length = Math.min(bytes.length, 32);
        // Copies the last length bytes of the source into the right-hand end of fixed, so shorter
        // values are left-padded with zeros.
        System.arraycopy(bytes, bytes.length - length, fixed, 32 - length, length);
        return fixed;
    }

    @Test
    public void listsKeyPairsWithUsageIdSubjectAndDates() throws Exception
    {
        // Listing is taken from a container rebuilt from only the first two pairs, so exactly two
        // lines are expected. The fields are algorithm, usage, hex id, subject, notBefore and
        // notAfter.
        String[] lines = new JDKBinStore(reencodedFirstTwo()).getKeyPairIdList().split("\n");
        assertEquals(2, lines.length);
        assertEquals("GOST|SIGN|0a0b|KZ, Test GOST|" + IOLAUtils.parseDateToString(gostCert.getNotBefore()) + "|"
                + IOLAUtils.parseDateToString(gostCert.getNotAfter()), lines[0]);
        // The RSA certificate has digitalSignature and keyEncipherment and is listed as AUTH/SIGN,
        // while the GOST one with only digitalSignature is listed as SIGN. The subject "CN=Test
        // RSA,C=KZ" is shown as "KZ, Test RSA".
        assertTrue(lines[1], lines[1].startsWith("RSA|AUTH/SIGN|0c0d|KZ, Test RSA|"));
        // For the RSA line only the format of the final date field is checked, not its value.
        assertTrue(lines[1].matches(".*\\|\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d$"));
    }

    @Test
    public void keyPairWithoutCertificateIsListedWithEmptyCertificateFields() throws Exception
    {
        String[] lines = store.getKeyPairIdList().split("\n");
        assertEquals(3, lines.length);
        // Without a certificate, the usage is "NOT VALID KEY USAGE" and the subject and both dates
        // are empty, which leaves three trailing empty fields.
        assertEquals("RSA|NOT VALID KEY USAGE|0e|||", lines[2]);
    }

    /**
     * Uses the objects returned by getKeyPairAtIndex as the new pairs, so the listing test also
     * shows that those pairs re-encode into a container the store can read.
     */
    private static byte[] reencodedFirstTwo() throws Exception
    {
        ASN1EncodableVector pairs = new ASN1EncodableVector();
        pairs.add(store.getKeyPairAtIndex(0));
        pairs.add(store.getKeyPairAtIndex(1));
        return new DERSequence(new ASN1Encodable[]{new DERInteger(1), new DERSequence(pairs)}).getEncoded();
    }

    @Test
    public void gostKeyByIdIsTheContainersKeyInBigEndian() throws Exception
    {
        // The id is matched as hex regardless of case: "0A0B" here and "0a0b" below find the same
        // pair.
        PrivateKey key = store.getPrivateKey("0A0B");
        assertTrue(key instanceof JCEECPrivateKey);
        PrivateKeyInfo info = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(key.getEncoded()));
        // Element 1 of the PKCS#8 private key sequence carries the 32-byte scalar, which must come
        // back big-endian.
        ASN1Sequence ecKey = (ASN1Sequence) info.getPrivateKey();
        assertArrayEquals(unsigned32(((ECPrivateKey) gost.getPrivate()).getS()),
                ((ASN1OctetString) ecKey.getObjectAt(1)).getOctets());
        assertEquals(gostCert, store.getX509Certificate("0a0b"));
    }

    @Test
    public void rsaKeyByIndexSignsForItsCertificate() throws Exception
    {
        // A signature made with the container's RSA key verifies under the certificate's public
        // key, which shows that the store pairs key and certificate correctly.
        PrivateKey key = store.getPrivateKey(1);
        assertTrue(key instanceof JCERSAPrivateCrtKey);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update("data".getBytes());
        byte[] signature = signer.sign();
        X509Certificate cert = store.getX509Certificate(1);
        signer.initVerify(cert.getPublicKey());
        signer.update("data".getBytes());
        assertTrue(signer.verify(signature));
    }

    @Test
    public void missingEntriesGiveNull() throws Exception
    {
        // Index 3 is one past the three pairs, and -1 is negative; both give null rather than
        // throwing.
        assertNull(store.getPrivateKey(3));
        assertNull(store.getPrivateKey(-1));
        assertNull(store.getX509Certificate(3));
        assertNull(store.getKeyPairAtIndex(3));
        assertNull(store.getPrivateKey("ffff"));
        assertNull(store.getX509Certificate("ffff"));
        // the third key pair has no certificate
        assertNull(store.getX509Certificate(2));
        // With bytes that do not form a container, construction still succeeds and later calls
        // give null.
        JDKBinStore broken = new JDKBinStore(new byte[]{0x30, 0x05, 0x02});
        assertNull(broken.getKeyPairIdList());
        assertNull(broken.getPrivateKey(0));
    }
}
