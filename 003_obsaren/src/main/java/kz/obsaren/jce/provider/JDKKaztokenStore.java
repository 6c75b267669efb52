package kz.obsaren.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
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
import kz.obsaren.util.io.Streams;

/**
 * KeyStore backed by a token in a smart-card reader. The load stream carries the reader name and
 * the password is the PIN; entries are read from and written to the card on each call, and nothing
 * is cached here.
 */
public class JDKKaztokenStore extends KeyStoreSpi {

    private JMToken token = null;

    @Override
    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
        Key key = null;
        try {
            // The password argument is ignored; access was granted by the PIN given to engineLoad.
            // Calling this before engineLoad fails because token is still null.
            key = token.getKey(alias);
        } catch (IOLACardException ex) {
            throw new UnrecoverableKeyException(ex.getTopMessage());
        } catch (CardException ex) {
            throw new UnrecoverableKeyException(ex.getMessage());
        }
        return key;
    }

    /**
     * Only a one-element chain is returned. On any card or parse failure the error goes to stderr
     * and null is returned rather than thrown.
     */
    @Override
    public Certificate[] engineGetCertificateChain(String string) {
        Certificate[] certs = null;
        try {
            Certificate c = engineGetCertificate(string);
            if (c == null) {
                throw new CardException("Certificate in container \"" + string + "\".");
            }
            certs = new Certificate[1];
            certs[0] = c;
        } catch (CardException ce) {
            System.err.println(ce.getMessage());
        }
        return certs;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Certificate c = null;
        try {
            byte[] data = token.getCertificate(alias);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            // Data read from the card is parsed as an X.509 certificate; a parse failure yields
            // null, not an exception.
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            c = cf.generateCertificate(bis);
        } catch (CertificateException ce) {
            System.err.println(ce.getMessage());
        } catch (IOLACardException ice) {
            System.err.println(ice.getTopMessage());
        } catch (CardException ce) {
            System.err.println(ce.getMessage());
        }
        return c;
    }

    @Override
    public Date engineGetCreationDate(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetKeyEntry(String string, Key key, char[] chars, Certificate[] certificates) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetKeyEntry(String string, byte[] bytes, Certificate[] certificates) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The certificate is written in its encoded form under the alias; card and encoding errors
     * both surface as KeyStoreException.
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        try {
            token.setCertificate(alias, cert.getEncoded());
        } catch (CertificateEncodingException ex) {
            throw new KeyStoreException(ex.getMessage());
        } catch (IOLACardException ex) {
            throw new KeyStoreException(ex.getTopMessage());
        } catch (CardException ex) {
            throw new KeyStoreException(ex.getMessage());
        }
    }

    @Override
    public void engineDeleteEntry(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns null rather than an empty enumeration if the card cannot be read.
     */
    @Override
    public Enumeration engineAliases() {
        Enumeration ael = null;
        try {
            ael = Collections.enumeration(token.getAliases());
        } catch (IOLACardException ice) {
            System.err.println(ice.getTopMessage());
        } catch (CardException ce) {
            System.err.println(ce.getMessage());
        }
        return ael;
    }

    /**
     * Card errors and a null alias set both end in false, so a missing alias and a failed read
     * look the same to callers.
     */
    @Override
    public boolean engineContainsAlias(String string) {
        Set al;
        try {
            al = token.getAliases();
            if (al == null) {
                throw new CardException("Aliases is not found on token.");
            }
            return al.contains(string);
        } catch (IOLACardException ice) {
            System.err.println(ice.getTopMessage());
        } catch (CardException ce) {
            System.err.println(ce.getMessage());
        }
        return false;
    }

    /**
     * Returns 0 when the aliases cannot be read, which is indistinguishable from an empty token.
     */
    @Override
    public int engineSize() {
        Set al;
        try {
            al = token.getAliases();
            if (al == null) {
                throw new CardException("Aliases is not found on token.");
            }
            return al.size();
        } catch (IOLACardException ice) {
            System.err.println(ice.getTopMessage());
        } catch (CardException ce) {
            System.err.println(ce.getMessage());
        }
        return 0;
    }

    /**
     * Every alias counts as both a key entry and a certificate entry; this is only a membership
     * test.
     */
    @Override
    public boolean engineIsKeyEntry(String string) {
        return engineContainsAlias(string);
    }

    @Override
    public boolean engineIsCertificateEntry(String string) {
        return engineContainsAlias(string);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Storing writes nothing to the stream; it disconnects the token and drops it from the
     * dispatcher, so the store is unusable until it is loaded again.
     */
    @Override
    public void engineStore(OutputStream out, char[] chars) throws IOException, NoSuchAlgorithmException, CertificateException {

        try {
            TokenDispatcher.DISPATCHER.removeToken(token);
        } catch (CardException ex) {
            Logger.getLogger(JDKKZIDCardStore.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * The input stream is read to its end and the bytes become the reader name, using the platform
     * charset. Both arguments are required.
     */
    @Override
    public void engineLoad(InputStream in, char[] chars) throws IOException, NoSuchAlgorithmException, CertificateException {
        String terminalName;
        String pin;
        if (in == null) {
            throw new IOException("Terminal name is null");
        }
        if (chars == null) {
            throw new IOException("Password is null");
        }
        terminalName = new String(Streams.readAll(in));
        pin = new String(chars);
        try {
            TokenDispatcher td = TokenDispatcher.DISPATCHER;
            // 15 selects the Kaztoken type in TokenDispatcher. Any token already open on the same
            // reader is disconnected and replaced first.
            token = (TokenDispatcher.DISPATCHER).instantiateToken(15, terminalName, pin);
        } catch (IOLACardException ice) {
            throw new IOException(ice);
        } catch (CardException ce) {
            throw new IOException(ce);
        }

    }

}
