package kz.obsaren.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import kz.obsaren.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import kz.obsaren.jce.provider.util.TumarBinStoreUtils;
import kz.obsaren.util.ByteUtils;
import kz.obsaren.util.IOLAUtils;

public class JDKBinStore {


    private ASN1Sequence body = null;

    /**
     * Creates a new instance of JDKBinStore
     * @param binBytes
     */
    public JDKBinStore(byte[] binBytes) {
        try {
            this.body = (ASN1Sequence) ASN1Sequence.fromByteArray(binBytes);
        } catch (IOException ex) {
            System.err.println("Wrong ASN1Sequence in bin format");
            ex.printStackTrace();
        }
    }

    /**<p>Method return Key pair list contained in BIN container,
     * list is presented in "|"-separated format, one key pair per line:<p>
     * "Algorithm <b>| KeyUsage | KeyID | Subject DN | Start date | End date </b>"<p>
     * @return "|"-separated list of Key pairs contained in BIN container, null if container body is null
     * @throws IOException
     * @throws CertificateException
     */
    public String getKeyPairIdList() throws IOException, CertificateException{

        StringBuilder sb = new StringBuilder();

        TumarBinStoreUtils tbsu = new TumarBinStoreUtils();
        if(this.body!=null){
            ASN1Sequence keyPairSequence = (ASN1Sequence) this.body.getObjectAt(1);
            for (int index=0; index<keyPairSequence.size(); index++){

                ASN1Sequence keyPair = (ASN1Sequence) keyPairSequence.getObjectAt(index);
                ByteUtils.array2hex(((ASN1OctetString ) keyPair.getObjectAt(6)).getOctets());

                DERObjectIdentifier dERObjectIdentifier = (DERObjectIdentifier)keyPair.getObjectAt(1);

                X509Certificate x509Certificate = this.getX509Certificate(index);

                if(dERObjectIdentifier.equals(CryptoProObjectIdentifiers.gostR34310_2004) ||
                        dERObjectIdentifier.equals(CryptoProObjectIdentifiers.gostR3410_2001)){
                    //GOST
                    sb.append("GOST|");
                }else{
                    //RSA
                    sb.append("RSA|");
                }
                //check key usage:
                if(tbsu.containsKeyEnciphermentUsage(x509Certificate)){
                    sb.append("AUTH");
                    if(tbsu.containsDigitalSignatureUsage(x509Certificate))
                        sb.append("/SIGN");

                    sb.append("|");
                }else{
                    if(tbsu.containsDigitalSignatureUsage(x509Certificate))
                        sb.append("SIGN|");

                    else{
                        sb.append("NOT VALID KEY USAGE|");
                    }
                }

                //keyId
                sb.append(ByteUtils.array2hex(((ASN1OctetString ) keyPair.getObjectAt(6)).getOctets()));

                // Subject DN:
                sb.append("|");
                if (x509Certificate != null)
                    sb.append(tbsu.parseDnString(x509Certificate.getSubjectDN().getName()));

                //Start date:
                sb.append("|");
                if (x509Certificate != null)
                    sb.append(IOLAUtils.parseDateToString(x509Certificate.getNotBefore()));
                //End date:
                sb.append("|");

                tbsu.containsDigitalSignatureUsage(x509Certificate);
                if (x509Certificate != null)
                    sb.append(IOLAUtils.parseDateToString(x509Certificate.getNotAfter()));

                if(index != keyPairSequence.size() -1)
                sb.append("\n");
            }

            return sb.toString();
        }
        System.err.println("Bin Body is null");
        return null;
    }

    /**<p>Method returns the sequence of Key pairs contained in BIN container.<p>
     *
     * @return sequence of Key pairs contained in BIN container, null if container body is null
     */
    public ASN1Sequence getKeyPairSequence(){

        if(this.body!=null){
            return (ASN1Sequence) this.body.getObjectAt(1);
        }
        System.err.println("Bin Body is null");
        return null;
    }
    /**
     * <p> Method can extract specified in argument Key pair object from BIN container .</p>
     * <p>Index should be in the range : [0 - (n-1)], where "n" is number of Key Pairs in BIN container.</p>
     * <p>"n" is determined by calling method "getKeyPairIdList"</p>
     * @param index
     * @return Key pair
     */
    public ASN1Sequence getKeyPairAtIndex(int index){
        if(this.body!=null){
            ASN1Sequence keyPaisSequence = (ASN1Sequence) this.body.getObjectAt(1);
            if (index < 0 || index >= keyPaisSequence.size())
            {
                System.err.println("Bin Body is null");
                return null;
            }
            return (ASN1Sequence) keyPaisSequence.getObjectAt(index);
        }
        System.err.println("Bin Body is null");
        return null;
    }

    /**
     * Method returns privateKey.Key should be selected by using according ID (check getKeyPairIdList() method)
     * @param keyIdentifier
     * @return privateKey RSA or EC
     * @throws FileNotFoundException
     * @throws IOException
     */

    public PrivateKey getPrivateKey(String keyIdentifier) throws FileNotFoundException, IOException{
        PrivateKey privateKey = null;

        if (this.body != null) {
            ASN1Sequence keyPairSequence = (ASN1Sequence) this.body.getObjectAt(1);
            for (int index=0; index<keyPairSequence.size(); index++){
                ASN1Sequence keyPair = (ASN1Sequence) keyPairSequence.getObjectAt(index);
                String checkId = ByteUtils.array2hex(((ASN1OctetString ) keyPair.getObjectAt(6)).getOctets());
                if(checkId.equalsIgnoreCase(keyIdentifier)){

                    privateKey = this.getPrivateKey(index);
                    break;
                }
            }
        } else {
            System.err.println("Tumar BINSTORE Body is null");
        }
        return privateKey;
    }

    /**
     * Method returns X509 Certificate.Key should be selected by using according ID (check getKeyPairIdList() method)
     * @param keyIdentifier
     * @return X509Certificate
     * @throws FileNotFoundException
     * @throws IOException
     */
    public X509Certificate getX509Certificate(String keyIdentifier) throws FileNotFoundException, IOException, CertificateException{
        X509Certificate x509Certificate = null;

        if (this.body != null) {
            ASN1Sequence keyPairSequence = (ASN1Sequence) this.body.getObjectAt(1);
            for (int index=0; index<keyPairSequence.size(); index++){
                ASN1Sequence keyPair = (ASN1Sequence) keyPairSequence.getObjectAt(index);
                String checkId = ByteUtils.array2hex(((ASN1OctetString ) keyPair.getObjectAt(6)).getOctets());
                if(checkId.equalsIgnoreCase(keyIdentifier)){

                    x509Certificate = this.getX509Certificate(index);
                    break;
                }
            }
        } else {
            System.err.println("Tumar BINSTORE Body is null");
        }
        return x509Certificate;
    }
    /**
     * <p> Method returns privateKey extracted from Key Pair, which is located "index" position in BIN container.
     * <p/>
     *<p>Index should be in the range : [0 - (n-1)], where "n" is number of Key Pairs in BIN container.</p>
     *<p>"n" is determined by calling method "getKeyPairIdList"</p>
     * @param index
     * @return privateKey RSA/GOST3410/ECGOST3410
     * @throws FileNotFoundException
     * @throws IOException
     */
    public PrivateKey getPrivateKey(int index) throws FileNotFoundException, IOException {

        PrivateKey privateKey = null;
        if (this.body != null) {

            ASN1Sequence keyPairSequence = (ASN1Sequence) this.body.getObjectAt(1);
            if (index < 0 || index >= keyPairSequence.size())
            {
                System.err.println("Bin Body is null");
                return null;
            }
            ASN1Sequence keyPair = (ASN1Sequence) keyPairSequence.getObjectAt(index);
            DERObjectIdentifier dERObjectIdentifier = (DERObjectIdentifier)keyPair.getObjectAt(1);
            AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(dERObjectIdentifier, new DERNull());

            if (dERObjectIdentifier.equals(CryptoProObjectIdentifiers.gostR34310_2004)
                    || dERObjectIdentifier.equals(CryptoProObjectIdentifiers.gostR3410_2001)) {
                //GOST Extract private key
                //some steps for normalisation of private key

                ASN1OctetString privateKeyOctetString = (ASN1OctetString)keyPair.getObjectAt(4);
                byte[] reversedOctetBytes = ByteUtils.inverseCopyByte(privateKeyOctetString.getOctets(), 0, privateKeyOctetString.getOctets().length);

                DERInteger pkVersion = new DERInteger(1);
                DEROctetString string = new DEROctetString(reversedOctetBytes);

                ASN1Sequence aSN1Sequence = new DERSequence(new ASN1Encodable[]{pkVersion, string});
                PrivateKeyInfo pki = new PrivateKeyInfo(algorithmIdentifier, aSN1Sequence);

                privateKey = new JCEECPrivateKey(pki);

            } else {
                // RSA case
                dERObjectIdentifier = new DERObjectIdentifier(PKCSObjectIdentifiers.rsaEncryption.getId());
                DEROctetString octetString = (DEROctetString)keyPair.getObjectAt(4);
                ASN1Sequence privateKeySequence = (ASN1Sequence) ASN1Sequence.fromByteArray(octetString.getOctets());
                PrivateKeyInfo pki = new PrivateKeyInfo(algorithmIdentifier, privateKeySequence);
                privateKey = new JCERSAPrivateCrtKey(pki);
            }

        } else {
            System.err.println("Tumar BINSTORE Body is null");
        }
        return privateKey;
    }
    /**<p>Method returns X509Certificate from BIN container, which is located "index" position in BIN container</p>
     * <p>Index should be in the range : [0 - (n-1)], where "n" is number of Key Pairs in BIN container.</p>
     * <p>"n" is determined by calling method "getKeyPairIdList"</p>
     *  @param index
     *  @return X509Certificate
     *  @throws IOException
     *  @throws CertificateException
     */
    public X509Certificate getX509Certificate(int index) throws IOException, CertificateException{
        X509Certificate x509Certificate = null;

        if (this.body != null) {

            ASN1Sequence keyPairSequence = (ASN1Sequence) this.body.getObjectAt(1);

            if (index < 0 || index >= keyPairSequence.size())
            {
                System.err.println("Bin Body is null");
                return null;
            }
            ASN1Sequence keyPair = (ASN1Sequence) keyPairSequence.getObjectAt(index);

            // check if certificate exists

            if(keyPair.size() <= 8 || keyPair.getObjectAt(8)== null){
                System.err.println("Certificate not found");
                return null;
            }

            DERTaggedObject dERTaggedObject = (DERTaggedObject)keyPair.getObjectAt(8);
            ASN1OctetString aSN1OctetString = (ASN1OctetString) dERTaggedObject.getObject();

            ByteArrayInputStream stream = new ByteArrayInputStream(aSN1OctetString.getOctets());
            CertificateFactory cf = CertificateFactory.getInstance("X.509", new IolaProvider());
            x509Certificate = (X509Certificate) cf.generateCertificate(stream);

        } else {
            System.err.println("Tumar BINSTORE Body is null");
        }
        return x509Certificate;
    }
}
