/*
 * Exercises the ETokenJavaStore key store and the token operations on the card behind READER.
 * Before each test the providers are installed and TestCards.fresh resets the card, so a test may
 * delete entries, change the PIN or use up the PIN tries without affecting the next test. Every
 * test except the PIN-counting one first loads the store with PIN. The tests then reach the token
 * itself through TokenDispatcher to read public keys, sign and write certificates. Results are
 * checked with the JDK, with Bouncy Castle or with TestCards helpers.
 */
package kz.obsaren.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import kz.obsaren.TestCards;
import kz.obsaren.TestKeys;
import kz.obsaren.jce.exception.IOLACardException;
import kz.obsaren.pcsc.JMToken;
import kz.obsaren.pcsc.TokenDispatcher;
import kz.obsaren.util.encoders.Hex;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.Before;
import org.junit.Test;

/**
 * The ETokenJavaStore key store and the token jobs on the eToken Java card behind it (the
 * stand-in card of stubs/pcsc, new for each test: keys GOST and RSA, each with a certificate).
 */
public class ETokenJavaStoreTest
{
    static final String READER = TestCards.ETOKENJAVA;
    /**
     * The PIN a fresh card accepts; the wrong-PIN test counts tries against it.
     */
    static final String PIN = "1234567890";
    static final String IOLA = IolaProvider.PROVIDER_NAME;

    @Before
    public void newCard() throws Exception
    {
        TestKeys.installProviders();
        TestCards.fresh(READER);
    }

    static KeyStore load(String pin) throws Exception
    {
        // Every load names the store type and the reader. The pin may be a new one after a store()
        // call.
        return TestCards.load("ETokenJavaStore", READER, pin);
    }

    /** The message of the driver's error a load with this PIN fails with. */
    static String loadFails(String pin) throws Exception
    {
        // A failing load must throw IOException whose cause is an IOLACardException; any other
        // cause fails the cast. A load that succeeds is turned into an AssertionError.
        try {
            load(pin);
        } catch (IOException ex) {
            return ((IOLACardException) ex.getCause()).getTopMessage();
        }
        throw new AssertionError("Loaded with PIN " + pin);
    }

    /**
     * Makes a self-signed RSA certificate for the subject, used to write into card containers.
     */
    static X509Certificate certificate(String subject) throws Exception
    {
        KeyPair pair = TestKeys.rsa();
        return TestKeys.certificate(subject, subject, pair.getPublic(), pair.getPrivate(), KeyUsage.digitalSignature);
    }

    @Test
    public void storeReadsSetsAndDeletesEntriesAndChangesThePin() throws Exception
    {
        KeyStore store = load(PIN);
        // A fresh card holds exactly two entries, GOST and RSA, which TestCards.aliases returns in
        // this order.
        assertEquals(Arrays.asList("GOST", "RSA"), TestCards.aliases(store));
        assertTrue(store.containsAlias("RSA"));
        assertEquals(2, store.size());
        // The keys come back as the token key classes. getKey is called with a null password.
        assertTrue(store.getKey("GOST", null) instanceof JMGOST3410PrivateKey);
        assertTrue(store.getKey("RSA", null) instanceof JMRSAPrivateKey);
        X509Certificate issued = (X509Certificate) store.getCertificate("RSA");
        assertEquals("CN=ETOKEN JAVA RSA,C=KZ", issued.getSubjectX500Principal().getName());
        // The chain of a card key is only its own certificate, of length one.
        assertEquals(Arrays.asList(issued), Arrays.asList(store.getCertificateChain("RSA")));

        X509Certificate cert = certificate("CN=Card holder,C=KZ");
        store.setCertificateEntry("RSA", cert);
        assertEquals(cert, store.getCertificate("RSA"));
        store.deleteEntry("GOST");
        assertEquals(Arrays.asList("RSA"), TestCards.aliases(store));

        // store(null, newPin) changes the card PIN. The reload with "4321" shows that the new PIN
        // opens the card and that the certificate written above is still there.
        store.store(null, "4321".toCharArray());
        assertEquals(cert, load("4321").getCertificate("RSA"));
    }

    @Test
    public void certificatesGoToTheirOwnContainersAndKeysOnlyByTheirAliases() throws Exception
    {
        KeyStore store = load(PIN);
        Certificate gost = store.getCertificate("GOST");
        X509Certificate cert = certificate("CN=Card holder,C=KZ");
        // certificate container 1 of a new card is RSA's; GOST's is the one selected last
        TokenDispatcher.getInstance().getToken(READER).setCertificate((byte) 1, cert.getEncoded());
        assertEquals(cert, store.getCertificate("RSA"));
        assertEquals(gost, store.getCertificate("GOST"));

        // Generates a new RSA pair under "auth=01". Writing its certificate leaves GOST's
        // certificate unchanged.
        TestCards.generate("TOKENRSA", READER, "auth=01");
        X509Certificate auth = certificate("CN=Auth,C=KZ");
        store.setCertificateEntry("auth=01", auth);
        assertEquals(auth, store.getCertificate("auth=01"));
        assertEquals(gost, store.getCertificate("GOST"));
        try {
            // "auth" is only the part of "auth=01" before '=', and no key is found for it.
            store.getKey("auth", null);
            fail();
        } catch (UnrecoverableKeyException ex) {
            assertEquals("Key not exists", ex.getMessage());
        }
    }

    @Test
    public void emptyNewPinIsRefusedAndTheOldOneKept() throws Exception
    {
        KeyStore store = load(PIN);
        try {
            // An empty char array is given as the new PIN.
            store.store(null, new char[0]);
            fail();
        } catch (IOException ex) {
            assertEquals("Pin is null", ((IOLACardException) ex.getCause()).getTopMessage());
        }
        // A plain load with the old PIN succeeding shows the refused change left the PIN as it
        // was.
        load(PIN);
    }

    @Test
    public void generatorsMakeKeyPairsOnTheCard() throws Exception
    {
        KeyStore store = load(PIN);
        // Key pairs are generated on the card under the given aliases. The store loaded before the
        // generation already lists them without a reload.
        KeyPair gost = TestCards.generate("TOKENECGOST34310", READER, "signing=01");
        KeyPair rsa = TestCards.generate("TOKENRSA", READER, "auth");
        assertEquals(Arrays.asList("GOST", "RSA", "auth", "signing=01"), TestCards.aliases(store));

        JMGOST3410PrivateKey gostKey = (JMGOST3410PrivateKey) gost.getPrivate();
        JMToken token = TokenDispatcher.getInstance().getToken(READER);
        // The private key refers to the same token instance that the dispatcher holds for READER.
        assertSame(token, gostKey.getToken());
        assertEquals(gostKey.getKeyId(), ((JMGOST3410PrivateKey) store.getKey("signing=01", null)).getKeyId());
        assertEquals(((JMRSAPrivateKey) rsa.getPrivate()).getKeyId(), ((JMRSAPrivateKey) store.getKey("auth", null)).getKeyId());

        // Takes the raw public-key bit string out of the encoded GOST public key.
        byte[] blob = new SubjectPublicKeyInfo((ASN1Sequence) ASN1Object.fromByteArray(gost.getPublic().getEncoded()))
                .getPublicKeyData().getBytes();
        byte[] xy = token.getPublicKey("GOST", gostKey.getKeyId());
        // The 64 bytes from offset 16 of that bit string equal the coordinates the token reports
        // for the key id.
        assertArrayEquals(xy, Arrays.copyOfRange(blob, 16, 80));
        ECPoint q = TestCards.point(xy);
        // Checks y² = (x² + a)·x + b, which is x³ + ax + b, so the card's point lies on the test
        // curve.
        assertEquals(q.getY().square(), q.getX().square().add(TestCards.CURVE.getCurve().getA()).multiply(q.getX())
                .add(TestCards.CURVE.getCurve().getB()));
        RSAPublicKey rsaPublic = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(rsa.getPublic().getEncoded()));
        // The RSA key generated on the card has a 2048-bit modulus.
        assertEquals(2048, rsaPublic.getModulus().bitLength());
    }

    @Test
    public void tokenRandomIsTheTokenIdAndCardRandom() throws Exception
    {
        load(PIN);
        SecureRandom random = SecureRandom.getInstance("TOKEN", IOLA);
        random.setSeed(READER.getBytes());
        byte[] id = Hex.decode(TokenDispatcher.getInstance().getToken(READER).getTokenId());
        // generateSeed(16) returns the token id followed by 16 more bytes. Two calls differ in
        // those extra bytes.
        byte[] seed = random.generateSeed(16);
        assertEquals(id.length + 16, seed.length);
        assertArrayEquals(id, Arrays.copyOf(seed, id.length));
        assertFalse(Arrays.equals(seed, random.generateSeed(16)));
    }

    @Test
    public void tokenSignaturesVerifyWithItsPublicKeys() throws Exception
    {
        KeyStore store = load(PIN);
        JMToken token = TokenDispatcher.getInstance().getToken(READER);
        byte[] data = "payment 100".getBytes();
        // The key id addresses the key in the token's own sign and getPublicKey calls.
        byte rsaId = ((JMRSAPrivateKey) store.getKey("RSA", null)).getKeyId();
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, token.getPublicKey("RSA", rsaId)), BigInteger.valueOf(65537))));
        jdk.update(data);
        // token.sign takes a SHA-1 hash computed beforehand, while the JDK verifier hashes the
        // data itself. A true result means the token produced a SHA1withRSA signature.
        assertTrue(jdk.verify(token.sign("RSA", MessageDigest.getInstance("SHA-1").digest(data), rsaId)));

        byte gostId = ((JMGOST3410PrivateKey) store.getKey("GOST", null)).getKeyId();
        byte[] hash = TestCards.gostHash(data);
        byte[] signature = token.sign("GOST", hash, gostId);
        byte[] xy = token.getPublicKey("GOST", gostId);
        assertTrue(TestCards.gostVerifies(xy, hash, signature));
        // A single flipped hash bit must make the check fail, which shows that gostVerifies does
        // not simply return true.
        hash[0] ^= 1;
        assertFalse(TestCards.gostVerifies(xy, hash, signature));
    }

    @Test
    public void wrongPinsCountDownTheTriesUntilTheCardIsBlocked() throws Exception
    {
        // A wrong PIN on a fresh card fails without status 6983. After a correct load, ten more
        // wrong tries still give no 6983. After those, even the right PIN fails with exactly that
        // status.
        assertFalse(loadFails("0000").contains("6983"));
        load(PIN);
        for (int i = 0; i < 10; i++)
            assertFalse(loadFails("0000").contains("6983"));
        assertEquals("Status: 6983", loadFails(PIN));
    }

    @Test
    public void unknownAliasHasNoEntry() throws Exception
    {
        KeyStore store = load(PIN);
        // For an unknown alias, containsAlias is false, getCertificate returns null and getKey
        // throws. deleteEntry does nothing, and the size stays 2.
        assertFalse(store.containsAlias("nothing"));
        assertNull(store.getCertificate("nothing"));
        try {
            store.getKey("nothing", null);
            fail();
        } catch (UnrecoverableKeyException ex) {
            assertEquals("Key not exists", ex.getMessage());
        }
        store.deleteEntry("nothing");
        assertEquals(2, store.size());
    }

    @Test
    public void tooBigCertificateIsRefusedAndTheOldOneKept() throws Exception
    {
        KeyStore store = load(PIN);
        Certificate issued = store.getCertificate("GOST");
        // 3000 random bytes hex-encoded into the CN make the encoded certificate larger than the
        // 2048-byte limit named in the error.
        byte[] noise = new byte[3000];
        new SecureRandom().nextBytes(noise);
        try {
            store.setCertificateEntry("GOST", certificate("CN=" + Hex.encodeStr(noise)));
            fail();
        } catch (KeyStoreException ex) {
            assertEquals("Too big certificate > 2048", ex.getMessage());
        }
        // The refused write leaves the card's original certificate in place.
        assertEquals(issued, store.getCertificate("GOST"));
    }
}
