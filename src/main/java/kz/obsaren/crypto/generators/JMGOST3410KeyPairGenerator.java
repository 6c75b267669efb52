/*
 * Creates a GOST key pair on a smart card token rather than in memory. initialize with a
 * JMAlgorithmParameterSpec must come first, to set the token and alias. generateKeyPair then has
 * the token generate the pair and wraps the returned key id in a private key handle. It builds the
 * public key from what the card returns for that id.
 */
package kz.obsaren.crypto.generators;

import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.smartcardio.CardException;

import kz.obsaren.jce.exception.IOLACardException;
import kz.obsaren.jce.provider.JMGOST3410PrivateKey;
import kz.obsaren.jce.provider.JMGOST3410PublicKey;
import kz.obsaren.pcsc.JMToken;

public class JMGOST3410KeyPairGenerator extends KeyPairGeneratorSpi {

    private JMToken token = null;
    private String name;
    
    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
        // Any other parameter type fails here with ClassCastException. The spec's exchange flag is
        // never read; the call below always passes true.
        token = ((JMAlgorithmParameterSpec) params).getToken();
        name = ((JMAlgorithmParameterSpec) params).getAlias();
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public KeyPair generateKeyPair() {
        JMGOST3410PrivateKey privateKey = null;
        JMGOST3410PublicKey publicKey = null;
        try {
            byte keyId = token.generateKeyPair("GOST", name, true);
            privateKey = new JMGOST3410PrivateKey(token, keyId);
            publicKey = new JMGOST3410PublicKey(token.getPublicKey("GOST", keyId));
        } catch (CardException ex) {
            throw new ProviderException(ex);
        } catch (IOLACardException ex) {
            throw new ProviderException(ex);
        }
        return new KeyPair(publicKey, privateKey);
    }

}
