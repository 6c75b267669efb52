/*
 * Exception for the eToken Java path whose two constructors pass their arguments straight to
 * IOLACardException, one with an id and message, one with a String array.
 */
package kz.obsaren.jce.exception;

public class EtokenJavaException extends IOLACardException
{
    final static String CN = EtokenJavaException.class.getSimpleName();

    public EtokenJavaException(String id, String classname, String method, String message, GeneralException previous)
    {
        super(id, classname, method, message, previous);
    }

    public EtokenJavaException(String[] errArr, String classname, String method, GeneralException previous)
    {
        super(errArr, classname, method, previous);
    }
}
