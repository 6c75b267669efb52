/*
 * Creates an RSA key pair on a smart card token. initialize must first receive a
 * JMAlgorithmParameterSpec, which supplies the token, alias and exchange-key flag. generateKeyPair
 * passes all three to the token, wraps the returned key id in a private key handle, and reads the
 * matching public key back from the card. Calling generateKeyPair before initialize fails with
 * NullPointerException on the null token.
 */
package kz.obsaren.crypto.generators;

import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.smartcardio.CardException;

import kz.obsaren.jce.exception.IOLACardException;
import kz.obsaren.jce.provider.JMRSAPrivateKey;
import kz.obsaren.jce.provider.JMRSAPublicKey;
import kz.obsaren.pcsc.JMToken;

public class JMRSAKeyPairGenerator extends KeyPairGeneratorSpi {

    private JMToken token = null;
    private boolean isXch = false;
    private String name;
    
    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
        token = ((JMAlgorithmParameterSpec) params).getToken();
        name = ((JMAlgorithmParameterSpec) params).getAlias();
        isXch = ((JMAlgorithmParameterSpec) params).isXch();
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public KeyPair generateKeyPair() {
        JMRSAPrivateKey privateKey = null;
        JMRSAPublicKey publicKey = null;
        try {
            byte keyId = token.generateKeyPair("RSA", name, isXch);
            privateKey = new JMRSAPrivateKey(token, keyId);
            publicKey = new JMRSAPublicKey(token.getPublicKey("RSA", keyId));
        } catch (CardException ex) {
            // Card errors become the unchecked ProviderException, since generateKeyPair declares
            // no checked exceptions.
            throw new ProviderException(ex);
        } catch (IOLACardException ex) {
            throw new ProviderException(ex);
        }
        return new KeyPair(publicKey, privateKey);
    }

}
