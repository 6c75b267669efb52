/*
 * Checks the key-wrap engines and the KDF2 byte generator. AES wrap is checked against a fixed
 * vector and then unwrapped. SEED wrap is checked only by a round trip. A wrapped key with one bit
 * changed must be refused. KDF2 output is rebuilt by hand with the JDK's SHA-1. Each engine is
 * first initialised to wrap and then re-initialised with the same key-encryption key to unwrap.
 */
package kz.obsaren.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;

import kz.obsaren.crypto.engines.AESWrapEngine;
import kz.obsaren.crypto.engines.SEEDWrapEngine;
import kz.obsaren.crypto.generators.KDF2BytesGenerator;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Wrapper;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class WrapAndKdfTest
{
    /**
     * The 16-byte key-encryption key and the 16-byte key to wrap are shared by every test.
     */
    static final byte[] KEK = Hex.decode("000102030405060708090A0B0C0D0E0F");
    static final byte[] KEY = Hex.decode("00112233445566778899AABBCCDDEEFF");

    @Test
    public void aesWrapGivesTheRfc3394VectorAndUnwraps() throws Exception
    {
        AESWrapEngine engine = new AESWrapEngine();
        engine.init(true, new KeyParameter(KEK));
        byte[] wrapped = engine.wrap(KEY, 0, KEY.length);
        // Wrapping adds one 8-byte integrity block, so the 16 key bytes become 24 wrapped bytes.
        assertArrayEquals(Hex.decode("1FA68B0A8112B447AEF34BD8FB5A7B829D3E862371D2CFE5"), wrapped);
        engine.init(false, new KeyParameter(KEK));
        assertArrayEquals(KEY, engine.unwrap(wrapped, 0, wrapped.length));
    }

    @Test
    public void seedWrapUnwraps() throws Exception
    {
        // SEED has no fixed vector here; the test only shows that unwrap returns the original key.
        Wrapper engine = new SEEDWrapEngine();
        engine.init(true, new KeyParameter(KEK));
        byte[] wrapped = engine.wrap(KEY, 0, KEY.length);
        engine.init(false, new KeyParameter(KEK));
        assertArrayEquals(KEY, engine.unwrap(wrapped, 0, wrapped.length));
    }

    @Test(expected = InvalidCipherTextException.class)
    public void changedWrappedKeyIsRefused() throws Exception
    {
        AESWrapEngine engine = new AESWrapEngine();
        engine.init(true, new KeyParameter(KEK));
        byte[] wrapped = engine.wrap(KEY, 0, KEY.length);
        // Flips the low bit of byte 3, so the integrity check fails and unwrap throws
        // InvalidCipherTextException.
        wrapped[3] ^= 1;
        engine.init(false, new KeyParameter(KEK));
        engine.unwrap(wrapped, 0, wrapped.length);
    }

    @Test
    public void kdf2HashesTheSecretWithACounterFromOne() throws Exception
    {
        byte[] secret = "shared".getBytes();
        byte[] iv = "info".getBytes();
        KDF2BytesGenerator generator = new KDF2BytesGenerator(new SHA1Digest());
        generator.init(new KDFParameters(secret, iv));
        byte[] out = new byte[30];
        generator.generateBytes(out, 0, out.length);

        // SHA-1 gives 20 bytes per block, so 30 output bytes need counters 1 and 2. Only the first
        // 10 bytes of the second block are kept.
        byte[] expected = new byte[40];
        for (int counter = 1; counter <= 2; counter++) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(secret);
            // The counter is 4 bytes big-endian and goes between the secret and the info bytes.
            sha1.update(new byte[]{0, 0, 0, (byte) counter});
            sha1.update(iv);
            System.arraycopy(sha1.digest(), 0, expected, (counter - 1) * 20, 20);
        }
        assertArrayEquals(java.util.Arrays.copyOf(expected, 30), out);
    }
}
