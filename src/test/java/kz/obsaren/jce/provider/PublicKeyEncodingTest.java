/*
 * Checks the public key classes built from raw token output. JMGOST3410PublicKey puts a 64-byte
 * key behind a fixed 16-byte header in a SubjectPublicKeyInfo, JMRSAPublicKey builds an X.509 RSA
 * key from a modulus, and IolaGOST3410GTPublicKey parses and rebuilds the same headered blob.
 * key() and blob() supply the sample data shared by every test.
 */
package kz.obsaren.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import kz.obsaren.asn1.cryptopro.CryptoProObjectIdentifiers;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class PublicKeyEncodingTest
{
    /**
     * 16 bytes that the tests expect in front of each GOST key blob.
     */
    static final byte[] HEADER = Hex.decode("060200003aaa000000454331" + "00020000");

    static byte[] key()
    {
        // Bytes 1 to 64 make the halves and byte order visible in the results.
        byte[] key = new byte[64];
        for (int i = 0; i < 64; i++)
            key[i] = (byte) (i + 1);
        return key;
    }

    static byte[] blob(byte[] key)
    {
        // The 16-byte header followed by the 64-byte key gives 80 bytes.
        byte[] blob = new byte[80];
        System.arraycopy(HEADER, 0, blob, 0, 16);
        System.arraycopy(key, 0, blob, 16, 64);
        return blob;
    }

    @Test
    public void tokenGostKeyEncodesTheHeaderedBlobUnderTheGost34310Oid() throws Exception
    {
        SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
                (ASN1Sequence) ASN1Object.fromByteArray(new JMGOST3410PublicKey(key()).getEncoded()));
        assertEquals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004, info.getAlgorithmId().getObjectId());
        assertArrayEquals(blob(key()), info.getPublicKeyData().getBytes());
    }

    @Test
    public void tokenRsaKeyIsAnX509KeyWithExponent65537() throws Exception
    {
        // Setting bit 1023 makes the modulus exactly 1024 bits; toByteArray then adds a zero sign
        // byte, for 129 bytes read back as positive.
        byte[] modulus = new BigInteger(1024, new java.util.Random(1)).setBit(1023).toByteArray();
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(new JMRSAPublicKey(modulus).getEncoded()));
        assertEquals(new BigInteger(modulus), key.getModulus());
        // JMRSAPublicKey takes only a modulus and uses exponent 65537.
        assertEquals(BigInteger.valueOf(65537), key.getPublicExponent());
    }

    @Test
    public void keyBlobGivesHeaderFieldsCoordinatesAndTheSameBlobBack()
    {
        IolaGOST3410GTPublicKey key = IolaGOST3410GTPublicKey.getInstance();
        key.setKeyBlob(blob(key()));
        // getKey returns the whole 80-byte blob, and getKeyBlobByte returns only the 64 key bytes
        // after the header.
        assertEquals(0xAA3A, key.getAlgID());
        assertArrayEquals(blob(key()), key.getKey());
        assertArrayEquals(key(), key.getKeyBlobByte());
        byte[] x = new byte[32];
        // X is the first 32 key bytes reversed: the blob holds 1 to 32, so X reads 32 down to 1,
        // making the blob little-endian.
        for (int i = 0; i < 32; i++)
            x[i] = (byte) (32 - i);
        assertEquals(new BigInteger(1, x), key.getKeyX());
        // Y is checked only against its own byte form.
        assertEquals(new BigInteger(1, key.getKeyYAsByteArray()), key.getKeyY());
        assertEquals(new String(Hex.encode(key())), key.keyToStr());
        assertEquals(true, key.checkOpenKeyBlob(blob(key())));
    }

    @Test
    public void subjectInfoAndAsnFormsCarryTheKey() throws Exception
    {
        IolaGOST3410GTPublicKey key = IolaGOST3410GTPublicKey.getInstance();
        // Sets the key as two 32-byte halves. The SubjectPublicKeyInfo taken from it must restore
        // the key after the key is zeroed.
        key.setKeyBlob(java.util.Arrays.copyOf(key(), 32), java.util.Arrays.copyOfRange(key(), 32, 64));
        SubjectPublicKeyInfo info = key.getKeySubject();
        key.setKey(new byte[64]);
        key.setKeyBlob(info);
        assertArrayEquals(key(), key.getKeyBlobByte());
        assertEquals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004,
                AlgorithmIdentifier.getInstance(key.getKeyASN().get(0)).getObjectId());
        assertArrayEquals(blob(key()), ((DERBitString) key.getKeyASN().get(1)).getBytes());
    }

    @Test
    public void blobOfAnotherTypeKeepsTheKey()
    {
        IolaGOST3410GTPublicKey key = IolaGOST3410GTPublicKey.getInstance();
        key.setKey(key());
        byte[] other = blob(new byte[64]);
        // Changing the first header byte marks the blob as another type. setKeyBlob then keeps the
        // current key, and checkOpenKeyBlob rejects the blob.
        other[0] = 0x07;
        key.setKeyBlob(other);
        assertArrayEquals(key(), key.getKeyBlobByte());
        assertEquals(false, key.checkOpenKeyBlob(other));
    }
}
