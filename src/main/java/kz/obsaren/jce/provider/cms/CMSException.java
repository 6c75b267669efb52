/*
 * Checked exception for the CMS code, with an optional cause.
 */
package kz.obsaren.jce.provider.cms;

public class CMSException extends Exception
{
    public CMSException(String message)
    {
        super(message);
    }

    public CMSException(String message, Exception cause)
    {
        super(message, cause);
    }
}
