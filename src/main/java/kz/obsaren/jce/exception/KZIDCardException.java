/*
 * Extends IOLACardException with its own IDCCodes enum and with constructors that pass every
 * argument to the parent unchanged.
 */
package kz.obsaren.jce.exception;

public class KZIDCardException extends IOLACardException
{
    public enum IDCCodes {
        UPDATEPARAMS,
        GETPARAMS
    }

    public KZIDCardException(String id, String classname, String method, String message, GeneralException previous)
    {
        super(id, classname, method, message, previous);
    }

    public KZIDCardException(String[] errArr, String classname, String method, GeneralException previous)
    {
        super(errArr, classname, method, previous);
    }
}
