package kz.obsaren.crypto.engines;

import org.bouncycastle.crypto.engines.RFC3394WrapEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;

/**
 * an implementation of the SEED KeyWrapAlgorithm, as described in RFC 3394.
 * <p>
 * For further details see:
 * <a href="http://www.ietf.org/rfc/rfc3394.txt">http://www.ietf.org/rfc/rfc3394.txt</a>.
 */
public class SEEDWrapEngine extends RFC3394WrapEngine
{
    public SEEDWrapEngine()
    {
        super(new SEEDEngine());
    }
}
