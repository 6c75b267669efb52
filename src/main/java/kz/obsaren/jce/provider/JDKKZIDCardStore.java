/*
 * Exposes a card token, opened as type ST_IOLA_KZIDCARD, as a Java KeyStore through the JMToken
 * interface. engineLoad reads a terminal name from the stream, uses the password as the PIN and
 * opens the token via TokenDispatcher. Key, certificate, alias and PIN-change calls then forward
 * to it. Card errors become UnrecoverableKeyException, KeyStoreException, ProviderException or
 * IOException where the method allows; engineGetCertificate instead prints them and returns null.
 * Chain lookup, deletion, size, alias checks, entry-type checks and entry creation throw
 * UnsupportedOperationException, so entries can only be listed through engineAliases.
 */
package kz.obsaren.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;

import kz.obsaren.jce.exception.IOLACardException;
import kz.obsaren.pcsc.JMToken;
import kz.obsaren.pcsc.TokenDispatcher;
import org.bouncycastle.util.io.Streams;

public class JDKKZIDCardStore extends KeyStoreSpi {

    /**
     * Null until engineLoad succeeds. Every forwarding method dereferences it, so KeyStore.load
     * must run first.
     */
    private JMToken token;


    @Override
    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {

        Key key = null;

        try {
           // An IOLACardException contributes its getTopMessage text and any other CardException
           // its message, both wrapped as UnrecoverableKeyException.
           key = token.getKey(alias);
        }
        catch(IOLACardException ex) {
            throw new UnrecoverableKeyException(ex.getTopMessage());
        }
        catch(CardException ex) {
            throw new UnrecoverableKeyException(ex.getMessage());
        }

        return key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        
        // Returned as null when the token read or the certificate parsing fails; the reason goes
        // only to standard error.
        Certificate certificate = null;

        try {

            byte[] certData = token.getCertificate(alias);

             ByteArrayInputStream inputStream = new ByteArrayInputStream(certData);

             // The token returns raw certificate bytes, which are parsed here with a fresh
             // CertificateFactory on each call.
             CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");

            certificate = certificateFactory.generateCertificate(inputStream);
        }
        catch(CertificateException ex)
        {
            System.err.println(ex.getMessage());
        }
        catch(IOLACardException ex) {
            System.err.println(ex.getTopMessage());
        }
        catch(CardException ex)
        {
            System.err.println(ex.getMessage());
        }

        return certificate;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {

        try {
            
            // Stores the certificate's encoded bytes under the alias. Encoding and card errors all
            // become KeyStoreException carrying only the message.
            token.setCertificate(alias, cert.getEncoded());
        }
        catch(CertificateEncodingException ex)
        {
            throw new KeyStoreException(ex.getMessage());
        }
        catch(IOLACardException ex)
        {
            throw new KeyStoreException(ex.getTopMessage());
        }
        catch(CardException ex) {
            throw new KeyStoreException(ex.getMessage());
        }
    }

    @Override
    public void engineDeleteEntry(String alias){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Enumeration engineAliases() {

        Enumeration enumeration = null;
        try{
            // Card errors become ProviderException because engineAliases declares no checked
            // exception.
            enumeration = Collections.enumeration(token.getAliases());
        }
        catch(IOLACardException ex) {
            System.err.println(ex.getTopMessage());
            throw new ProviderException(ex);
        }
        catch(CardException ex) {
            System.err.println(ex.getMessage());
            throw new ProviderException(ex);
        }

        return enumeration;
    }

    @Override
    public boolean engineContainsAlias(String alias){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int engineSize() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean engineIsKeyEntry(String alias){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean engineIsCertificateEntry(String alias){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {

        try {

            // Encodes the password chars as UTF-8 to form the new PIN; for example, "0000" gives 4
            // bytes.
            CharBuffer charbuf = CharBuffer.wrap(password);
            ByteBuffer bytebuf = Charset.forName("UTF-8").encode(charbuf);

            // Copies only the remaining encoded bytes, since the buffer's backing array can be
            // larger than its content.
            byte[] new_password = new byte[bytebuf.remaining()];
            bytebuf.get(new_password);

            // A false result is raised as a CardException so it takes the same logging and
            // IOException path as card errors.
            if(!token.changePin(new_password)) {
                throw new CardException("Token password change error.");
            }
        }
        catch(IOLACardException ex) {
            Logger.getLogger(JDKEtokenJavaStore.class.getName()).log(Level.SEVERE, null, ex);
            throw new IOException(ex);
        }
        catch(CardException ex) {
            Logger.getLogger(JDKKZIDCardStore.class.getName()).log(Level.SEVERE, null, ex);
            throw new IOException(ex);
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {

        // The stream carries the terminal name and the password carries the PIN. A null for either
        // stops before any card access.
        if(stream == null) {
            throw new IOException("Terminal name is null");
        }
        else if(password == null) {
            throw new IOException("Password is null");
        }

        // Reads the whole stream and decodes it with the platform default charset.
        String terminalName = new String(Streams.readAll(stream));
        String pin = new String(password);


        try {
            // On a card error, token keeps its previous value and KeyStore.load receives an
            // IOException.
            token = TokenDispatcher.getInstance().instantiateToken(
                    IolaConstants.ST_IOLA_KZIDCARD, terminalName, pin);
        }
        catch(IOLACardException ex) {
            throw new IOException(ex);
        }
        catch(CardException ex) {
            throw new IOException(ex);
        }
    }

}
