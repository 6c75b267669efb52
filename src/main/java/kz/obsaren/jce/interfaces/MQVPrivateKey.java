package kz.obsaren.jce.interfaces;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Carries a static private key and an ephemeral key pair together, so MQV can use them as one
 * private key.
 */
public interface MQVPrivateKey
    extends PrivateKey
{
    /**
     * return the static private key.
     *
     * @return the static private key.
     */
    public PrivateKey getStaticPrivateKey();

    /**
     * return the ephemeral private key.
     *
     * @return the ephemeral private key.
     */
    public PrivateKey getEphemeralPrivateKey();
    
    /**
     * return the ephemeral public key.
     *
     * @return the ephemeral public key.
     */
    public PublicKey getEphemeralPublicKey();
}
