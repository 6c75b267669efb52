/*
 * Declares a single hook for giving a key store a SecureRandom.
 */
package kz.obsaren.jce.interfaces;

import java.security.SecureRandom;

public interface BCKeyStore
{
    public void setRandom(SecureRandom r);
}
