/*
 * Tests XMLSigner from start to finish. It covers the main entry point signing a raw XML file with
 * the ID card, and signXML with Kaztoken GOST and RSA keys chosen by id. Each signature is checked
 * on its own terms. SignedInfo is canonicalized with exclusive C14N with comments. RSA values are
 * verified with the JDK against the embedded certificate or the token key. GOST values are
 * verified through the token's verify over a GOST hash.
 */
package kz.fentabex.iola.pcsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import kz.obsaren.TestCards;
import kz.obsaren.TestKeys;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLSignerTest
{
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * The input has an XML declaration and a comment inside the root element.
     */
    static final byte[] XML = "<?xml version=\"1.0\"?>\n<payment><!-- order --><amount>1000</amount></payment>".getBytes();

    static Document parse(byte[] xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getElementsByTagNameNS would find no DS elements.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static String text(Document doc, String name)
    {
        // Takes the first element of that name in the signature namespace. If there is none,
        // item(0) is null and this throws NullPointerException.
        return doc.getElementsByTagNameNS(DS, name).item(0).getTextContent();
    }

    /** What a verifier signs over: the canonical SignedInfo of the signed document. */
    static byte[] signedInfo(Document doc) throws Exception
    {
        // The XML security library must be initialized before a Canonicalizer can be obtained.
        Init.init();
        // Only the first SignedInfo is canonicalized. These bytes are what the signature value
        // must cover.
        return Canonicalizer.getInstance("http://www.w3.org/2001/10/xml-exc-c14n#WithComments")
                .canonicalizeSubtree(doc.getElementsByTagNameNS(DS, "SignedInfo").item(0));
    }

    static X509Certificate embedded(Document doc) throws Exception
    {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(text(doc, "X509Certificate"))));
    }

    @Test
    public void mainSignsRawXmlWithTheIdCardRsaSignatureVerifyingWithItsCertificate() throws Exception
    {
        TestCards.fresh(TestCards.KZIDCARD);
        new File("d:/iola").mkdirs();
        new File("c:").mkdirs();
        // The input file is written here before main runs.
        FileOutputStream out = new FileOutputStream("d:/iola/raw.xml");
        out.write(XML);
        out.close();
        // Listing c: before main lets the test pick out exactly the files main adds.
        List<String> before = Arrays.asList(new File("c:").list());
        XMLSigner.main(new String[0]);
        List<String> written = new ArrayList<String>(Arrays.asList(new File("c:").list()));
        written.removeAll(before);
        // Two new files are expected. Only the one whose SignatureMethod ends in rsa-sha1 is
        // verified, and the other is skipped.
        assertEquals(2, written.size());
        for (String name : written) {
            Document doc = parse(Files.readAllBytes(new File("c:", name).toPath()));
            if (!doc.getElementsByTagNameNS(DS, "SignatureMethod").item(0).getAttributes()
                    .getNamedItem("Algorithm").getNodeValue().endsWith("rsa-sha1"))
                continue;
            Signature jdk = Signature.getInstance("SHA1withRSA");
            // Verifying with the embedded certificate binds the signature to the certificate the
            // document carries.
            jdk.initVerify(embedded(doc));
            jdk.update(signedInfo(doc));
            assertTrue(jdk.verify(Base64.decode(text(doc, "SignatureValue"))));
        }
    }

    @Test
    public void signsWithKaztokenKeysByKeyId() throws Exception
    {
        // A cleared card makes the two keys generated below get ids 1 and 2.
        TestCards.fresh(TestCards.KAZTOKEN);
        java.security.KeyPair pair = TestKeys.rsa();
        X509Certificate cert = TestKeys.certificate("CN=A", "CN=A", pair.getPublic(), pair.getPrivate(),
                KeyUsage.digitalSignature);
        Kaztoken token = new Kaztoken(TestCards.KAZTOKEN, KaztokenTest.PIN);
        try {
            token.genKeyAndGetPKCS10(KaztokenTest.subject());
            token.genKeyRSAAndGetPKCS10(KaztokenTest.subject(), false);
            // Both slots hold the same RSA certificate. The GOST case only compares it and never
            // verifies with it.
            token.setCertificate((byte) 1, cert.getEncoded());
            token.setCertificate((byte) 2, cert.getEncoded());
            XMLSigner signer = new XMLSigner(token);
            new File("c:").mkdirs();
            // ktgost.sign is deleted before counting, so writing it during signXML would change
            // the count checked at the end.
            new File("c:/ktgost.sign").delete();
            int files = new File("c:").list().length;

            // signXML takes true for GOST key 1 and false for RSA key 2.
            Document gost = parse(signer.signXML(XML, (byte) 1, true));
            // GOST is checked with the token's verify, the hash of the canonical SignedInfo, the
            // decoded value and slot 1's public key.
            assertTrue(token.verify(TestCards.gostHash(signedInfo(gost)),
                    Base64.decode(text(gost, "SignatureValue")), token.getPublicKey((byte) 1)));
            assertEquals(cert, embedded(gost));

            // The RSA signature is verified with the JDK, using the key read back from slot 2.
            Document rsa = parse(signer.signXML(XML, (byte) 2, false));
            Signature jdk = Signature.getInstance("SHA1withRSA");
            jdk.initVerify(KaztokenTest.rsaKey(token, (byte) 2));
            jdk.update(signedInfo(rsa));
            assertTrue(jdk.verify(Base64.decode(text(rsa, "SignatureValue"))));

            // A comment before the root is kept by the canonicalization; the signature goes into the root.
            Document commented = parse(signer.signXML("<!-- head --><payment><amount>1</amount></payment>".getBytes(), (byte) 2, false));
            // The parent is checked because, with a leading comment, the root is not the
            // document's first child.
            assertEquals("payment", commented.getElementsByTagNameNS(DS, "Signature").item(0).getParentNode().getNodeName());
            // The count of entries in c: must not change across all three signXML calls.
            assertEquals("signXML writes no file", files, new File("c:").list().length);
        } finally {
            token.disconnect();
        }
    }
}
