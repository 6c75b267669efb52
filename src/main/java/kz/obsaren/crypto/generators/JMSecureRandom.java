/*
 * Produces random output from a smart card token, with the token's own id in front. engineSetSeed
 * must run first. It reads the seed bytes as a terminal name in the platform charset, looks up
 * that token and decodes its hex id into tokenId. Both generating methods set randomSize, then
 * call randomize to write the id and append the token's random bytes.
 */
package kz.obsaren.crypto.generators;

import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;

import kz.obsaren.jce.exception.IOLACardException;
import kz.obsaren.pcsc.JMToken;
import kz.obsaren.pcsc.TokenDispatcher;
import kz.obsaren.util.encoders.Hex;

public class JMSecureRandom extends SecureRandomSpi {

    private JMToken token;
    private byte[] tokenId;
    private int randomSize;

    public JMToken getToken() {
        return token;
    }

    @Override
    protected void engineSetSeed(byte[] seed) {
        try {
            try {
                token = TokenDispatcher.getInstance().getToken(new String(seed));
            } catch (CardException ex) {
                Logger.getLogger(JMSecureRandom.class.getName()).log(Level.SEVERE, null, ex);
                throw new ProviderException(ex);
            }
            tokenId = Hex.decode(token.getTokenId());
        } catch (IOLACardException ex) {
            throw new ProviderException(ex);
        }
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
        // For a 16-byte array and a 4-byte id, 12 random bytes are requested, and bytes 4 to 15
        // receive them.
        randomSize = bytes.length - tokenId.length;
        randomize(bytes);
    }

    @Override
    protected byte[] engineGenerateSeed(int rndSize) {
        randomSize = rndSize;
        byte[] bytes = new byte[rndSize + tokenId.length];
        return randomize(bytes);
    }

    private byte[] randomize(byte[] rndData) {
        System.arraycopy(tokenId, 0, rndData, 0, tokenId.length);
        byte[] bytes = token.getRandom(randomSize);
        // If the token returns null, a platform SecureRandom supplies the same number of bytes
        // instead.
        if (bytes == null) {
            bytes = new byte[randomSize];
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(bytes);
        }
        System.arraycopy(bytes, 0, rndData, tokenId.length, bytes.length);
        return rndData;
    }
}
