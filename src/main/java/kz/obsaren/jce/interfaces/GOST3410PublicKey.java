/*
 * Combines GOST3410Key with PublicKey and exposes the public value Y as a BigInteger.
 */
package kz.obsaren.jce.interfaces;

import java.math.BigInteger;
import java.security.PublicKey;

public interface GOST3410PublicKey
    extends GOST3410Key, PublicKey
{
    public BigInteger getY();
}
