/*
 * Pairs an elliptic curve public point Q with curve parameters, which the parent ECKeySpec keeps;
 * the point is stored as given.
 */
package kz.obsaren.jce.spec;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.jce.spec.ECKeySpec;
import org.bouncycastle.jce.spec.ECParameterSpec;

public class ECPublicKeySpec
    extends ECKeySpec
{
    private ECPoint q;

    public ECPublicKeySpec(
        ECPoint             q,
        ECParameterSpec     spec)
    {
        super(spec);

        this.q = q;
    }

    public ECPoint getQ()
    {
        return this.q;
    }
}
