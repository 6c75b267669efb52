package kz.obsaren.jce.interfaces;

import java.security.PublicKey;

/**
 * Carries a static and an ephemeral public key together as one key.
 */
public interface MQVPublicKey
    extends PublicKey
{
    /**
     * return the static public key.
     *
     * @return the static public key.
     */
    public PublicKey getStaticKey();

    /**
     * return the ephemeral public key.
     *
     * @return the ephemeral public key.
     */
    public PublicKey getEphemeralKey();
}
