package kz.obsaren.openssl;

import java.io.IOException;

/**
 * An IOException subtype, so password failures pass through stream-reading signatures.
 */
@SuppressWarnings("serial")
public class PasswordException
        extends IOException
{

    /**
     * Constructor.
     *
     * @param msg message of the exception
     */
    public PasswordException(String msg)
    {
        super(msg);
    }
}
