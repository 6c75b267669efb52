/*
 * Tests the Kaztoken card driver against a freshly cleared card. It covers GOST and RSA key
 * generation with PKCS#10 requests, signing and verifying, certificate storage, the key id
 * listing, the main entry point, a wrong PIN, a card that rejects reads, an unknown reader and an
 * oversized certificate. newToken clears the card once for the whole class and builds one
 * self-signed RSA certificate that several tests store in slots. The card is not cleared between
 * tests, so they share its state.
 */
package kz.fentabex.iola.pcsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import kz.obsaren.TestCards;
import kz.obsaren.TestKeys;
import kz.obsaren.asn1.x509.X509Name;
import kz.obsaren.jce.exception.IOLACardException.ICCodes;
import kz.obsaren.jce.exception.KaztokenException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;

public class KaztokenTest
{
    static final String PIN = "12345678";
    static X509Certificate cert;

    @BeforeClass
    public static void newToken() throws Exception
    {
        // Drops any open token on the reader and its card file, so the class starts with a new
        // card.
        TestCards.fresh(TestCards.KAZTOKEN);
        KeyPair rsa = TestKeys.rsa();
        // Subject and issuer are the same name and the pair's own private key signs, so the
        // certificate is self-signed with digitalSignature usage only.
        cert = TestKeys.certificate("CN=Kaztoken user,C=KZ", "CN=Kaztoken user,C=KZ", rsa.getPublic(), rsa.getPrivate(),
                KeyUsage.digitalSignature);
    }

    static X509Name subject()
    {
        // Subject for the generated requests; it includes Cyrillic name parts.
        return new X509Name(true, "E=USER@MAIL.EXAMPLE,CN=ТЕСТ ТЕСТОВ,G=ТЕСТОВИЧ,S=ALMATY,C=KZ");
    }

    static PublicKey rsaKey(Kaztoken token, byte id) throws Exception
    {
        // The getPublicKeyRSA bytes are read as an unsigned modulus and paired with the fixed
        // exponent 65537. The key is only correct if the card uses that exponent.
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, token.getPublicKeyRSA(id)), BigInteger.valueOf(65537)));
    }

    @Test
    public void generatesKeysWithRequestsSignsAndListsKeysWithCertificates() throws Exception
    {
        Kaztoken token = new Kaztoken(TestCards.KAZTOKEN, PIN);
        try {
            // The GOST request is parsed from DER so its info and signature can be checked with
            // the token's own verify.
            CertificationRequest gost = new CertificationRequest(
                    (ASN1Sequence) ASN1Object.fromByteArray(token.genKeyAndGetPKCS10(subject())));
            // Ids 1 and 2 depend on the card giving ids in generation order, starting at 1, after
            // the card is cleared.
            byte gostId = 1;
            PKCS10CertificationRequest rsa = new PKCS10CertificationRequest(token.genKeyRSAAndGetPKCS10(subject(), false));
            assertTrue("RSA request verifies with its key", rsa.verify());
            byte rsaId = 2;
            // A matching modulus ties the RSA request to the key read back from slot 2.
            assertEquals(((RSAPublicKey) rsaKey(token, rsaId)).getModulus(), ((RSAPublicKey) rsa.getPublicKey()).getModulus());

            byte[] gostKey = token.getPublicKey(gostId);
            byte[] info = gost.getCertificationRequestInfo().getEncoded();
            // token.verify takes a GOST hash, a signature and a public key. Here the hash is over
            // the DER-encoded request info.
            assertTrue("GOST request is signed by its key",
                    token.verify(TestCards.gostHash(info), gost.getSignature().getBytes(), gostKey));
            byte[] signature = token.sign("data".getBytes(), gostId);
            assertTrue(token.verify(TestCards.gostHash("data".getBytes()), signature, gostKey));
            // Changing one letter of the data must make the same signature fail.
            assertFalse(token.verify(TestCards.gostHash("date".getBytes()), signature, gostKey));

            Signature jdk = Signature.getInstance("SHA1withRSA");
            jdk.initVerify(rsaKey(token, rsaId));
            jdk.update("data".getBytes());
            // signRSA output must verify as SHA1withRSA over the raw data, so the card has to hash
            // and pad the same way.
            assertTrue(jdk.verify(token.signRSA("data".getBytes(), rsaId)));

            // The GOST set is empty although a GOST key exists, so getKeyIds lists only keys that
            // have a certificate stored.
            assertTrue(((java.util.Set) token.getKeyIds().get("GOST")).isEmpty());
            token.setCertificate(gostId, cert.getEncoded());
            token.setCertificate(rsaId, cert.getEncoded());
            assertArrayEquals(cert.getEncoded(), token.getCertificate(rsaId));
            Map ids = token.getKeyIds();
            assertTrue(((java.util.Set) ids.get("GOST")).contains(gostId));
            assertTrue(((java.util.Set) ids.get("RSA")).contains(rsaId));
        } finally {
            token.disconnect();
        }
    }

    @Test
    public void mainStoresTheCertificateFileGzippedAsFile3() throws Exception
    {
        // Where there are no drive letters, this makes a relative directory named c:, so the fixed
        // path below still resolves.
        new File("c:").mkdirs();
        FileOutputStream out = new FileOutputStream("c:/ktrsasign.cer");
        out.write(cert.getEncoded());
        out.close();
        // After main runs, slot 3 must hold exactly the certificate bytes written above.
        Kaztoken.main(new String[0]);
        Kaztoken token = new Kaztoken(TestCards.KAZTOKEN, PIN);
        assertArrayEquals(cert.getEncoded(), token.getCertificate((byte) 3));
        token.disconnect();
    }

    @Test
    public void wrongPinTellsTheTriesLeft() throws Exception
    {
        try {
            // A wrong PIN must fail inside the constructor. The outer code is CONSTRUCTOR, and the
            // top code is VERIFYPIN with the message 14.
            new Kaztoken(TestCards.KAZTOKEN, "00000000");
            fail();
        } catch (KaztokenException ex) {
            assertEquals(ICCodes.CONSTRUCTOR.name(), ex.getErrCode());
            assertEquals(ICCodes.VERIFYPIN.name(), ex.getTopErrCode());
            assertEquals("14", ex.getTopMessage());
        }
        // The correct PIN must still open the card after the one wrong try.
        new Kaztoken(TestCards.KAZTOKEN, PIN).disconnect();
    }

    /**
     * The timeout turns a read that never ends into a test failure.
     */
    @Test(timeout = 10000)
    public void certificateReadAnsweredWithAnErrorFailsInsteadOfHanging() throws Exception
    {
        Kaztoken token = new Kaztoken(TestCards.KAZTOKEN, PIN);
        try {
            token.setCertificate((byte) 5, cert.getEncoded());
            // The channel is taken from the token's field ch through reflection and swapped, so
            // only this token sees the refusing card.
            Field field = Kaztoken.class.getDeclaredField("ch");
            field.setAccessible(true);
            final CardChannel card = (CardChannel) field.get(token);
            // The card refuses READ BINARY with "security status not satisfied" and no data.
            field.set(token, new CardChannel() {
                public ResponseAPDU transmit(CommandAPDU c) throws CardException {
                    // INS 0xB0 commands get back only the two status bytes. Every other command
                    // passes through to the saved channel.
                    return c.getINS() == 0xB0 ? new ResponseAPDU(new byte[]{0x69, (byte) 0x82}) : card.transmit(c);
                }
                // The buffer form throws, so the test fails if the driver ever uses it.
                public int transmit(ByteBuffer c, ByteBuffer r) { throw new UnsupportedOperationException(); }
                public Card getCard() { return card.getCard(); }
                public int getChannelNumber() { return 0; }
                public void close() { }
            });
            // Reading the slot written above must raise CARDEXCEPTION instead of retrying forever.
            token.getCertificate((byte) 5);
            fail();
        } catch (KaztokenException ex) {
            assertEquals(ICCodes.CARDEXCEPTION.name(), ex.getErrCode());
        } finally {
            token.disconnect();
        }
    }

    @Test
    public void unknownReaderAndTooBigCertificateAreRefused() throws Exception
    {
        try {
            // A reader name that does not exist must fail with CARDEXCEPTION.
            new Kaztoken("No reader 0", PIN);
            fail();
        } catch (KaztokenException ex) {
            assertEquals(ICCodes.CARDEXCEPTION.name(), ex.getErrCode());
        }
        Kaztoken token = new Kaztoken(TestCards.KAZTOKEN, PIN);
        try {
            byte[] big = new byte[4000];
            // The fixed seed gives the same 4000 bytes on every run.
            new java.util.Random(1).nextBytes(big);
            // The size alone must trigger TOOBIGCERTSIZE, even though the bytes are not a
            // certificate.
            token.setCertificate((byte) 9, big);
            fail();
        } catch (KaztokenException ex) {
            assertEquals(ICCodes.TOOBIGCERTSIZE.name(), ex.getErrCode());
        } finally {
            token.disconnect();
        }
    }
}
