/*
 * Supplies the tests with RSA and GOST key pairs and with X.509 v3 certificates built by Bouncy
 * Castle's generator. The static block installs the providers when the class is first loaded, so
 * the calls below that name "BC" can find Bouncy Castle. Tests in other classes also call
 * installProviders() before they use the IOLA provider. certificate() picks its signature
 * algorithm from the issuer's key, so an RSA issuer and a GOST issuer each sign with their own
 * scheme.
 */
package kz.obsaren;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import kz.obsaren.jce.provider.IolaProvider;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Key pairs and certificates made with Bouncy Castle for the tests.
 */
public final class TestKeys
{
    static {
        // Runs on first use of the class, before any generator below asks for the "BC" provider by
        // name.
        installProviders();
    }

    /** Registers Bouncy Castle and IOLA once. */
    public static synchronized void installProviders()
    {
        // Each provider is looked up by name first, so repeated calls add nothing twice. Because
        // the method is synchronized, two threads cannot both see a provider as missing.
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
        if (Security.getProvider(IolaProvider.PROVIDER_NAME) == null)
            Security.addProvider(new IolaProvider());
    }

    private TestKeys()
    {
    }

    public static KeyPair rsa() throws Exception
    {
        // Uses the default provider order with a 1024-bit modulus and the provider's default
        // public exponent.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    public static KeyPair gost() throws Exception
    {
        // Needs "BC" to be registered already. The named CryptoPro parameter set fixes the curve.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410", "BC");
        generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
        return generator.generateKeyPair();
    }

    /**
     * A certificate for key signed by issuerKey; self-signed when issuer equals subject; keyUsage 0
     * leaves out the key usage extension.
     */
    public static X509Certificate certificate(String subject, String issuer, PublicKey key, PrivateKey issuerKey,
            int keyUsage) throws Exception
    {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setSubjectDN(new X500Principal(subject));
        generator.setIssuerDN(new X500Principal(issuer));
        // Valid from one day before now (86400000 ms is a day) to 365 days after, so the
        // certificate is current whenever a test checks it.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 365));
        generator.setPublicKey(key);
        // Only an issuer key whose algorithm name is exactly "RSA" gets SHA1withRSA. Any other
        // key, such as a GOST EC key, gets the GOST signature.
        generator.setSignatureAlgorithm(issuerKey.getAlgorithm().equals("RSA") ? "SHA1withRSA" : "GOST3411withECGOST3410");
        // keyUsage is a KeyUsage bit mask, for example KeyUsage.digitalSignature. When present,
        // the extension is marked critical.
        if (keyUsage != 0)
            generator.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
        // The certificate is signed with issuerKey through "BC". The key passed to setPublicKey is
        // only embedded, so the subject key and the issuer key may differ.
        return generator.generate(issuerKey, "BC");
    }
}
