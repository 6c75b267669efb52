/*
 * Exposes the Bouncy Castle EC domain parameters that an EC key carries.
 */
package kz.obsaren.jce.interfaces;

import org.bouncycastle.jce.spec.ECParameterSpec;

public interface ECKey
{
    public ECParameterSpec getParameters();
}
