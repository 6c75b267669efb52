/*
 * Represents a private key that is never exported: it keeps only a token handle and a one-byte key
 * id for callers to pass back to the token, and getEncoded always throws.
 */
package kz.obsaren.jce.provider;

import java.security.PrivateKey;

import kz.obsaren.pcsc.JMToken;

public class JMGOST3410PrivateKey implements PrivateKey
{

    private byte id;

    private JMToken token;

    public JMGOST3410PrivateKey(JMToken token, byte keyId)
    {
        id = keyId;
        this.token = token;
    }

    @Override
    public String getAlgorithm()
    {
        return "TOKENECGOST34310";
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
        // The 0xFF mask reads the signed byte as 0 to 255, so id -1 gives "ff", not "ffffffff"; id
        // 5 gives "5", which the next step pads to "05".
        String strId = Integer.toHexString(0xFF & id);
        if (strId.length() == 1) {
            strId = "0" + strId;
        }
        return strId;
    }
}
