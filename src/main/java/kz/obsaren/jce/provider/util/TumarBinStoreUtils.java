/*
 * Stateless certificate helpers that flatten a DN string to its attribute values and test single
 * key usage bits.
 */
package kz.obsaren.jce.provider.util;

import java.security.cert.X509Certificate;

public class TumarBinStoreUtils {

    /**
     * Joins the values of a comma separated DN string, dropping the attribute names.
     */
    public String parseDnString(String inpt)
    {
        // Example: "CN=Test,C=KZ" becomes "Test, KZ". Each comma-separated part must contain '=',
        // or indexing throws ArrayIndexOutOfBoundsException; only the text between its first and
        // second '=' is kept.
        String res = "";
        String resarr[] = inpt.split(",");
        for(int i = 0; i < resarr.length; i++ )
        {
            res += resarr[i].split("=")[1]+", ";
        }
        
        // Drops the ", " appended after the last value.
        res = res.substring(0, res.length()-2);
        return res;
    }
    
    public boolean containsKeyEnciphermentUsage(X509Certificate x509Certificate) {
        if (x509Certificate == null) {
            System.err.println("x509Certificate is null");
            return false;
        }
        // getKeyUsage returns null when the certificate has no key usage extension, which counts
        // as not set; index 2 is keyEncipherment in RFC 5280 bit order.
        boolean usages[] = x509Certificate.getKeyUsage();
        if (usages != null && usages[2])
            return true;
        return false;
    }
    
    public boolean containsDigitalSignatureUsage(X509Certificate x509Certificate) {
        if (x509Certificate == null) {
            System.err.println("x509Certificate is null");
            return false;
        }
        // Index 0 is the digitalSignature bit.
        boolean usages[] = x509Certificate.getKeyUsage();
        if (usages != null && usages[0])
            return true;
        return false;
    }
}
