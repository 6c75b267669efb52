/*
 * Gives a GOST 3410 key access to its GOST3410Params parameter set.
 */
package kz.obsaren.jce.interfaces;

public interface GOST3410Key
{
    public GOST3410Params getParameters();
}
