/*
 * Extends IOLACardException with constructors that forward every argument unchanged; CN holds the
 * simple class name, visible within the package.
 */
package kz.obsaren.jce.exception;

public class KaztokenException extends IOLACardException
{
    final static String CN = KaztokenException.class.getSimpleName();

    public KaztokenException(String id, String classname, String method, String message, GeneralException previous)
    {
        super(id, classname, method, message, previous);
    }

    public KaztokenException(String[] errArr, String classname, String method, GeneralException previous)
    {
        super(errArr, classname, method, previous);
    }
}
