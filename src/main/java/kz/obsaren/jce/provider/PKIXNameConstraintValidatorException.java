package kz.obsaren.jce.provider;

/**
 * An exception indicating one of a variety of problems with the certification
 * path.
 */
public class PKIXNameConstraintValidatorException extends Exception
{
    /**
     * Creates a PKIXNameConstraintValidatorException with the given detail message.
     * A detail message is a String that describes this particular exception.
     *
     * @param msg the detail message
     */
    public PKIXNameConstraintValidatorException(String msg)
    {
        super(msg);
    }
}
