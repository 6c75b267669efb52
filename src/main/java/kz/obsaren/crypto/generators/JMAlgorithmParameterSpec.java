/*
 * Bundles the card token, key alias and exchange-key flag that the key pair generators read
 * through getToken, getAlias and isXch. The constructors that take a terminal name fetch the token
 * from the TokenDispatcher singleton. They rethrow its IOLACardException as a CardException.
 */
package kz.obsaren.crypto.generators;

import java.security.spec.AlgorithmParameterSpec;

import javax.smartcardio.CardException;

import kz.obsaren.jce.exception.IOLACardException;
import kz.obsaren.pcsc.JMToken;
import kz.obsaren.pcsc.TokenDispatcher;

public class JMAlgorithmParameterSpec implements AlgorithmParameterSpec{
    private JMToken token;
    private boolean isExch = false;
    private String key;
    
    /**
     * Stores the given token as is, with no lookup or null check; a null only shows up when a
     * generator uses it.
     */
    public JMAlgorithmParameterSpec(JMToken aktoken, String keyName, boolean exchangeKey) {
        token = aktoken;
        key = keyName;
        isExch = exchangeKey;
    }
    
    public JMAlgorithmParameterSpec(String terminalName, String keyName) throws CardException
    {
        try
        {
            token = TokenDispatcher.getInstance().getToken(terminalName);
        } catch (IOLACardException ex) {
            throw new CardException(ex);
        }
        key = keyName;
        // The two-argument form always requests a non-exchange key.
        isExch = false;
    }
    
    public JMAlgorithmParameterSpec(String terminalName, String keyName, boolean exchangeKey) throws CardException {
        try
        {
            token = TokenDispatcher.getInstance().getToken(terminalName);
        } catch (IOLACardException ex) {
            throw new CardException(ex);
        }
        key = keyName;
        isExch = exchangeKey;
    }
    public JMToken getToken()
    {
        return token;
    }
    
    public boolean isXch()
    {
        return isExch;
    }
    
    public String getAlias()
    {
        return key;
    }

}
