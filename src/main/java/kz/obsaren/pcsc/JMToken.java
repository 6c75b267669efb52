/*
 * Base for smart card tokens reached through javax.smartcardio. The constructor connects to the
 * named reader and keeps the card and its basic channel for subclasses, which implement PIN
 * handling, key generation, signing and certificate storage for each card type. writeBinary and
 * readBinary move data to and from the currently selected elementary file in chunks of up to 240
 * bytes using UPDATE BINARY and READ BINARY, always starting at file offset 2, so the target file
 * must be selected beforehand.
 */
package kz.obsaren.pcsc;

import java.io.FileOutputStream;
import java.io.IOException;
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
import org.bouncycastle.util.encoders.Base64;

public abstract class JMToken {

    private static String gostAlgName = "GOST";
    private static String rsaAlgName = "RSA";
    /**
     * Last command and response sent on the channel; every transmit overwrites them and subclasses
     * share them.
     */
    protected CommandAPDU capdu;
    protected ResponseAPDU respApdu;

    /**
     * Card connection and its basic logical channel, set by the constructor and used for every
     * APDU.
     */
    protected Card sc;
    protected CardChannel ch;
    protected String tokenId;
    private String tokenName;

    /**
     * Nothing in this class fills this map; getPublicPartInfo reads it by file name.
     */
    protected Map users;
    private final static String CN = JMToken.class.getSimpleName();

    /**
     * Looks up the reader by exact name from the default terminal factory; a missing reader, an
     * absent card or a failed connect under both protocols surfaces as IOLACardException carrying
     * the CardException message.
     */
    public JMToken(String terminalName, String pin) throws IOLACardException {
        tokenName = terminalName;
        users = new HashMap();
        TerminalFactory factory = TerminalFactory.getDefault();
        CardTerminal terminal = factory.terminals().getTerminal(terminalName);
        try {
            if (terminal == null) {
                throw new CardException(terminalName + " not found!");
            }
            if (!terminal.isCardPresent()) {
                throw new CardException("Card not found!");
            }

            // try T=0, fall back to T=1
            try {
                // A card may accept only one transmission protocol, so a failed T=0 connect
                // retries with T=1; a second failure goes to the outer catch.
                sc = terminal.connect("T=0");
            } catch (CardException ex) {
                sc = terminal.connect("T=1");
            }
            ch = sc.getBasicChannel();

        } catch (CardException ex) {
            throw new IOLACardException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "JMToken", ex.getMessage(), null);
        }
    }

    // select and verify
    protected abstract void verifyPin(String pin) throws IOLACardException;

    public abstract boolean changePin(byte[] newPin) throws IOLACardException;

    public abstract void disconnect() throws CardException;

    protected abstract void debugOut(String outData);

    public abstract byte[] getPublicKey(String algName, byte keyId) throws CardException;

    public abstract byte[] sign(String algName, byte[] cryptData, byte keyId)
            throws CardException;

    public abstract byte generateKeyPair(String algName, String keyName, boolean isXch) throws CardException, IOLACardException;

    /**
     * Subclasses that support deletion override this; here it always throws
     * UnsupportedOperationException.
     */
    public void deleteEntry(String keyName) throws CardException, IOLACardException, IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public abstract void setCertificate(byte fileId, byte[] c) throws CardException, IOLACardException;

    public abstract void setCertificate(String alias, byte[] c) throws CardException, IOLACardException;

    public abstract byte[] getCertificate(byte fileId) throws CardException, IOLACardException;

    public abstract byte[] getCertificate(String alias) throws CardException, IOLACardException;

    public abstract Set getAliases() throws CardException, IOLACardException;

    public abstract PrivateKey getKey(String alias) throws CardException, IOLACardException;

    public abstract byte[] getRandom(int size);

    /**
     * Returns null for an unknown name; stored values must be Strings or the cast throws
     * ClassCastException.
     */
    public String getPublicPartInfo(String fileName) {
        return (String) users.get(fileName);
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getTerminalName() {
        return tokenName;
    }

    /**
     * Writes the first inLen bytes of inData to the selected file from offset 2 in UPDATE BINARY
     * commands laid out as 00 D6, offset in P1-P2, Lc, then data. Example with inLen 500: 240
     * bytes at offset 2, 240 at 242, then the last 20 at 482.
     */
    public void writeBinary(byte[] inData, short elNum, int inLen) throws CardException {
        int Len = 0;
        short chunkLen = 240;
        short fileOff = 2;
        ByteBuffer bli = ByteBuffer.allocate(2);
        byte high, low;
        while (Len < inLen) {
            bli.clear();
            // Splits the 16-bit file offset into P1 (high byte) and P2 (low byte), big-endian.
            bli.putShort(fileOff);
            high = bli.get(0);
            low = bli.get(1);
            byte[] writefile;
            // The test uses the file offset, which runs two ahead of Len, so a full chunk goes out
            // only while at least 242 bytes remain; the final command carries the rest, up to 241
            // bytes, with that count as Lc.
            if ((fileOff + chunkLen) <= inLen) {
                writefile = new byte[chunkLen + 5];
                writefile[4] = (byte) 0xf0;
                System.arraycopy(inData, Len, writefile, 5, chunkLen);
                Len += chunkLen;
                fileOff += chunkLen;
            } else {
                writefile = new byte[inLen - Len + 5];
                writefile[4] = (byte) (inLen - Len);
                System.arraycopy(inData, Len, writefile, 5, inLen - Len);
                Len = inLen;
            }
            // UPDATE BINARY header: CLA, INS, offset high, offset low
            writefile[0] = 0x00;
            writefile[1] = (byte) 0xd6;
            writefile[2] = high;
            writefile[3] = low;

            capdu = new CommandAPDU(writefile);
            respApdu = ch.transmit(capdu);
            // Prints the response including its status word; the loop moves on to the next chunk
            // either way.
            System.out.println(this.respApdu);

        }
    }

    /**
     * Reads outLen bytes from the selected file starting at offset 2 with READ BINARY (00 B0,
     * offset in P1-P2, Le). Each command asks for 240 bytes or the remainder, and the offset
     * advances by what the card actually returned. Example with outLen 300: Le 240 at offset 2,
     * then Le 60 at offset 242.
     */
    public byte[] readBinary(short elNum, int outLen) throws CardException {
        int inLen = 0;
        short fileOff = 2;
        byte[] inData = new byte[outLen];
        ByteBuffer bli = ByteBuffer.allocate(2);
        byte[] readfile = new byte[]{(byte) 0x00, (byte) 0xb0, (byte) 0x00,
            (byte) 0x00, (byte) 0x02};
        for (short tmpLen = 0; tmpLen < outLen; tmpLen += inLen) {
            bli.clear();
            bli.putShort(fileOff);
            readfile[2] = bli.get(0);
            readfile[3] = bli.get(1);
            if (tmpLen + 240 <= outLen) {
                readfile[4] = (byte) 0xf0;
            } else {
                readfile[4] = (byte) (outLen - tmpLen);
            }
            respApdu = ch.transmit(new CommandAPDU(readfile));
            inLen = respApdu.getData().length;
            // An empty response ends the read early, and the unfilled tail of the result stays
            // zero.
            if (inLen == 0) {
                break;
            }
            System.arraycopy(respApdu.getData(), 0, inData, tmpLen, inLen);
            fileOff += inLen;
        }
        return inData;
    }

    /**
     * Writes data, or its Base64 text when base64 is set, to fileName, replacing any existing
     * file; failures go to debugOut instead of being thrown, and the stream is closed in finally.
     */
    private void saveToFile(byte[] data, String fileName, boolean base64) {
        FileOutputStream fos = null;
        
        try {
            fos = new FileOutputStream(fileName);
            fos.write(base64 ? Base64.encode(data) : data);
        } catch (Exception ex) {
            debugOut(ex.getMessage());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                debugOut(ex.getMessage());
            }
        }
    }
}
