/*
 * Card-free unit tests for smaller provider pieces. They cover the IolaConstants mapping between
 * store type codes and names, the DN formatting and key-usage checks of TumarBinStoreUtils, and
 * the reports of a GeneralException chain. They also exercise the provider's X509Store collection
 * services. Each test builds its own certificates and objects from TestKeys and Bouncy Castle
 * generators.
 */
package kz.obsaren.jce.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import kz.obsaren.TestKeys;
import kz.obsaren.jce.exception.GeneralException;
import kz.obsaren.jce.exception.KaztokenException;
import kz.obsaren.jce.provider.util.TumarBinStoreUtils;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.x509.X509CRLStoreSelector;
import org.bouncycastle.x509.X509CertStoreSelector;
import org.bouncycastle.x509.X509CollectionStoreParameters;
import org.bouncycastle.x509.X509Store;
import org.bouncycastle.x509.X509StoreParameters;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.Test;

public class ProviderPartsTest
{
    @Test
    public void storeTypeCodesAndNamesMapBothWays()
    {
        int[] codes = {IolaConstants.ST_IOLA_FILE, IolaConstants.ST_IOLA_REGISTRY, IolaConstants.ST_IOLA_BIN,
            IolaConstants.ST_IOLA_PKCS12, IolaConstants.ST_IOLA_ETOKEN_FILE, IolaConstants.ST_IOLA_ETOKEN_JAVA,
            IolaConstants.ST_IOLA_KZIDCARD, IolaConstants.ST_IOLA_KAZTOKEN, IolaConstants.ST_IOLA_PCARD};
        // Each listed code maps to a name and back to the same code.
        for (int code : codes)
            assertEquals(code, IolaConstants.StoreType(IolaConstants.StoreType(code)));
        assertEquals("KaztokenStore", IolaConstants.StoreType(15));
        // A code with no store type gives the empty string.
        assertEquals("", IolaConstants.StoreType(2));
        // Name lookup is case-sensitive: a lower-case name gives 0, and so does null.
        assertEquals(0, IolaConstants.StoreType("kaztokenstore"));
        assertEquals(0, IolaConstants.StoreType((String) null));
    }

    @Test
    public void binStoreUtilsReadDnAndKeyUsage() throws Exception
    {
        KeyPair rsa = TestKeys.rsa();
        X509Certificate sign = TestKeys.certificate("CN=A", "CN=A", rsa.getPublic(), rsa.getPrivate(),
                KeyUsage.digitalSignature);
        X509Certificate auth = TestKeys.certificate("CN=A", "CN=A", rsa.getPublic(), rsa.getPrivate(),
                KeyUsage.keyEncipherment);
        TumarBinStoreUtils utils = new TumarBinStoreUtils();
        // Attribute values come out in reverse order, joined by ", ": "CN=Test,C=KZ" gives "Test,
        // KZ".
        assertEquals("Test, KZ", utils.parseDnString("CN=Test,C=KZ"));
        assertTrue(utils.containsDigitalSignatureUsage(sign));
        assertFalse(utils.containsKeyEnciphermentUsage(sign));
        assertTrue(utils.containsKeyEnciphermentUsage(auth));
        assertFalse(utils.containsDigitalSignatureUsage(auth));
        // A null certificate gives false instead of throwing.
        assertFalse(utils.containsDigitalSignatureUsage(null));
    }

    @Test
    public void certificateWithoutKeyUsageExtensionHasNeitherUsage() throws Exception
    {
        KeyPair rsa = TestKeys.rsa();
        // Built with usage 0, neither check passes.
        X509Certificate plain = TestKeys.certificate("CN=A", "CN=A", rsa.getPublic(), rsa.getPrivate(), 0);
        TumarBinStoreUtils utils = new TumarBinStoreUtils();
        assertFalse(utils.containsKeyEnciphermentUsage(plain));
        assertFalse(utils.containsDigitalSignatureUsage(plain));
    }

    @Test
    public void exceptionChainsTraceFromBothEnds()
    {
        GeneralException inner = new GeneralException("E2", "Card", "read", "inner", null);
        // KaztokenException takes its code and message as a two-element array and wraps inner as
        // its cause.
        GeneralException outer = new KaztokenException(new String[]{"E1", "outer"}, "Store", "load", inner);
        // With no argument, traceBack runs from the innermost exception outward, one "at
        // Class.method, code, message" line each, under a dashed heading.
        assertEquals("Calling sequence (from bottom to top)\n----------------------------------------------\n"
                + "at Card.read, code E2, \"inner\"\nat Store.load, code E1, \"outer\"\n", outer.traceBack());
        // With a separator, the report runs top to bottom in numbered levels and ends with the
        // innermost exception's fields.
        String levels = outer.traceBack("|");
        assertTrue(levels, levels.startsWith("Calling sequence (top to bottom)|--level 1"));
        assertTrue(levels, levels.endsWith("Class/Method: Card/read|Error code  : E2|Message     : inner|"));
        // "Top" means the innermost cause, so its code and message are those of inner.
        assertSame(inner, outer.getTopException());
        assertEquals("E2", outer.getTopErrCode());
        assertEquals("inner", outer.getTopMessage());
    }

    @Test
    public void collectionStoresOfTheProviderMatchBySelector() throws Exception
    {
        KeyPair rsa = TestKeys.rsa();
        X509Certificate a = TestKeys.certificate("CN=A", "CN=A", rsa.getPublic(), rsa.getPrivate(), KeyUsage.digitalSignature);
        X509Certificate b = TestKeys.certificate("CN=B", "CN=A", rsa.getPublic(), rsa.getPrivate(), KeyUsage.digitalSignature);
        X509V2CRLGenerator crlGenerator = new X509V2CRLGenerator();
        crlGenerator.setIssuerDN(new X500Principal("CN=A"));
        crlGenerator.setThisUpdate(new Date());
        crlGenerator.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
        crlGenerator.setSignatureAlgorithm("SHA1withRSA");
        crlGenerator.addCRLEntry(BigInteger.ONE, new Date(), 0);
        // A CRL issued by CN=A that revokes serial 1, signed through the "BC" provider.
        X509CRL crl = crlGenerator.generate(rsa.getPrivate(), "BC");

        X509Store certs = X509Store.getInstance("Certificate/Collection",
                new X509CollectionStoreParameters(Arrays.asList(a, b)), IolaProvider.PROVIDER_NAME);
        X509CertStoreSelector bySubject = new X509CertStoreSelector();
        bySubject.setSubject(new X500Principal("CN=B"));
        Collection matches = certs.getMatches(bySubject);
        assertEquals(1, matches.size());
        // The subject match returns the very instance b from the collection.
        assertSame(b, matches.iterator().next());

        X509Store crls = X509Store.getInstance("CRL/Collection",
                new X509CollectionStoreParameters(Arrays.asList(crl)), IolaProvider.PROVIDER_NAME);
        X509CRLStoreSelector byIssuer = new X509CRLStoreSelector();
        byIssuer.addIssuer(new X500Principal("CN=A"));
        assertEquals(1, crls.getMatches(byIssuer).size());
        // setIssuers replaces the issuer added above, so CN=B alone matches no CRL.
        byIssuer.setIssuers(Arrays.asList(new X500Principal("CN=B")));
        assertEquals(0, crls.getMatches(byIssuer).size());

        X509Store attributeCerts = X509Store.getInstance("AttributeCertificate/Collection",
                new X509CollectionStoreParameters(Arrays.asList(a)), IolaProvider.PROVIDER_NAME);
        // A null selector matches the whole collection, here one plain certificate.
        assertEquals(1, attributeCerts.getMatches(null).size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void collectionStoreRefusesOtherParameters()
    {
        // engineInit accepts only X509CollectionStoreParameters; any other parameters give
        // IllegalArgumentException.
        new X509StoreCertCollection().engineInit(new X509StoreParameters() {});
    }
}
