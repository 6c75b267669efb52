/*
 * Adds the private scalar D, as a BigInteger, to ECKey and PrivateKey.
 */
package kz.obsaren.jce.interfaces;

import java.math.BigInteger;
import java.security.PrivateKey;

public interface ECPrivateKey
    extends ECKey, PrivateKey
{
    public BigInteger getD();
}
