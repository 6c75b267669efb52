/*
 * Combines GOST3410Key with PrivateKey and exposes the private value X as a BigInteger.
 */
package kz.obsaren.jce.interfaces;

import java.math.BigInteger;
import java.security.PrivateKey;

public interface GOST3410PrivateKey
    extends GOST3410Key, PrivateKey
{
    public BigInteger getX();
}
