package kz.obsaren.crypto.generators;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.generators.BaseKDFBytesGenerator;

/**
 * Generator for the KDF2 key derivation function in ISO 18033-2.
 * <p>
 * KDF2 generates a key stream based on a single shared secret (the seed) and an
 * optional shared information parameter (the IV). It is based on a hash (or
 * Hmac), with the counter starting at 1.
 */
public class KDF2BytesGenerator
        extends BaseKDFBytesGenerator {

    public KDF2BytesGenerator(Digest digest) {
        super(1, digest);
    }
}
