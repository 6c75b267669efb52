/*
 * Tests KZIDCardStore against the card in the TestCards.KZIDCARD reader, which is prepared by
 * TestCards.fresh before each test and opened through TestCards.load with a PIN. Each test loads
 * the key store, then takes the same card's JMToken from TokenDispatcher to sign, read public keys
 * and write certificates directly. The results are compared with what the store returns. Keys
 * answer to several alias forms: algorithm plus index, with or without the token id; token id plus
 * hex key id; and bare numbers. PIN changes go through KeyStore.store, and the tests that change
 * the PIN set "0000" back at the end.
 */
package kz.obsaren.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.smartcardio.CardException;

import kz.obsaren.TestCards;
import kz.obsaren.TestKeys;
import kz.obsaren.jce.exception.IOLACardException;
import kz.obsaren.pcsc.JMToken;
import kz.obsaren.pcsc.TokenDispatcher;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;

public class KZIDCardStoreTest
{
    static final String READER = TestCards.KZIDCARD;

    @Before
    public void newCard() throws Exception
    {
        // Providers are installed before the card is prepared, so the IOLA SecureRandom and the
        // store type are available to every test.
        TestKeys.installProviders();
        TestCards.fresh(READER);
    }

    /**
     * Opens the store with type "KZIDCardStore". The pin "guest" gives a store whose certificates
     * can be read but whose card refuses to sign.
     */
    static KeyStore load(String pin) throws Exception
    {
        return TestCards.load("KZIDCardStore", READER, pin);
    }

    @Test
    public void cardSignsWithTheKeysOfItsCertificates() throws Exception
    {
        KeyStore store = load("0000");
        JMToken token = TokenDispatcher.getInstance().getToken(READER);
        String id = token.getTokenId();
        // Listed aliases include GOST0, the token id followed by 87, and RSA2 followed by the
        // token id. Lookups also accept other forms, such as GOST0 or RSA1 with the token id
        // appended.
        assertTrue(java.util.Collections.list(store.aliases()).containsAll(Arrays.asList("GOST0", id + "87", "RSA2" + id)));
        JMGOST3410PrivateKey gostKey = (JMGOST3410PrivateKey) store.getKey("GOST0" + id, null);
        // GOST key 0 is card key 1, and RSA1 is card key 0x87.
        assertEquals(1, gostKey.getKeyId());
        assertEquals((byte) 0x87, ((JMRSAPrivateKey) store.getKey("RSA1" + id, null)).getKeyId());

        byte[] data = "data".getBytes();
        X509Certificate rsaCert = (X509Certificate) store.getCertificate("RSA1");
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initVerify(rsaCert);
        jdk.update(data);
        // The card is given the SHA-1 digest, not the data. The JDK verifier hashes the data
        // itself, so acceptance shows that the card's output is a standard SHA1withRSA signature.
        assertTrue(jdk.verify(token.sign("RSA", MessageDigest.getInstance("SHA-1").digest(data), (byte) 0x87)));
        // The raw RSA public key from the card is the modulus, read here as an unsigned number.
        assertEquals(((RSAPublicKey) rsaCert.getPublicKey()).getModulus(),
                new java.math.BigInteger(1, token.getPublicKey("RSA", (byte) 0x87)));

        byte[] point = token.getPublicKey("GOST", (byte) 1);
        ECPublicKey certKey = (ECPublicKey) store.getCertificate("GOST0").getPublicKey();
        // TestCards.point turns the card's raw GOST public key into the curve point that is
        // compared with the certificate key's Q.
        assertEquals(certKey.getQ(), TestCards.point(point));
        byte[] hash = TestCards.gostHash(data);
        assertTrue(TestCards.gostVerifies(point, hash, token.sign("GOST", hash, (byte) 1)));

        SecureRandom random = SecureRandom.getInstance("TOKEN", "IOLA");
        // The seed selects the card by reader name.
        random.setSeed(READER.getBytes());
        byte[] seed = random.generateSeed(16);
        // The first nine seed bytes must equal the decoded token id. Bytes 17 to 24 fall in the
        // card-random part and must not all be zero.
        assertArrayEquals(Hex.decode(id), Arrays.copyOf(seed, 9));
        assertFalse(Arrays.equals(new byte[8], Arrays.copyOfRange(seed, 17, 25)));
    }

    @Test
    public void eachCertificateIsOfItsOwnKeyInAnyOrder() throws Exception
    {
        KeyStore store = load("0000");
        JMToken token = TokenDispatcher.getInstance().getToken(READER);
        String id = token.getTokenId();
        X509Certificate rsa = (X509Certificate) store.getCertificate("RSA2" + id);
        X509Certificate gost = (X509Certificate) store.getCertificate("GOST0" + id);
        assertEquals(new java.math.BigInteger(1, token.getPublicKey("RSA", (byte) 0x88)),
                ((RSAPublicKey) rsa.getPublicKey()).getModulus());
        assertEquals(TestCards.point(token.getPublicKey("GOST", (byte) 1)), ((ECPublicKey) gost.getPublicKey()).getQ());

        // After one read of RSA2, writing the GOST certificate into card slot 1 must not change
        // which certificate RSA2 returns.
        store.getCertificate("RSA2" + id);
        token.setCertificate((byte) 1, gost.getEncoded());
        assertEquals(rsa, store.getCertificate("RSA2" + id));
    }

    @Test
    public void generatedKeyTakesTheCertificateSetUnderItsAlias() throws Exception
    {
        load("0000");
        JMToken token = TokenDispatcher.getInstance().getToken(READER);
        // The alias is the token id plus hex key id 88, so the key is generated into card key
        // 0x88.
        String alias = token.getTokenId() + "88";
        KeyPair pair = TestCards.generate("TOKENRSA", READER, alias);
        assertEquals((byte) 0x88, ((JMRSAPrivateKey) pair.getPrivate()).getKeyId());
        KeyStore store = load("0000");
        // The certificate carries the generated public key, re-parsed by the JDK RSA factory, but
        // it is signed by an unrelated test key; the store accepts it under the alias.
        X509Certificate cert = TestKeys.certificate("CN=Card holder", "CN=Card holder",
                java.security.KeyFactory.getInstance("RSA").generatePublic(
                        new java.security.spec.X509EncodedKeySpec(pair.getPublic().getEncoded())),
                TestKeys.rsa().getPrivate(), KeyUsage.digitalSignature);
        store.setCertificateEntry(alias, cert);
        assertEquals(cert, store.getCertificate(alias));

        // Generating under token id plus "01" writes card key 1, whose public key must encode the
        // same as the card's key 1.
        KeyPair gost = TestCards.generate("TOKENECGOST34310", READER, token.getTokenId() + "01");
        assertArrayEquals(new JMGOST3410PublicKey(token.getPublicKey("GOST", (byte) 1)).getEncoded(),
                gost.getPublic().getEncoded());
    }

    @Test
    public void guestReadsButCannotSign() throws Exception
    {
        KeyStore store = load("guest");
        assertNotNull(store.getCertificate("3"));
        try {
            // Under the guest PIN the card returns status 0x6982. The message joins it in decimal:
            // "Erron on sign: 27010".
            TokenDispatcher.getInstance().getToken(READER).sign("RSA", new byte[20], (byte) 0x87);
            fail();
        } catch (CardException ex) {
            assertEquals("Erron on sign: " + 0x6982, ex.getMessage());
        }
    }

    @Test
    public void pinIsChangedThroughStoreAndCountsWrongTries() throws Exception
    {
        // store(null, newPin) changes the card PIN to the given characters.
        load("0000").store(null, "1234".toCharArray());
        try {
            load("0000");
            fail();
        } catch (IOException ex) {
            // After this wrong try the top message of the cause is "9".
            assertEquals("9", ((IOLACardException) ex.getCause()).getTopMessage());
        }
        try {
            load("12345");
            fail();
        } catch (IOException ex) {
            // A five-digit PIN is refused by a length check, with its own message.
            assertEquals("Pin length != 4", ((IOLACardException) ex.getCause()).getTopMessage());
        }
        // Puts the PIN back to "0000" and proves that the restored PIN opens the store.
        load("1234").store(null, "0000".toCharArray());
        load("0000");
    }

    @Test
    public void everyListedAliasGivesItsKey() throws Exception
    {
        KeyStore store = load("0000");
        for (String alias : java.util.Collections.list(store.aliases()))
            assertNotNull(alias, store.getKey(alias, null));
        // Bare numeric and GOST-index aliases also resolve: "4" is card key 0x88 and "GOST1" is
        // card key 2.
        assertEquals((byte) 0x88, ((JMRSAPrivateKey) store.getKey("4", null)).getKeyId());
        assertEquals(2, ((JMGOST3410PrivateKey) store.getKey("GOST1", null)).getKeyId());
    }

    @Test
    public void unknownAliasesAndRefusedPinChangesAreErrors() throws Exception
    {
        KeyStore store = load("0000");
        JMToken token = TokenDispatcher.getInstance().getToken(READER);
        try {
            // An alias that is not in a recognised form is refused when generating a key.
            token.generateKeyPair("RSA", "nokey", false);
            fail();
        } catch (IOLACardException ex) {
            assertEquals("Wrong alias: nokey", ex.getTopMessage());
        }
        try {
            // An alias of the wrong form is refused when setting a certificate.
            store.setCertificateEntry("0102", store.getCertificate("GOST0"));
            fail();
        } catch (KeyStoreException ex) {
            assertEquals("Wrong alias: 0102", ex.getMessage());
        }
        // A five-digit new PIN and a change attempted under guest both fail with IOException.
        // Afterwards "0000" must still open the store, so neither attempt changed the PIN.
        for (String[] pins : new String[][]{{"0000", "12345"}, {"guest", "1234"}}) {
            try {
                load(pins[0]).store(null, pins[1].toCharArray());
                fail(pins[1]);
            } catch (IOException ex) {
            }
        }
        load("0000");
    }
}
