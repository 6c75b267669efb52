/*
 * Adapts a card token to the KeyStoreSpi contract. engineLoad must run first because it builds the
 * JMToken through TokenDispatcher, and every other method uses that token, which is null until
 * then. Lookups forward to the token, and X.509 certificates are parsed from the bytes it returns.
 * Many failures are printed and turned into null, false or 0, while writes and deletes raise
 * KeyStoreException. Storing the key store changes the PIN.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;

import kz.obsaren.jce.exception.IOLACardException;
import kz.obsaren.pcsc.JMToken;
import kz.obsaren.pcsc.TokenDispatcher;
import org.bouncycastle.util.io.Streams;

public class JDKKaztokenStore extends KeyStoreSpi
{
    /**
     * Replaced by each engineLoad call.
     */
    private JMToken token;

    @Override
    public Key engineGetKey(String alias, char[] password)
            throws UnrecoverableKeyException
    {
        // The password argument is not used, because the PIN was already given to the token in
        // engineLoad.
        Key key = null;
        try {

            key = token.getKey(alias);

        } catch (IOLACardException ex) {
            // Only the top message survives, because UnrecoverableKeyException is built from a
            // string.
            throw new UnrecoverableKeyException(ex.getTopMessage());
        } catch (CardException ex) {
            throw new UnrecoverableKeyException(ex.getMessage());
        }

        return key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias)
    {
        // The chain holds at most the one certificate stored for the alias, and it is null when
        // there is none or the card fails.
        Certificate[] certs = null;
        try {

            Certificate cert = engineGetCertificate(alias);
            if (cert == null) {
                // Thrown only to reach the catch below, so a missing certificate makes this method
                // return null.
                throw new CardException("Certificate in container \"" + alias + "\".");
            }
            certs = new Certificate[1];
            certs[0] = cert;

        } catch (CardException ex) {
            System.err.println(ex.getMessage());
        }
        return certs;
    }

    @Override
    public Certificate engineGetCertificate(String alias)
    {
        Certificate certificate = null;
        try {

            byte[] certData = this.token.getCertificate(alias);
            if (certData == null) {
                // A null from the token means the alias has no certificate, which matches the null
                // KeyStore returns for an unknown alias.
                return null;
            }

            InputStream inputStream = new ByteArrayInputStream(certData);
            // "X509" is resolved through the installed providers in their preference order.
            certificate = CertificateFactory.getInstance("X509").generateCertificate(inputStream);

        } catch (CertificateException ex) {
            // Parse and card errors are only printed, so callers see null just as for a missing
            // entry.
            System.err.println(ex.getMessage());
        } catch (IOLACardException ex) {
            System.err.println(ex.getTopMessage());
        } catch (CardException ex) {
            System.err.println(ex.getMessage());
        }
        return certificate;
    }

    @Override
    public Date engineGetCreationDate(String alias)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException
    {
        try {

            // The DER encoding of the certificate is written under the alias.
            this.token.setCertificate(alias, cert.getEncoded());

        } catch (CertificateEncodingException ex) {
            throw new KeyStoreException(ex.getMessage());
        } catch (IOLACardException ex) {
            throw new KeyStoreException(ex.getTopMessage());
        } catch (CardException ex) {
            throw new KeyStoreException(ex.getMessage());
        }
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException
    {
        try {

            this.token.deleteEntry(alias);

        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            // I/O and card failures are rethrown wrapped, so the caller learns the delete failed.
            throw new KeyStoreException(ex);
        } catch (IOLACardException ex) {
            // An alias that is not on the token leaves nothing to delete.
            System.err.println(ex.getTopMessage());
        } catch (CardException ex) {
            System.err.println(ex.getMessage());
            throw new KeyStoreException(ex);
        }
    }

    @Override
    public Enumeration engineAliases()
    {
        Enumeration enumeration = null;
        try {

            enumeration = Collections.enumeration(this.token.getAliases());

        } catch (IOLACardException ex) {
            System.err.println(ex.getTopMessage());
            // engineAliases cannot throw checked exceptions, so card failures become an unchecked
            // ProviderException.
            throw new ProviderException(ex);
        } catch (CardException ex) {
            System.err.println(ex.getMessage());
            throw new ProviderException(ex);
        }

        return enumeration;
    }

    @Override
    public boolean engineContainsAlias(String alias)
    {
        try {
            Set aliases = this.token.getAliases();
            if (aliases == null) {
                // A null alias set is sent to the same catch path as a card error, so both cases
                // give false.
                throw new CardException("Aliases is not found on token.");
            }
            return aliases.contains(alias);

        } catch (IOLACardException ex) {
            System.err.println(ex.getTopMessage());
        } catch (CardException ex) {
            System.err.println(ex.getMessage());
        }
        return false;
    }

    @Override
    public int engineSize()
    {
        try {

            Set aliases = this.token.getAliases();
            if (aliases == null) {
                // As in engineContainsAlias, any failure returns 0, which callers cannot tell
                // apart from an empty token.
                throw new CardException("Aliases is not found on token.");
            }
            return aliases.size();

        } catch (IOLACardException ex) {
            System.err.println(ex.getTopMessage());
        } catch (CardException ex) {
            System.err.println(ex.getMessage());
        }
        return 0;
    }

    @Override
    public boolean engineIsKeyEntry(String alias)
    {
        // Every alias on the token counts as a key entry, so this is true exactly when the alias
        // exists.
        return engineContainsAlias(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias)
    {
        // The token holds key entries only; a certificate there belongs to its key entry.
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException
    {

        // The output stream is ignored: the password given to store becomes the new PIN.
        try {

            // смена пин-кода

            CharBuffer charbuf = CharBuffer.wrap(password);
            ByteBuffer bytebuf = Charset.forName("UTF-8").encode(charbuf);
            // The buffer from encode can have a backing array larger than its content, so the copy
            // is cut at limit; for example, "1234" gives exactly 4 bytes.
            byte[] new_password = Arrays.copyOf(bytebuf.array(), bytebuf.limit());

            // A false result is turned into CardException, and then into IOException below.
            if (!token.changePin(new_password)) {
                throw new CardException("Token password change error.");
            }
        } catch (IOLACardException ex) {
            Logger.getLogger(JDKKaztokenStore.class.getName()).log(Level.SEVERE, null, ex);
            throw new IOException(ex);
        } catch (CardException ex) {
            Logger.getLogger(JDKKaztokenStore.class.getName()).log(Level.SEVERE, null, ex);
            throw new IOException(ex);
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException
    {

        // проверка корректности параметров

        if (stream == null) {
            // The stream carries the terminal name, not serialized key store data, so it cannot be
            // null here the way it can for file-based stores.
            throw new IOException("Terminal name is null");
        }
        if (password == null) {
            throw new IOException("Password is null");
        }

        // загрузка хранилища

        String terminalName = new String(Streams.readAll(stream));
        // The key store password is used as the token PIN.
        String pin = new String(password);

        try {

            // The dispatcher builds the token from the Kaztoken type constant, the terminal name
            // and the PIN. Any failure surfaces as IOException, as KeyStore.load expects.
            this.token = TokenDispatcher.getInstance().instantiateToken(IolaConstants.ST_IOLA_KAZTOKEN,
                                                                        terminalName,
                                                                        pin);

        } catch (IOLACardException ex) {
            throw new IOException(ex);
        } catch (CardException ex) {
            throw new IOException(ex);
        }
    }
}
