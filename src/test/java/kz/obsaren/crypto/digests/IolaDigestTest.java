/*
 * Compares the IOLA GOST 3411 and SHA-1 digests with Bouncy Castle's own, byte for byte, and runs
 * the IOLA SHA-1 inside Bouncy Castle's HMac. check() sends one message through two update paths,
 * forks a copy midway, finishes at a non-zero output offset and then tests reset. It checks each
 * result against a Bouncy Castle digest that the hash() helper reuses across calls.
 */
package kz.obsaren.crypto.digests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.function.UnaryOperator;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

public class IolaDigestTest
{
    @Test
    public void iolaDigestsEqualBouncyCastles()
    {
        // Each copier lambda calls the class's copy constructor, which check() uses to fork the
        // digest state.
        check(new IolaGOST3411Digest(), d -> new IolaGOST3411Digest((IolaGOST3411Digest) d), new GOST3411Digest());
        check(new IolaSha1Digest(), d -> new IolaSha1Digest((IolaSha1Digest) d), new SHA1Digest());
    }

    /** HMAC pads its key to the digest's block length, 64 bytes for SHA-1. */
    @Test
    public void sha1HmacEqualsBouncyCastles()
    {
        assertArrayEquals(hmac(new SHA1Digest()), hmac(new IolaSha1Digest()));
    }

    private static byte[] hmac(Digest digest)
    {
        // The key and message are fixed, so the two MACs differ only through the digest
        // underneath.
        HMac mac = new HMac(digest);
        mac.init(new KeyParameter("key".getBytes()));
        byte[] data = "The quick brown fox jumps over the lazy dog".getBytes();
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /** update by byte and by range, a copy taken midway going on alone, doFinal resetting, reset. */
    private static void check(ExtendedDigest iola, UnaryOperator<ExtendedDigest> copier, Digest bc)
    {
        byte[] data = "The quick brown fox jumps over the lazy dog".getBytes();
        // The first 10 bytes go in as one single byte and then a 9-byte range, so both update
        // methods run before the copy is taken.
        iola.update(data[0]);
        iola.update(data, 1, 9);
        ExtendedDigest copy = copier.apply(iola);
        iola.update(data, 10, data.length - 10);
        // The copy continues from the 10-byte state with a different byte. Its own result shows
        // that it shares no state with the original, which received the rest of the sentence.
        copy.update((byte) '!');

        assertArrayEquals(hash(bc, data), doFinal(iola));
        // The copy's expected input: the first 10 message bytes, then '!'.
        byte[] half = new byte[11];
        System.arraycopy(data, 0, half, 0, 10);
        half[10] = '!';
        assertArrayEquals(hash(bc, half), doFinal(copy));
        // doFinal has reset: what follows is a new message
        iola.update(data, 0, 3);
        assertArrayEquals(hash(bc, new byte[]{'T', 'h', 'e'}), doFinal(iola));
        iola.update(data, 0, 3);
        iola.reset();
        assertArrayEquals(hash(bc, new byte[0]), doFinal(iola));
    }

    private static byte[] doFinal(ExtendedDigest digest)
    {
        // The buffer is one byte longer and is written from offset 1, so a digest that ignored the
        // offset would give a shifted result. doFinal must also return the digest size.
        byte[] out = new byte[digest.getDigestSize() + 1];
        assertEquals(digest.getDigestSize(), digest.doFinal(out, 1));
        byte[] result = new byte[digest.getDigestSize()];
        System.arraycopy(out, 1, result, 0, result.length);
        return result;
    }

    private static byte[] hash(Digest digest, byte[] data)
    {
        // bc is reused for every expected value, and Bouncy Castle's doFinal resets it, so each
        // call hashes only its own data.
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
