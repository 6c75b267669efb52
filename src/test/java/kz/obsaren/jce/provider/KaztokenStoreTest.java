/*
 * Tests KaztokenStore on the TestCards.KAZTOKEN reader with PIN 12345678. Before each test the
 * token is prepared by TestCards.fresh and a new KeyStore is loaded into the store field. Keys are
 * generated on the token through TestCards.generate with TOKENRSA or TOKENECGOST34310 under
 * free-form aliases. Each result is checked both through the key store and through the JMToken
 * that TokenDispatcher keeps for the reader. The tests also cover signing, token random bytes, PIN
 * change through store, duplicate and unknown aliases, and how the dispatcher registers, replaces
 * and removes a token.
 */
package kz.obsaren.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;

import javax.smartcardio.CardException;

import kz.obsaren.TestCards;
import kz.obsaren.TestKeys;
import kz.obsaren.crypto.generators.JMAlgorithmParameterSpec;
import kz.obsaren.jce.exception.IOLACardException;
import kz.obsaren.pcsc.JMToken;
import kz.obsaren.pcsc.TokenDispatcher;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;

public class KaztokenStoreTest
{
    static final String READER = TestCards.KAZTOKEN;
    static final String PIN = "12345678";
    /**
     * Loaded before each test. Keys generated afterwards show up in it without reloading.
     */
    KeyStore store;

    @Before
    public void loadNewToken() throws Exception
    {
        TestCards.fresh(READER);
        store = load(READER, PIN);
    }

    static KeyStore load(String reader, String pin) throws Exception
    {
        return TestCards.load("KaztokenStore", reader, pin);
    }

    @Test
    public void generatesKeysOnTheTokenAndKeepsEntries() throws Exception
    {
        KeyPair gost = TestCards.generate("TOKENECGOST34310", READER, "gost1");
        KeyPair rsa = TestCards.generate("TOKENRSA", READER, "rsa1");
        JMToken token = TokenDispatcher.getInstance().getToken(READER);
        JMGOST3410PrivateKey gostKey = (JMGOST3410PrivateKey) gost.getPrivate();
        // The private key holds the same JMToken instance that the dispatcher returns for the
        // reader.
        assertSame(token, gostKey.getToken());
        // The generated public key must encode the same as a JMGOST3410PublicKey built from the
        // token's raw key for that key id.
        byte[] blob = new JMGOST3410PublicKey(token.getPublicKey("GOST", gostKey.getKeyId())).getEncoded();
        assertArrayEquals(blob, gost.getPublic().getEncoded());
        PublicKey rsaPublic = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsa.getPublic().getEncoded()));
        // TOKENRSA generates a 2048-bit modulus.
        assertEquals(2048, ((java.security.interfaces.RSAPublicKey) rsaPublic).getModulus().bitLength());

        assertEquals(Arrays.asList("gost1", "rsa1"), TestCards.aliases(store));
        assertTrue(store.containsAlias("rsa1"));
        assertEquals(2, store.size());
        assertTrue(store.getKey("rsa1", null) instanceof JMRSAPrivateKey);
        assertTrue(store.getKey("gost1", null) instanceof JMGOST3410PrivateKey);

        X509Certificate cert = TestKeys.certificate("CN=Token", "CN=Token", rsaPublic, TestKeys.rsa().getPrivate(),
                KeyUsage.digitalSignature);
        // A certificate set on an alias that names a key is attached to that key. The chain is
        // that single certificate, and the entry remains a key entry, not a trusted-certificate
        // entry.
        store.setCertificateEntry("rsa1", cert);
        assertEquals(cert, store.getCertificate("rsa1"));
        assertEquals(Collections.singletonList(cert), Arrays.asList(store.getCertificateChain("rsa1")));
        assertTrue(store.isKeyEntry("rsa1"));
        assertFalse(store.isCertificateEntry("rsa1"));
        assertFalse(store.entryInstanceOf("rsa1", KeyStore.TrustedCertificateEntry.class));

        // Deletion reaches the token: a newly loaded store lists only rsa1, and gost1 can then be
        // generated again.
        store.deleteEntry("gost1");
        assertFalse(store.containsAlias("gost1"));
        assertEquals(Arrays.asList("rsa1"), TestCards.aliases(load(READER, PIN)));
        assertTrue(TestCards.generate("TOKENECGOST34310", READER, "gost1").getPublic() instanceof JMGOST3410PublicKey);
    }

    @Test
    public void tokenSignsWithItsKeysAndGivesRandom() throws Exception
    {
        byte[] data = "data".getBytes();
        KeyPair gost = TestCards.generate("TOKENECGOST34310", READER, "sign-gost");
        KeyPair rsa = TestCards.generate("TOKENRSA", READER, "sign-rsa");
        JMToken token = TokenDispatcher.getInstance().getToken(READER);
        byte gostId = ((JMGOST3410PrivateKey) gost.getPrivate()).getKeyId();
        // The token signs a hash made by TestCards.gostHash. The same signature fails against the
        // hash of other data.
        byte[] signature = token.sign("GOST", TestCards.gostHash(data), gostId);
        assertTrue(TestCards.gostVerifies(token.getPublicKey("GOST", gostId), TestCards.gostHash(data), signature));
        assertFalse(TestCards.gostVerifies(token.getPublicKey("GOST", gostId), TestCards.gostHash("other".getBytes()), signature));

        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(data);
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsa.getPublic().getEncoded())));
        jdk.update(data);
        // The token is given a SHA-1 digest, and the JDK SHA1withRSA verifier over the original
        // data accepts its signature.
        assertTrue(jdk.verify(token.sign("RSA", sha1, ((JMRSAPrivateKey) rsa.getPrivate()).getKeyId())));

        assertEquals(16, token.getRandom(16).length);
        SecureRandom random = SecureRandom.getInstance("TOKEN", "IOLA");
        random.setSeed(READER.getBytes());
        byte[] id = Hex.decode(token.getTokenId());
        byte[] seed = random.generateSeed(16);
        // generateSeed(16) returns the token id followed by 16 bytes; a 9-byte id gives 25 bytes.
        assertEquals(id.length + 16, seed.length);
        assertArrayEquals(id, Arrays.copyOf(seed, id.length));
        // A second call returns different bytes, so the part after the id is fresh each time.
        assertFalse(Arrays.equals(seed, random.generateSeed(16)));
    }

    @Test
    public void newTokenReadBeforeItsFirstKeyTakesOne() throws Exception
    {
        // A newly prepared token has no aliases. The store loaded beforehand still lists the key
        // generated after it.
        assertTrue(TestCards.aliases(store).isEmpty());
        assertNotNull(TestCards.generate("TOKENECGOST34310", READER, "first").getPublic());
        assertEquals(Arrays.asList("first"), TestCards.aliases(store));
    }

    @Test
    public void nextBytesCarryCardRandomAfterTheTokenId() throws Exception
    {
        SecureRandom random = SecureRandom.getInstance("TOKEN", "IOLA");
        random.setSeed(READER.getBytes());
        byte[] id = Hex.decode(TokenDispatcher.getInstance().getToken(READER).getTokenId());
        byte[] first = new byte[32];
        byte[] second = new byte[32];
        random.nextBytes(first);
        random.nextBytes(second);
        // Two 32-byte fills differ. The second starts with the token id, and the first has
        // non-zero bytes after the id's length.
        assertFalse(Arrays.equals(first, second));
        assertArrayEquals(id, Arrays.copyOf(second, id.length));
        assertFalse(Arrays.equals(new byte[32 - id.length], Arrays.copyOfRange(first, id.length, 32)));
    }

    @Test
    public void storeChangesThePin() throws Exception
    {
        // a 10-digit PIN: the encoder's buffer is longer than its bytes
        store.store(null, "1234567890".toCharArray());
        try {
            load(READER, PIN);
            fail();
        } catch (IOException ex) {
            // The old PIN is then refused, with top message "14".
            assertEquals("14", ((IOLACardException) ex.getCause()).getTopMessage());
        }
        KeyStore changed = load(READER, "1234567890");
        try {
            // An empty new PIN is refused with IOException.
            changed.store(null, new char[0]);
            fail();
        } catch (IOException expected) {
        }
        // Sets the original PIN back and loads with it.
        changed.store(null, PIN.toCharArray());
        load(READER, PIN);
    }

    @Test
    public void duplicateAndUnknownAliasesChangeNothing() throws Exception
    {
        TestCards.generate("TOKENRSA", READER, "twice");
        int size = store.size();
        for (String algorithm : new String[] {"TOKENRSA", "TOKENECGOST34310"}) {
            try {
                // A second generation under an existing alias fails for either algorithm, with a
                // ProviderException wrapping IOLACardException.
                TestCards.generate(algorithm, READER, "twice");
                fail(algorithm);
            } catch (ProviderException ex) {
                assertTrue(ex.getCause() instanceof IOLACardException);
            }
        }
        assertEquals(size, store.size());
        assertFalse(store.containsAlias("unknown"));
        assertNull(store.getKey("unknown", null));
        assertNull(store.getCertificate("unknown"));
        // "twice" names a key that has no certificate, so the lookup gives null.
        assertNull(store.getCertificate("twice"));
        // Deleting an unknown alias does nothing and does not throw.
        store.deleteEntry("unknown");
        try {
            // Setting a certificate on an unknown alias is refused with the message "<alias> not
            // found".
            store.setCertificateEntry("unknown", TestKeys.certificate("CN=Token", "CN=Token",
                    TestKeys.rsa().getPublic(), TestKeys.rsa().getPrivate(), KeyUsage.digitalSignature));
            fail();
        } catch (KeyStoreException ex) {
            assertEquals("unknown not found", ex.getMessage());
        }
        assertEquals(size, store.size());
    }

    @Test
    public void dispatcherKeepsOneTokenPerReader() throws Exception
    {
        TokenDispatcher dispatcher = TokenDispatcher.getInstance();
        JMToken token = dispatcher.getToken(READER);
        // A parameter spec for the reader uses the dispatcher's existing token rather than opening
        // another.
        assertSame(token, new JMAlgorithmParameterSpec(READER, "any").getToken());
        // Type 99 yields null. After that, getToken for the same reader throws with code
        // CARDEXCEPTION, so the reader's earlier token is no longer registered.
        assertNull(dispatcher.instantiateToken(99, READER, PIN));
        try {
            dispatcher.getToken(READER);
            fail();
        } catch (IOLACardException ex) {
            assertEquals(IOLACardException.ICCodes.CARDEXCEPTION.name(), ex.getErrCode());
        }
        try {
            // 15 is the KaztokenStore code; an unknown reader name fails with "<reader> not
            // found!".
            dispatcher.instantiateToken(15, "No reader 0", PIN);
            fail();
        } catch (IOLACardException ex) {
            assertEquals("No reader 0 not found!", ex.getTopMessage());
        }
        JMToken again = dispatcher.instantiateToken(15, READER, PIN);
        // After removeToken, specs for the reader fail with CardException caused by
        // IOLACardException, both with and without the third argument true.
        dispatcher.removeToken(READER);
        try {
            new JMAlgorithmParameterSpec(READER, "any");
            fail();
        } catch (CardException ex) {
            assertTrue(ex.getCause() instanceof IOLACardException);
        }
        try {
            new JMAlgorithmParameterSpec(READER, "any", true);
            fail();
        } catch (CardException ex) {
            assertTrue(ex.getCause() instanceof IOLACardException);
        }
        // The token made by the second instantiateToken is a new object, not the first one.
        assertFalse(again == token);
    }
}
