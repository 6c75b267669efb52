/*
 * Adds an ICCodes enum of operation names to GeneralException; both constructors forward their
 * arguments unchanged, including the code-and-message array form.
 */
package kz.obsaren.jce.exception;

public class IOLACardException extends GeneralException
{
    public enum ICCodes {
        CARDEXCEPTION,
        VERIFYPIN,
        IOEXCEPTION,
        CONSTRUCTOR,
        TOOBIGCERTSIZE,
        SELECT,
        READBINARY,
        GENKEY,
        CHANGEPIN
    }

    public IOLACardException(String id, String classname, String method, String message, GeneralException previous)
    {
        super(id, classname, method, message, previous);
    }

    public IOLACardException(String[] errArr, String classname, String method, GeneralException previous)
    {
        super(errArr, classname, method, previous);
    }
}
