package kz.obsaren.asn1.x509;

import java.util.Hashtable;

/**
 * Bouncy Castle's X509Name that also reads G (given name) and S (state) in a name string.
 */
public class X509Name extends org.bouncycastle.asn1.x509.X509Name
{
    private static final Hashtable LOOK_UP = new Hashtable(DefaultLookUp);

    static
    {
        LOOK_UP.put("g", GIVENNAME);
        LOOK_UP.put("s", ST);
    }

    public X509Name(boolean reverse, String dirName)
    {
        super(reverse, LOOK_UP, dirName);
    }
}
