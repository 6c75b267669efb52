package kz.obsaren.openssl;

/**
 * Password retriever class
 */
public interface PasswordFinder
{
    /**
     * Retrieve a password for a PEM encrypted Object, probably a KeyPair.
     *
     * @return the password
     */
    public char[] getPassword();
}
