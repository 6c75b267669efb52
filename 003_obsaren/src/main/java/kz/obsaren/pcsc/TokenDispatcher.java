package kz.obsaren.pcsc;

import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.CardException;

import kz.obsaren.jce.exception.IOLACardException;

/**
 * Process-wide registry of open tokens keyed by reader name. It is built as a single-instance
 * enum-like class through DISPATCHER. The map is not synchronized.
 */
public final class TokenDispatcher {

    private int ST_IOLA_KZIDCARD = 14;
    private int ST_IOLA_KAZTOKEN = 15;
    /**
     * Class name
     */
    private static final String CN = TokenDispatcher.class.getSimpleName();
    /**
     * названий токенов и самих токенов
     */
    private Map<String, JMToken> tokenList = null;
    public static final int STORE_TYPE = 0;
    public static final String STORE_NAME = "INSTANCE";
    /**
     * The name and ordinal are ignored by the constructor; they exist to mirror an enum shape.
     */
    public static final TokenDispatcher DISPATCHER = new TokenDispatcher(STORE_NAME, STORE_TYPE);
    public static final TokenDispatcher[] dispatcherList = {DISPATCHER};

    private TokenDispatcher(String name, int ordinal) {
        tokenList = new HashMap<String, JMToken>();
    }

    public static TokenDispatcher[] values() {
        return dispatcherList.clone();
    }

    /**
     *
     * @param storeType - тип хранилища: Kaztoken, KZIDCard
     * @param terminalName - имя ридера, в котром работаем с токеном
     * @param pin - пин код доступа к токену
     * @return возвращает ссылку на токен
     * @throws CardException
     * @throws IOLACardException
     */
    public final JMToken instantiateToken(int storeType, String terminalName, String pin) throws CardException, IOLACardException {
        // Only one token per reader is kept; an existing one is disconnected before a new
        // connection is opened.
        JMToken akt = null;
        akt = tokenList.get(terminalName);
        if (akt != null) {
            //если такой токен уже есть в списке,
            //отключаем и удаляем его
            removeToken(akt);
        }
        // An unknown store type returns null. If a previous token existed it has already been
        // removed at this point.
        if (storeType == ST_IOLA_KAZTOKEN) {
            //создаем токен как Kaztoken
            akt = new Kaztoken(terminalName, pin);
            //добавляем токен в хранилище tokenList
            tokenList.put(terminalName, akt);
        } else if (storeType == ST_IOLA_KZIDCARD) {
            //создаем токен как KZIDCard
            akt = new KZIDCard(terminalName, pin);
            //добавляем токен в хранилище tokenList
            tokenList.put(terminalName, akt);
        }
        return akt;
    }

    /**
     * Возвращает ссылку на запрашиваемый токен
     *
     * @param terminalName - имя ридера и токена который вызываем
     * @return - возвращаемая ссылка
     * @throws CardException
     * @throws IOLACardException - исключение приложения
     */
    public final JMToken getToken(String terminalName) throws CardException, IOLACardException {
        JMToken aktoken = null;
        if ((aktoken = tokenList.get(terminalName)) == null) {
            throw new IOLACardException(IOLACardException.ICCodes.CARDEXCEPTION.name(),
                    CN, "getToken", terminalName + " is not available", null);
        }
        return aktoken;
    }

    /**
     * Удаляет токен по названию модуля ридера
     *
     * @param terminalName - имя ридера и отсоединенного токена
     * @throws CardException
     */
    public final void removeToken(String terminalName) throws CardException {
        JMToken aktoken = tokenList.get(terminalName);
        removeToken(aktoken);
    }

    /**
     * Удаляет токен
     *
     * @param aktoken - ссылка на токен, который удаляем
     * @throws CardException
     */
    public final void removeToken(JMToken aktoken) throws CardException {
        // Removal is keyed by the token's own name, which is the reader name it was registered
        // under. Null is a no-op.
        if (aktoken != null) {
            aktoken.disconnect();
            tokenList.remove(aktoken.getTName());
        }
    }
}
