/*
 * Keeps one JMToken per reader name behind a single lazily created instance. instantiateToken
 * disconnects and drops any token already open on the reader, then builds the card-specific
 * subclass chosen by storeType and registers it; getToken looks a token up, and removeToken
 * disconnects it and unregisters it.
 */
package kz.obsaren.pcsc;

import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.CardException;

import kz.obsaren.jce.exception.IOLACardException;

public final class TokenDispatcher
{

	/**
	 * storeType codes accepted by instantiateToken; any other value yields no token.
	 */
	private int ST_IOLA_KZIDCARD = 14;
	private int ST_IOLA_KAZTOKEN = 15;
	private int ST_IOLA_ETOKEN_JAVA = 6;
    private final static String CN = TokenDispatcher.class.getSimpleName();
    private Map<String, JMToken> tokenList = null;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static TokenDispatcher _dispatcher = null;

    private TokenDispatcher(String serialnr, int storeType)
    {
        tokenList = new HashMap<String, JMToken>();
        System.out.println("tokenList> Cosntructor listSize=" + tokenList.size());
    }

    public static TokenDispatcher getInstance()
    {
        if (_dispatcher == null)
        {
            _dispatcher = new TokenDispatcher("INSTANCE", 0);
        }
        return _dispatcher;
    }

    /**
     * An existing token on the same reader is disconnected and removed even when storeType is
     * unknown, in which case null is returned and nothing is registered. If a subclass constructor
     * throws, the exception propagates after that removal, leaving the reader with no entry.
     */
    public final JMToken instantiateToken(int storeType, String terminalName, String pin) throws CardException, IOLACardException
    {

        System.out.println("tokenList> instantiateToken start " + terminalName + " listSize=" + tokenList.size());
        JMToken akt;
        if ((akt = tokenList.get(terminalName)) != null)
        {
            removeToken(akt);
        }
        akt = null;
        if (storeType == ST_IOLA_KAZTOKEN)
        {
            akt = new Kaztoken(terminalName, pin);
        } else if (storeType == ST_IOLA_ETOKEN_JAVA)
        {
            akt = new EtokenJava(terminalName, pin);
        } else if (storeType == ST_IOLA_KZIDCARD)
        {
            akt = new KZIDCard(terminalName, pin);
        }
        if (akt != null)
        {
            tokenList.put(terminalName, akt);
        }
        System.out.println("tokenList> instantiateToken end " + terminalName + " listSize=" + tokenList.size());

        return akt;
    }

    /**
     * Throws IOLACardException instead of returning null when no token is registered for the
     * reader.
     */
    public final JMToken getToken(String terminalName) throws CardException, IOLACardException
    {
        System.out.println("tokenList> getToken " + terminalName + " listSize=" + tokenList.size());
        JMToken aktoken;
        if ((aktoken = tokenList.get(terminalName)) == null)
        {
            throw new IOLACardException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "getToken", terminalName + " is not available", null);
        }
        return aktoken;
    }

    /**
     * An unknown reader name passes null on, and that call only logs.
     */
    public final void removeToken(String terminalName) throws CardException
    {
        System.out.println("tokenList> removeToken(String terminalName) start " + terminalName + "  listSize=" + tokenList.size());
        JMToken aktoken = tokenList.get(terminalName);
        removeToken(aktoken);
        System.out.println("tokenList> removeToken(String terminalName) end " + terminalName + "  listSize=" + tokenList.size());
    }

    public final void removeToken(JMToken aktoken) throws CardException
    {
        String tokenData;
        if (aktoken == null)
        {
            tokenData = "null";
        } else
        {
            tokenData = aktoken.toString();
        }
        System.out.println("tokenList> removeToken(JMToken aktoken) before " + tokenData + " " + tokenList.size());

        // Disconnect runs before removal, so if it throws CardException the token stays
        // registered; removal uses the token's own terminal name.
        if (aktoken != null)
        {
            aktoken.disconnect();
            tokenList.remove(aktoken.getTerminalName());
        }
        System.out.println("tokenList> removeToken(JMToken aktoken) after " + tokenData + " " + tokenList.size());
    }
}
