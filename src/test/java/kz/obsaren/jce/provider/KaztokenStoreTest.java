package kz.obsaren.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;

import kz.obsaren.TestCards;
import kz.obsaren.TestKeys;
import kz.obsaren.crypto.generators.JMAlgorithmParameterSpec;
import kz.obsaren.jce.exception.IOLACardException;
import kz.obsaren.pcsc.JMToken;
import kz.obsaren.pcsc.TokenDispatcher;

import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class KaztokenStoreTest
{
    static final String READER = TestCards.KAZTOKEN;
    static final String PIN = "12345678";
    KeyStore store;

    @BeforeClass
    public static void newToken() throws Exception
    {
        TestKeys.installProviders();
        TestCards.fresh(READER);
    }

    @Before
    public void load() throws Exception
    {
        store = load(READER, PIN);
    }

    static KeyStore load(String reader, String pin) throws Exception
    {
        KeyStore store = KeyStore.getInstance("KaztokenStore", "IOLA");
        store.load(new ByteArrayInputStream(reader.getBytes()), pin.toCharArray());
        return store;
    }

    static KeyPair generate(String algorithm, String reader, String alias) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "IOLA");
        generator.initialize(new JMAlgorithmParameterSpec(reader, alias));
        return generator.generateKeyPair();
    }

    static byte[] reverse(byte[] bytes, int from, int length)
    {
        byte[] reversed = new byte[length];
        for (int i = 0; i < length; i++)
            reversed[i] = bytes[from + length - 1 - i];
        return reversed;
    }

    /** Checks a token GOST signature (r || s) against a token public key (X || Y), all little-endian. */
    static boolean gostVerifies(byte[] point, byte[] hash, byte[] signature)
    {
        ECDomainParameters curve = ECGOST3410NamedCurves.getByName("GostR3410-2001-CryptoPro-A");
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(false, new ECPublicKeyParameters(curve.getCurve().createPoint(new BigInteger(1, reverse(point, 0, 32)),
                new BigInteger(1, reverse(point, 32, 32)), false), curve));
        return signer.verifySignature(hash, new BigInteger(1, reverse(signature, 0, 32)),
                new BigInteger(1, reverse(signature, 32, 32)));
    }

    static byte[] gostHash(byte[] data)
    {
        GOST3411Digest digest = new GOST3411Digest();
        byte[] hash = new byte[32];
        digest.update(data, 0, data.length);
        digest.doFinal(hash, 0);
        return hash;
    }

    @Test
    public void generatesKeysOnTheTokenAndKeepsEntries() throws Exception
    {
        KeyPair gost = generate("TOKENECGOST34310", READER, "gost1");
        KeyPair rsa = generate("TOKENRSA", READER, "rsa1");
        JMToken token = TokenDispatcher.getInstance().getToken(READER);
        JMGOST3410PrivateKey gostKey = (JMGOST3410PrivateKey) gost.getPrivate();
        assertSame(token, gostKey.getToken());
        byte[] blob = new JMGOST3410PublicKey(token.getPublicKey("GOST", gostKey.getKeyId())).getEncoded();
        assertArrayEquals(blob, gost.getPublic().getEncoded());
        PublicKey rsaPublic = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsa.getPublic().getEncoded()));
        assertEquals(2048, ((java.security.interfaces.RSAPublicKey) rsaPublic).getModulus().bitLength());

        assertEquals(Arrays.asList("gost1", "rsa1"), sorted(store));
        assertTrue(store.containsAlias("rsa1"));
        assertEquals(2, store.size());
        assertTrue(store.getKey("rsa1", null) instanceof JMRSAPrivateKey);
        assertTrue(store.getKey("gost1", null) instanceof JMGOST3410PrivateKey);

        X509Certificate cert = TestKeys.certificate("CN=Token", "CN=Token", rsaPublic, TestKeys.rsa().getPrivate(),
                KeyUsage.digitalSignature);
        store.setCertificateEntry("rsa1", cert);
        assertEquals(cert, store.getCertificate("rsa1"));
        assertEquals(Collections.singletonList(cert), Arrays.asList(store.getCertificateChain("rsa1")));

        store.deleteEntry("gost1");
        assertFalse(store.containsAlias("gost1"));
        assertEquals(Arrays.asList("rsa1"), sorted(load(READER, PIN)));
        assertTrue(generate("TOKENECGOST34310", READER, "gost1").getPublic() instanceof JMGOST3410PublicKey);
    }

    static java.util.List<String> sorted(KeyStore store) throws Exception
    {
        java.util.List<String> aliases = Collections.list(store.aliases());
        Collections.sort(aliases);
        return aliases;
    }

    @Test
    public void tokenSignsWithItsKeysAndGivesRandom() throws Exception
    {
        byte[] data = "data".getBytes();
        KeyPair gost = generate("TOKENECGOST34310", READER, "sign-gost");
        KeyPair rsa = generate("TOKENRSA", READER, "sign-rsa");
        JMToken token = TokenDispatcher.getInstance().getToken(READER);
        byte gostId = ((JMGOST3410PrivateKey) gost.getPrivate()).getKeyId();
        byte[] signature = token.sign("GOST", gostHash(data), gostId);
        assertTrue(gostVerifies(token.getPublicKey("GOST", gostId), gostHash(data), signature));
        assertFalse(gostVerifies(token.getPublicKey("GOST", gostId), gostHash("other".getBytes()), signature));

        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(data);
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsa.getPublic().getEncoded())));
        jdk.update(data);
        assertTrue(jdk.verify(token.sign("RSA", sha1, ((JMRSAPrivateKey) rsa.getPrivate()).getKeyId())));

        assertEquals(16, token.getRandom(16).length);
        SecureRandom random = SecureRandom.getInstance("TOKEN", "IOLA");
        random.setSeed(READER.getBytes());
        byte[] id = Hex.decode(token.getTokenId());
        byte[] seed = random.generateSeed(16);
        assertEquals(id.length + 16, seed.length);
        assertArrayEquals(id, Arrays.copyOf(seed, id.length));
        assertFalse(Arrays.equals(seed, random.generateSeed(16)));
    }

    @Test
    public void storeChangesThePin() throws Exception
    {
        store.store(null, "87654321".toCharArray());
        try {
            load(READER, PIN);
            fail();
        } catch (IOException ex) {
            assertEquals("14", ((IOLACardException) ex.getCause()).getTopMessage());
        }
        load(READER, "87654321").store(null, PIN.toCharArray());
        load(READER, PIN);
    }

    @Test
    public void duplicateAndUnknownAliasesChangeNothing() throws Exception
    {
        generate("TOKENRSA", READER, "twice");
        int size = store.size();
        KeyPair again = generate("TOKENRSA", READER, "twice");
        assertNull(again.getPublic());
        assertNull(again.getPrivate());
        assertEquals(size, store.size());
        assertFalse(store.containsAlias("unknown"));
        store.deleteEntry("unknown");
        assertEquals(size, store.size());
    }

    @Test
    public void dispatcherKeepsOneTokenPerReader() throws Exception
    {
        TokenDispatcher dispatcher = TokenDispatcher.getInstance();
        JMToken token = dispatcher.getToken(READER);
        assertSame(token, new JMAlgorithmParameterSpec(READER, "any").getToken());
        assertNull(dispatcher.instantiateToken(99, READER, PIN));
        try {
            dispatcher.getToken(READER);
            fail();
        } catch (IOLACardException ex) {
            assertEquals(IOLACardException.ICCodes.CARDEXCEPTION.name(), ex.getErrCode());
        }
        try {
            dispatcher.instantiateToken(15, "No reader 0", PIN);
            fail();
        } catch (IOLACardException ex) {
            assertEquals("No reader 0 not found!", ex.getTopMessage());
        }
        JMToken again = dispatcher.instantiateToken(15, READER, PIN);
        dispatcher.removeToken(READER);
        assertNull(new JMAlgorithmParameterSpec(READER, "any").getToken());
        assertFalse(again == token);
    }
}
