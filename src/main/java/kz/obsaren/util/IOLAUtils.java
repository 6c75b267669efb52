/*
 * Small helpers for certificate work. One formats a date as day.month.year with 24-hour time. The
 * other builds the attribute set that a PKCS#10 request carries to ask for a subject key
 * identifier extension.
 */
package kz.obsaren.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;

public class IOLAUtils
{
    public static String parseDateToString(Date date)
    {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads. The JVM default time zone applies.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date);
    }

    /**
     * PKCS#10 attributes holding one PKCS#9 extensionRequest with a subjectKeyIdentifier made of
     * the bytes of keyId.
     */
    public static ASN1Set getExtensionReqSet(String keyId)
    {
        X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
        // keyId is turned into bytes with the platform default charset, and the extension is
        // marked non-critical.
        extensions.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifier(keyId.getBytes()));
        Attribute extensionRequest = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                new DERSet(extensions.generate()));
        return new DERSet(extensionRequest);
    }
}
