package kz.obsaren.pcsc;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import kz.obsaren.jce.exception.IOLACardException;
import kz.obsaren.util.encoders.Base64;

/**
 * Base for card tokens. The constructor connects to the named reader; subclasses implement the
 * card commands.
 */
public abstract class JMToken {

    private static String gostAlgName = "GOST";
    private static String rsaAlgName = "RSA";
    private static final String CN = JMToken.class.getSimpleName();
    protected ResponseAPDU respApdu;
    protected CommandAPDU capdu;
    protected Card sc;
    protected CardChannel ch;
    protected String tokenId;
    /**
     * Имя токена
     */
    private String tokenName;
    private String key;
    protected Map<String, String> users = new HashMap();

    /**
     * The terminal must exist and hold a card. T=0 is tried first and T=1 only if it fails. All
     * card errors are rethrown as IOLACardException.
     */
    public JMToken(String _tokenName, String _PIN) throws IOLACardException {
        tokenName = _tokenName;
        TerminalFactory tf = TerminalFactory.getDefault();
        CardTerminal t = tf.terminals().getTerminal(_tokenName);
        try {
            if (t == null) {
                throw new CardException(_tokenName + " not found!");
            }
            if (!t.isCardPresent()) {
                throw new CardException("Card not found!");
            }
            // connect to card - try both T=0 and T=1
            try {
                sc = t.connect("T=0");
            } catch (CardException ex) {
                sc = t.connect("T=1");
            }
            ch = sc.getBasicChannel();
        } catch (CardException ex) {
            throw new IOLACardException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "JMToken", ex.getMessage(), null);
        }
    }

    protected abstract void verifyPin(String PIN) throws IOLACardException;

    public abstract void disconnect() throws CardException;

    protected abstract void debugOut(String debugMessage);

    public abstract byte[] getPublicKey(String user, byte pubId) throws CardException;

    public abstract byte[] sign(String user, byte[] data, byte keyId) throws CardException;

    public abstract byte generateKeyPair(String user, String UID, boolean genKeys) throws CardException, IOLACardException;

    public abstract void setCertificate(byte certId, byte[] cert) throws CardException, IOLACardException;

    public abstract void setCertificate(String userUID, byte[] cert) throws CardException, IOLACardException;

    public abstract byte[] getCertificate(byte certId) throws CardException, IOLACardException;

    public abstract byte[] getCertificate(String userUID) throws CardException, IOLACardException;

    public abstract Set getAliases() throws CardException, IOLACardException;

    public abstract PrivateKey getKey(String userUID) throws CardException, IOLACardException;

    public abstract byte[] getRandom(int dataSize);

    public String getPublicPartInfo(String user) {
        return users.get(user);
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getTName() {
        return tokenName;
    }

    /**
     * Writes binData with UPDATE BINARY (INS D6) in chunks of at most 240 bytes. The file offset
     * starts at 2, so the data sits after a two-byte prefix. For binSize 500 the chunks are 240,
     * 240 and 20 bytes. The loop stops once binCount reaches binSize - 1 or more. binName is
     * unused, and responses are printed rather than checked.
     */
    public void writeBinary(byte[] binData, short binName, int binSize) throws CardException {
        int binCount;
        int i;
        short offset = 0x0002;
        ByteBuffer offsetBuf;
        byte[] writeFile;
        offsetBuf = ByteBuffer.allocate(2);
        for (binCount = 0, i = 0; i < (binSize - 1);) {
            offsetBuf.clear();
            offsetBuf.putShort(offset);
            byte hsoffset = offsetBuf.get(0);
            byte lsoffset = offsetBuf.get(1);
            // The test uses the file offset, which is 2 ahead of binCount, so a chunk that would
            // end within the last two bytes goes to the short branch.
            if ((offset + 240) <= binSize) {
                writeFile = new byte[245];
                writeFile[4] = (byte) 0xf0;
                System.arraycopy(binData, binCount, writeFile, 5, 240);
                offset += 240;
                binCount += 240;
            } else {
                writeFile = new byte[binSize - binCount + 5];
                writeFile[4] = (byte) (binSize - binCount);
                System.arraycopy(binData, binCount, writeFile, 5, binSize - binCount);
                binCount = binSize;
            }
            writeFile[0] = 0x00;
            writeFile[1] = (byte) 0xd6;
            writeFile[2] = hsoffset;
            writeFile[3] = lsoffset;
            capdu = new CommandAPDU(writeFile);
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
            i = binCount;
        }
    }

    /**
     * Reads _binSize bytes with READ BINARY (INS B0) from offset 2, at most 240 per command. The
     * loop advances by the length actually returned, so an empty response repeats the same read.
     * fileType is unused.
     */
    public byte[] readBinary(short fileType, int _binSize) throws CardException {
        int i, len = 0;
        short offset = 0x0002;
        byte[] readFile = {(byte) 0x00, (byte) 0xb0, 0x00, 0x00, (byte) 0x02};
        byte[] binData = new byte[_binSize];
        ByteBuffer offsetBuf;
        offsetBuf = ByteBuffer.allocate(2);
        for (i = 0; i < _binSize; i += len) {
            offsetBuf.clear();
            offsetBuf.putShort(offset);
            readFile[2] = offsetBuf.get(0);
            readFile[3] = offsetBuf.get(1);
            if ((i + 240) <= _binSize) {
                readFile[4] = (byte) 0xf0;
            } else {
                readFile[4] = (byte) (_binSize - i);
            }
            respApdu = ch.transmit(new CommandAPDU(readFile));
            len = respApdu.getData().length;
            System.arraycopy(respApdu.getData(), 0, binData, i, len);
            offset += len;
        }
        return binData;
    }

    private void saveToFile(byte[] fileData, String fileName, boolean isString) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            if (isString) {
                fos.write(Base64.encode(fileData));
            } else {
                fos.write(fileData);
            }
            fos.close();
        } catch (Exception ex) {
            debugOut(ex.getMessage());
        }
    }
}
