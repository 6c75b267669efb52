/*
 * Registers the IOLA JCA provider. Each put maps a service type and algorithm name to the class
 * name that the JCA loads reflectively when that service is requested from this provider.
 */
package kz.obsaren.jce.provider;

import java.security.Provider;

/**
 * The IOLA JCE provider: key stores of the bin directories and the tokens, token key pair
 * generation and random, IOLA signatures, X.509 certificate factory and collection stores.
 */
public final class IolaProvider extends Provider
{
    public static final String PROVIDER_NAME = "IOLA";

    private static final String INFO = "IOLA Security Provider v1.0";

    public IolaProvider()
    {
        super(PROVIDER_NAME, 1.0, INFO);

        // The names come from IolaConstants, so KeyStore.getInstance with one of those names and
        // "IOLA" selects the matching store.
        put("KeyStore." + IolaConstants.STR_IOLA_BIN, "kz.obsaren.jce.provider.JDKBinKeyStore");
        put("KeyStore." + IolaConstants.STR_IOLA_KAZTOKEN, "kz.obsaren.jce.provider.JDKKaztokenStore");
        put("KeyStore." + IolaConstants.STR_IOLA_KZIDCARD, "kz.obsaren.jce.provider.JDKKZIDCardStore");
        put("KeyStore." + IolaConstants.STR_IOLA_ETOKEN_JAVA, "kz.obsaren.jce.provider.JDKEtokenJavaStore");

        // The class names are plain strings, so renaming or moving a class breaks lookup only at
        // run time.
        put("KeyPairGenerator.TOKENECGOST34310", "kz.obsaren.crypto.generators.JMGOST3410KeyPairGenerator");
        put("KeyPairGenerator.TOKENRSA", "kz.obsaren.crypto.generators.JMRSAKeyPairGenerator");
        put("SecureRandom.TOKEN", "kz.obsaren.crypto.generators.JMSecureRandom");

        put("Signature.SHA1WithRSA", "kz.obsaren.jce.provider.JDKIolaRSASignature");
        // The "$" marks a nested class in its binary name, which is the form reflective loading
        // needs.
        put("Signature.ECGOST3410", "kz.obsaren.jce.provider.JDKIolaGOST3410Signer$Iolaecgost3410");

        // X.509 certificate parsing goes to the Bouncy Castle factory class.
        put("CertificateFactory.X.509", "org.bouncycastle.jce.provider.JDKX509CertificateFactory");

        put("X509Store.CERTIFICATE/COLLECTION", "kz.obsaren.jce.provider.X509StoreCertCollection");
        put("X509Store.CRL/COLLECTION", "kz.obsaren.jce.provider.X509StoreCRLCollection");
        put("X509Store.ATTRIBUTECERTIFICATE/COLLECTION", "kz.obsaren.jce.provider.X509StoreAttrCertCollection");
    }
}
