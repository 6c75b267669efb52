/*
 * Stands for an RSA private key that stays on a token, keeping the token handle and a one-byte key
 * id. The algorithm and format are fixed strings, and getEncoded always throws.
 */
package kz.obsaren.jce.provider;

import java.security.PrivateKey;

import kz.obsaren.pcsc.JMToken;

public class JMRSAPrivateKey implements PrivateKey
{

    private JMToken token;

    private byte id;

    public JMRSAPrivateKey(JMToken token, byte keyId)
    {
        this.token = token;
        id = keyId;
    }

    @Override
    public String getAlgorithm()
    {
        return "TOKENRSA";
    }

    @Override
    public String getFormat()
    {
        return "PKCS#15";
    }

    @Override
    public byte[] getEncoded()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public JMToken getToken()
    {
        return token;
    }

    public byte getKeyId()
    {
        return id;
    }

    @Override
    final public String toString()
    {
        // Masking with 0xFF gives the byte's unsigned value, and the padding keeps two hex digits,
        // so id 10 gives "0a" and id -128 gives "80".
        String strId = Integer.toHexString(0xFF & id);
        if (strId.length() == 1) {
            strId = "0" + strId;
        }
        return strId;
    }
}
