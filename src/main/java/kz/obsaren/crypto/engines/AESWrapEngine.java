package kz.obsaren.crypto.engines;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RFC3394WrapEngine;

/**
 * an implementation of the AES KeyWrapAlgorithm, as described in RFC 3394.
 * <p>
 * For further details see:
 * <a href="http://www.ietf.org/rfc/rfc3394.txt">http://www.ietf.org/rfc/rfc3394.txt</a>.
 */
public class AESWrapEngine extends RFC3394WrapEngine
{
    public AESWrapEngine()
    {
        super(new AESEngine());
    }
}
