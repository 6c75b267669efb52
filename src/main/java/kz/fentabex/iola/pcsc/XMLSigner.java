/*
 * Produces an enveloped XML signature and uses a card or token object for the private-key
 * operation. signXML canonicalizes the input with exclusive C14N with comments and digests those
 * bytes with GOST 34.11 or SHA-1. It builds SignedInfo around the digest, canonicalizes and signs
 * it through sign, and adds the certificate from getCertificate. It then appends ds:Signature to
 * the root element and serializes the document. signXML stores isGost and keyId on the instance,
 * and sign and getCertificate read them, so those helpers see the right choices only after signXML
 * has set them.
 */
package kz.fentabex.iola.pcsc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.smartcardio.CardException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.encoders.Base64;
import kz.obsaren.jce.exception.GeneralException;
import kz.obsaren.pcsc.KZIDCard;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLSigner
{
    static final String xml = "d:/iola/raw.xml";
    static final String sinfo = "d:/iola/signedinfo.xml";
    static final String out = "d:/iola/out.xml";
    static final String valid = "c:/valid_original.xml";

    /**
     * Expected to be a KZIDCard or a Kaztoken; sign and getCertificate pick their calls by its
     * runtime type and throw when it is null.
     */
    private Object engineInstance = null;
    private Byte keyId;
    private boolean isGost;

    /**
     * Algorithm URIs written into DigestMethod and SignatureMethod; the GOST pair is used when
     * isGost is true, the SHA-1/RSA pair otherwise.
     */
    private static final String GOST3411 = "http://www.w3.org/2001/04/xmldsig-more#gost34311";
    private static final String GOST3410GOST3411 = "http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311";
    private static final String SHA1 = "http://www.w3.org/2001/04/xmldsig-more#sha1";
    private static final String RSASHA1 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha1";


    public static void main(String[] args) throws Exception
    {
        File xmlf = new File(xml);
        FileInputStream fin = new FileInputStream(xmlf);
        byte[] xmlb = new byte[(int)xmlf.length()];
        fin.read(xmlb);
        fin.close();

        KZIDCard idCard = new KZIDCard("OMNIKEY CardMan 2020 0", "0000");
        XMLSigner signer = new XMLSigner(idCard);
        // Signs the same input twice, first with the RSA/SHA-1 choice and then with GOST, naming
        // each output by the current time in milliseconds.
        saveToFile(signer.signXML(xmlb, null, false), "c:/" + System.currentTimeMillis() + ".xml", false);      // RSA
        saveToFile(signer.signXML(xmlb, null, true), "c:/" + System.currentTimeMillis() + ".xml", false);       // GOST
    }

    public XMLSigner(Object engineInstance) {
        this.engineInstance = engineInstance;
    }

    public byte[] signXML(byte[] xmlb, Byte keyId, boolean isGost) throws Exception
    {
        this.isGost = isGost;
        this.keyId = keyId;

        // The XML security library must be initialized before Canonicalizer.getInstance can
        // resolve the algorithm URI.
        Init.init();
        Canonicalizer c14n = Canonicalizer.getInstance("http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
        // The digest is taken over these canonical bytes of the whole document before any
        // signature exists, which the enveloped-signature transform lets a verifier reproduce.
        byte[] xmlc = c14n.canonicalize(xmlb);

        //xml as Document
        DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
        dfactory.setNamespaceAware(true);
        DocumentBuilder db = dfactory.newDocumentBuilder() ;
        // Parses the canonical form rather than the raw input, so the tree the signature is added
        // to matches the digested bytes.
        Document doc = db.parse(new ByteArrayInputStream(xmlc));

        //xml digest
        byte[] digest = isGost ? getGostHash(xmlc) : getSHA1Hash(xmlc);
        String digestValue = new String(Base64.encode(digest));

        //signature
        String dsNS = "http://www.w3.org/2000/09/xmldsig#";
        Element sigEl = doc.createElementNS(dsNS, "ds:Signature");
        sigEl.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:ds", dsNS);
        //signature info
        Element sinfoEl = doc.createElementNS(dsNS, "ds:SignedInfo");
            Element c14nEl = doc.createElementNS(dsNS, "ds:CanonicalizationMethod");
            c14nEl.setAttribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
            Element sigmEl = doc.createElementNS(dsNS, "ds:SignatureMethod");
            sigmEl.setAttribute("Algorithm", isGost ? GOST3410GOST3411 : RSASHA1);
            Element refEl =  doc.createElementNS(dsNS, "ds:Reference");
            // An empty URI references the whole document that contains the signature.
            refEl.setAttribute("URI", "");
                Element transEl = doc.createElementNS(dsNS, "ds:Transforms");
                    Element trans1El = doc.createElementNS(dsNS, "ds:Transform");
                    // On verification, enveloped-signature removes the Signature element first,
                    // then the second transform reapplies the same canonicalization used for the
                    // digest here.
                    trans1El.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#enveloped-signature");
                    Element trans2El = doc.createElementNS(dsNS, "ds:Transform");
                    trans2El.setAttribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
                transEl.appendChild(trans1El);
                transEl.appendChild(trans2El);
                Element digmEl = doc.createElementNS(dsNS, "ds:DigestMethod");
                digmEl.setAttribute("Algorithm", isGost ? GOST3411 : SHA1);
                Element digvEl = doc.createElementNS(dsNS, "ds:DigestValue");
                digvEl.setTextContent(digestValue);
            refEl.appendChild(transEl);
            refEl.appendChild(digmEl);
            refEl.appendChild(digvEl);
        sinfoEl.appendChild(c14nEl);
        sinfoEl.appendChild(sigmEl);
        sinfoEl.appendChild(refEl);

        //SignedInfo C14N
        byte[] c14nSInfo = c14n.canonicalizeSubtree(sinfoEl);
        String c14nS = new String(c14nSInfo);
        // replaceFirst inserts the ds namespace declaration into the first ds:SignedInfo start tag
        // of the text, so the signed bytes declare the prefix they use.
        c14nS = c14nS.replaceFirst("ds:SignedInfo", "ds:SignedInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"");

        //SignatureValue
        Element sigvEl = doc.createElementNS(dsNS, "ds:SignatureValue");
        // The bytes go through sign, which hashes them itself for a KZIDCard and hands them
        // unhashed to a Kaztoken.
        sigvEl.setTextContent(new String(Base64.encode(sign(c14nS.getBytes()))));

        //KeyInfo
        Element kinfoEl = doc.createElementNS(dsNS, "ds:KeyInfo");
            Element xdataEl = doc.createElementNS(dsNS, "ds:X509Data");
                Element xcertEl = doc.createElementNS(dsNS, "ds:X509Certificate");
                // getCertificate selects the key the same way sign does, so the attached
                // certificate matches the signing key.
                xcertEl.setTextContent(new String(Base64.encode(getCertificate())));
            xdataEl.appendChild(xcertEl);
        kinfoEl.appendChild(xdataEl);

        //insert into document
        sigEl.appendChild(sinfoEl);
        sigEl.appendChild(sigvEl);
        sigEl.appendChild(kinfoEl);
        Node rootNode = doc.getDocumentElement();
        rootNode.appendChild(sigEl);

        return getNodeAsBytes(doc);
    }

    /**
     * Base64-encodes the bytes before writing when isEncode is true; failures only print the
     * exception message.
     */
    private static void saveToFile(byte[] bytes, String fileName, boolean isEncode)
    {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            fos.write(isEncode ? Base64.encode(bytes) : bytes);
            fos.close();
        } catch(Exception ex){
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Serializes the node with an identity Transformer; if the transform fails it prints the stack
     * trace and returns null.
     */
    private static byte[] getNodeAsBytes(Node node)
    {
        byte[] bytes = null;
        try {
            Source source = new DOMSource(node);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Result result = new StreamResult(baos);
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(source, result);
            bytes = baos.toByteArray();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Returns the raw signature over data. For a KZIDCard it hashes data first (32-byte GOST or
     * 20-byte SHA-1) and passes key reference 1 or 0x87. For a Kaztoken it passes data unhashed
     * with keyId, which must be set. Any other engine type leaves the result null.
     */
    private byte[] sign(byte[] data) throws CardException
    {
        byte[] ret = null;
        if(engineInstance == null) {
            throw new CardException("null engine");
        }
        if(engineInstance instanceof KZIDCard) {
            ret = isGost ? ((KZIDCard)engineInstance).sign("GOST", getGostHash(data), (byte) 1) : ((KZIDCard)engineInstance).sign("RSA", getSHA1Hash(data), (byte) 0x87);
        } else if(engineInstance instanceof Kaztoken) {
            if(keyId == null) {
                throw new CardException("null key");
            }
            ret = isGost ? ((Kaztoken)engineInstance).sign(data, keyId.byteValue()) : ((Kaztoken)engineInstance).signRSA(data, keyId.byteValue());
        }
        return ret;
    }

    /**
     * Fetches the certificate bytes with the same key selection as sign; a Kaztoken needs keyId,
     * and any other engine type leaves the result null.
     */
    private byte[] getCertificate() throws GeneralException, CardException
    {
        byte[] ret = null;
        if(engineInstance == null) {
            throw new GeneralException("null engine");
        }
        if(engineInstance instanceof KZIDCard) {
            ret = ((KZIDCard)engineInstance).getCertificate(isGost ? (byte) 1 : (byte) 0x87);
        } else if(engineInstance instanceof Kaztoken) {
            if(keyId == null) {
                throw new GeneralException("null key");
            }
            ret = ((Kaztoken)engineInstance).getCertificate(keyId);
        }
        return ret;
    }

    /**
     * GOST 34.11 yields a 256-bit digest, hence the 32-byte buffer that doFinal fills from offset
     * 0.
     */
    private byte[] getGostHash(byte[] data)
    {
        byte[] hash = new byte[32];
        GOST3411Digest digest = new GOST3411Digest();
        digest.update(data, 0, data.length);
        digest.doFinal(hash, 0);
        return hash;
    }

    private byte[] getSHA1Hash(byte[] data)
    {
        // SHA-1 produces 20 bytes; doFinal writes them at offset 0 and resets the digest.
        byte[] hash = new byte[20];
        SHA1Digest digest = new SHA1Digest();
        digest.update(data, 0, data.length);
        digest.doFinal(hash, 0);
        return hash;
    }
}
