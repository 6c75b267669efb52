/*
 * Adds the public point Q, as an ECPoint, to ECKey and PublicKey.
 */
package kz.obsaren.jce.interfaces;

import java.security.PublicKey;

import org.bouncycastle.math.ec.ECPoint;

public interface ECPublicKey
    extends ECKey, PublicKey
{
    public ECPoint getQ();
}
