/*
 * Unit tests for small CMS building blocks: the two byte-array content wrappers, the
 * password-based key whose derived bytes are sized by a content-algorithm OID, and equality of
 * recipient identifiers. Each test builds its objects directly and checks them against fixed
 * values or the JDK's own PBKDF2.
 */
package kz.obsaren.jce.provider.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;

public class CmsPartsTest
{
    @Test
    public void byteArrayContentIsWrittenAndReturned() throws Exception
    {
        byte[] data = "content".getBytes();
        // Both wrappers get the same array, so one loop checks that write emits exactly those
        // bytes and getContent hands them back unchanged.
        CMSProcessable[] contents = {new CMSSignableByteArray(data), new CMSEnvelopableByteArray(data)};
        for (CMSProcessable content : contents) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            content.write(out);
            assertArrayEquals(data, out.toByteArray());
            assertArrayEquals(data, (byte[]) content.getContent());
        }
    }

    @Test
    public void pbeKeyIsSizedForTheContentAlgorithm() throws Exception
    {
        char[] password = "secret".toCharArray();
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
        PKCS5Scheme2PBEKey key = new PKCS5Scheme2PBEKey(password, salt, 1000);
        byte[] aes256 = key.getEncoded("2.16.840.1.101.3.4.1.42");
        // The expected bytes come from the JDK's PBKDF2WithHmacSHA1 with the same password, salt
        // and 1000 iterations at 256 bits, so the OID ending in .42 must give a 32-byte key
        // derived the same way.
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password, salt, 1000, 256)).getEncoded();
        assertArrayEquals(expected, aes256);
        // For the other two OIDs only the lengths are checked: 24 and 16 bytes.
        assertEquals(24, key.getEncoded("1.2.840.113549.3.7").length);
        assertEquals(16, key.getEncoded("2.16.840.1.101.3.4.1.2").length);
    }

    @Test(expected = IllegalArgumentException.class)
    public void pbeKeyRefusesAnUnknownAlgorithm()
    {
        new PKCS5Scheme2PBEKey("secret".toCharArray(), new byte[8], 1).getEncoded("1.2.3.4");
    }

    @Test
    public void recipientIdsCompareByKeyIdentifierAndSerial()
    {
        RecipientId a = new RecipientId();
        a.setKeyIdentifier(new byte[]{1, 2});
        a.setSerialNumber(BigInteger.TEN);
        RecipientId b = new RecipientId();
        b.setKeyIdentifier(new byte[]{1, 2});
        b.setSerialNumber(BigInteger.TEN);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // Changing only the key identifier, and then only the serial number, must each break
        // equality, so both fields take part in equals.
        b.setKeyIdentifier(new byte[]{1, 3});
        assertFalse(a.equals(b));
        b.setKeyIdentifier(new byte[]{1, 2});
        b.setSerialNumber(BigInteger.ONE);
        assertFalse(a.equals(b));
        // An object of another type compares unequal instead of throwing.
        assertFalse(a.equals("id"));
    }
}
