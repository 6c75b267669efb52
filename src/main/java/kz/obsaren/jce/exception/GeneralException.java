/*
 * Carries an error code, class name, method name and message, and links to an earlier
 * GeneralException through previous, forming a chain. The traceBack methods walk that chain to
 * render it as text. The getTop methods walk to its last element and report that one.
 */
package kz.obsaren.jce.exception;

public class GeneralException extends Exception
{
    private String          errCode = null;
    private String          classname = null;
    private String          method = null;
    private String          message = null;
    /**
     * Next exception in the chain; null ends it.
     */
    private GeneralException previous = null;
    /**
     * Reassigned by every traceBack call, so the last separator passed stays in effect for later
     * line calls.
     */
    private String          separator = "\n";

    public GeneralException(String message)
    {
        this.message = message;
    }

    public GeneralException(String errCode, String classname, String method,
                                String message, GeneralException previous)
    {
        this.errCode = errCode;
        this.classname = classname;
        this.method = method;
        this.message = message;
        this.previous = previous;
    }

    /**
     * errArr[0] becomes the code and errArr[1] the message, so the array needs at least two
     * elements.
     */
    public GeneralException(String[] errArr, String classname, String method, GeneralException previous)
    {
        this.errCode = errArr[0];
        this.classname = classname;
        this.method = method;
        this.message = errArr[1];
        this.previous = previous;
    }

    public String traceBack()
    {
        // The no-argument form gives the bottom-to-top layout with newline separators.
        return traceBackToTop("\n");
    }

    /**
     * Lists this exception first and each previous one after it, numbering levels from 1.
     */
    public String traceBack(String sep)
    {
        this.separator = sep;
        GeneralException e = this;
        int level = 0;
        String text = line("Calling sequence (top to bottom)");
        while(e != null) {
            ++ level;
            text += line("--level " + level + "--------------------------------------");
            text += line("Class/Method: " + e.classname + "/" + e.method);
            text += line("Error code  : " + e.getErrCode());
            text += line("Message     : " + e.getMessage());
            e = e.previous;
        }
        return text;
    }

    public String traceBackToTop(String sep)
    {
        this.separator = sep;
        GeneralException e = this;
        String text = "";
        while(e != null) {
            // Prepending reverses the order: for a chain A to B, the text reads header, dashes, B,
            // then A.
            text = line("at " + e.classname + "." + e.method +
                        ", code " + e.getErrCode() + ", \"" + e.getMessage() + "\"") + text;
            e = e.previous;
        }
        text = line("----------------------------------------------") + text;
        text = line("Calling sequence (from bottom to top)") + text;
        return text;
    }

    private String line(String s) {
        return (s + separator);
    }

    public String getErrCode() {
        return this.errCode;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    /**
     * Returns the last exception reachable through previous, or this one when previous is null.
     */
    public GeneralException getTopException() {
        GeneralException ret = null;
        GeneralException e = this;
        int level = 0;
        while(e != null) {
            ++ level;
            ret = e;
            e = e.previous;
        }
        return ret;
    }

    /**
     * Code and message come from the same last element that getTopException returns.
     */
    public String getTopErrCode() {
        String ret = null;
        GeneralException e = this;
        int level = 0;
        while(e != null) {
            ++ level;
            ret = e.getErrCode();
            e = e.previous;
        }
        return ret;
    }

    public String getTopMessage() {
        String ret = null;
        GeneralException e = this;
        int level = 0;
        while(e != null) {
            ++ level;
            ret = e.getMessage();
            e = e.previous;
        }
        return ret;
    }
}
