package kz.obsaren;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardException;

import kz.obsaren.crypto.generators.JMAlgorithmParameterSpec;
import kz.obsaren.pcsc.TokenDispatcher;
import kz.obsaren.util.ByteUtils;

import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.math.ec.ECPoint;

/**
 * The readers of the smart card stand-in (stubs/pcsc/readers.properties) and what the card
 * tests do with them as callers.
 */
public final class TestCards
{
    public static final String KAZTOKEN = "DigiFlow LLP. KAZTOKEN 0";
    public static final String KZIDCARD = "OMNIKEY CardMan 2020 0";
    public static final String ETOKENJAVA = "eToken Java 0";
    public static final ECDomainParameters CURVE = ECGOST3410NamedCurves.getByName("GostR3410-2001-CryptoPro-A");

    private TestCards()
    {
    }

    /**
     * Takes the card out of the reader's card file, so that the next connection finds a new card;
     * the IOLA token open on the reader is disconnected first, so that it does not keep the old card.
     */
    public static void fresh(String reader) throws CardException
    {
        TokenDispatcher.getInstance().removeToken(reader);
        new File(System.getProperty("stubs.pcsc.cards"), reader.replaceAll("[^A-Za-z0-9]", "_") + ".card").delete();
    }

    public static KeyStore load(String type, String reader, String pin) throws Exception
    {
        TestKeys.installProviders();
        KeyStore store = KeyStore.getInstance(type, "IOLA");
        store.load(new ByteArrayInputStream(reader.getBytes()), pin.toCharArray());
        return store;
    }

    public static KeyPair generate(String algorithm, String reader, String alias) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "IOLA");
        generator.initialize(new JMAlgorithmParameterSpec(reader, alias));
        return generator.generateKeyPair();
    }

    public static List<String> aliases(KeyStore store) throws Exception
    {
        List<String> aliases = Collections.list(store.aliases());
        Collections.sort(aliases);
        return aliases;
    }

    public static byte[] gostHash(byte[] data)
    {
        byte[] hash = new byte[32];
        GOST3411Digest digest = new GOST3411Digest();
        digest.update(data, 0, data.length);
        digest.doFinal(hash, 0);
        return hash;
    }

    /** A token GOST public key X || Y, each half little-endian, as a point. */
    public static ECPoint point(byte[] xy)
    {
        return CURVE.getCurve().createPoint(number(xy, 0), number(xy, 32), false);
    }

    /** Checks a token GOST signature r || s against a token public key, all halves little-endian. */
    public static boolean gostVerifies(byte[] xy, byte[] hash, byte[] signature)
    {
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(false, new ECPublicKeyParameters(point(xy), CURVE));
        return signer.verifySignature(hash, number(signature, 0), number(signature, 32));
    }

    private static BigInteger number(byte[] bytes, int offset)
    {
        return new BigInteger(1, ByteUtils.inverseCopyByte(bytes, offset, 32));
    }
}
