package kz.obsaren.jce.interfaces;

import java.security.PublicKey;

import kz.obsaren.math.ec.ECPoint;

public interface ECPublicKey
    extends ECKey, PublicKey
{
    /**
     * Returns the public point Q of this key.
     */
    public ECPoint getQ();
}
