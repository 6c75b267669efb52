package kz.obsaren.pcsc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

import kz.obsaren.jce.exception.IOLACardException;
import kz.obsaren.jce.exception.KaztokenException;
import kz.obsaren.jce.provider.JMGOST3410PrivateKey;
import kz.obsaren.jce.provider.JMRSAPrivateKey;
import kz.obsaren.util.ByteUtils;
import kz.obsaren.util.encoders.Hex;

/**
 * This class contains Kaztoken specific functions
 */
public final class Kaztoken extends JMToken {

    private static final String CN = Kaztoken.class.getSimpleName();

    /**
     * Constructor. Connects to device by terminal name
     * and verifies pin
     *
     * @param terminalName name of the terminal to connect
     * @param pin String of user's pin
     * @throws CardException is some problems with terminal or card
     * @throws IOLACardException if pin is wrong
     */
    public Kaztoken(String terminalName, String pin) throws CardException, IOLACardException {
        super(terminalName, pin);
        try {
            // The id is read before the PIN check, so it is taken without a logged-in session.
            capdu = new CommandAPDU(0x00, (byte) 0xCA, (byte) 0x01, (byte) 0x81, 0xFF);
            respApdu = ch.transmit(capdu);
            // Drops the first 8 hex digits (4 bytes) of the response; the rest of the data is kept
            // as the token id.
            tokenId = Hex.encodeStr(respApdu.getData()).substring(8);
        } catch (CardException ex) {
            throw new KaztokenException(IOLACardException.ICCodes.CONSTRUCTOR.name(), CN, "Constructor", ex.getMessage(), null);
        }
        // Runs last, after the base constructor has opened the channel used by every transmit.
        verifyPin(pin);
    }

    /**
     * Verifies pin
     *
     * @param pin String of user's pin
     * @throws IOLACardException if pin is wrong
     */
    @Override
    protected void verifyPin(String pin) throws IOLACardException {
        // An empty or null PIN is rejected before any APDU is sent.
        if (pin == null || pin.length() == 0) {
            throw new KaztokenException(IOLACardException.ICCodes.VERIFYPIN.name(), CN, "verifyPin", "Pin is null", null);
        }
        try {
            // Logs out first so a previous session's authentication does not remain after a wrong
            // PIN.
            internalLogout();
            capdu = new CommandAPDU(0x00, (byte) 0x20, (byte) 0x00,
                    (byte) 0x02, pin.getBytes());
            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() == 0x9000) {
                debugOut("Log on... ok!");
            } else {
                // The VERIFY is repeated with no data only to read the retry status after a
                // failure. It never succeeds here; every branch below throws.
                capdu = new CommandAPDU(0x00, (byte) 0x20, (byte) 0x00, (byte) 0x02);
                respApdu = ch.transmit(capdu);
                if (respApdu.getSW1() == 0x63) {
                    // 0x6300 gives no try count and is reported as a plain status.
                    if (respApdu.getSW2() == 0x00) {
                        throw new KaztokenException(IOLACardException.ICCodes.VERIFYPIN.name(), CN, "verifyPin", "Status: 0x6300", null);
                    }
                    // SW2 of the form 0xCn carries the remaining tries in its low hex digit. For
                    // example 0xC3 gives "c3", and the digit at index 1 is 3. That count becomes
                    // the exception message.
                    int count = Character.getNumericValue(Integer.toHexString(respApdu.getSW2()).charAt(1));
                    throw new KaztokenException(IOLACardException.ICCodes.VERIFYPIN.name(), CN, "verifyPin", String.valueOf(count), null);
                } else {
                    String status = Integer.toHexString(respApdu.getSW());
                    throw new KaztokenException(IOLACardException.ICCodes.VERIFYPIN.name(), CN, "verifyPin", "Status: " + status, null);
                }
            }
        } catch (CardException ex) {
            throw new KaztokenException(IOLACardException.ICCodes.VERIFYPIN.name(), CN, "verifyPin", ex.getMessage(), null);
        }
    }

    /**
     * Changes pin with CHANGE REFERENCE DATA, the current pin having been verified on connect
     *
     * @param newPin bytes of the new pin
     * @return true if the card accepted the new pin
     * @throws IOLACardException if the pin is empty or the card fails
     */
    @Override
    public boolean changePin(byte[] newPin) throws IOLACardException {
        if (newPin == null || newPin.length == 0) {
            throw new KaztokenException(IOLACardException.ICCodes.CHANGEPIN.name(), CN, "changePin", "Pin is null", null);
        }
        try {
            capdu = new CommandAPDU(0x00, (byte) 0x24, (byte) 0x01, (byte) 0x02, newPin);
            respApdu = ch.transmit(capdu);
            return respApdu.getSW() == 0x9000;
        } catch (CardException ex) {
            throw new KaztokenException(IOLACardException.ICCodes.CHANGEPIN.name(), CN, "changePin", ex.getMessage(), null);
        }
    }

    /**
     * Read map file
     *
     * @return map file parser of map file
     * @throws CardException if some problems with map file
     */
    private MapFileParser readMapFile() throws CardException {
        MapFileParser mfp;
        debugOut("reading map file...");
        capdu = new CommandAPDU(0x00, (byte) 0xA4, (byte) 0x08, (byte) 0x04, new byte[]{0x10, 0x00, 0x10, 0x10, 0x10, 0x10}); //select Map DIR
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        // 0x6A82 means the map file is absent. Its directory is created (or found, 0x6A89) and an
        // empty parser is returned; the first key written makes the map file.
        if (respApdu.getSW() == 0x6A82) { //create Map DIR
            debugOut("Creating map DF");
            capdu = new CommandAPDU(0x00, (byte) 0xA4, (byte) 0x08, (byte) 0x04, new byte[]{0x10, 0x00});
            respApdu = ch.transmit(capdu);
            capdu = new CommandAPDU(0x00, (byte) 0xE0, (byte) 0x00, (byte) 0x00, new byte[]{0x62, 0x1d, (byte) 0x82, 0x02, 0x38, 0x00, (byte) 0x80, 0x02, 0x00, 0x10, (byte) 0x83, 0x02, 0x10, 0x10, (byte) 0x86, 0x0f, 0x43, 0x02, 0x02, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
            respApdu = ch.transmit(capdu);
            // Only the create step is checked; the select before it is not.
            if (respApdu.getSW() != 0x9000 && respApdu.getSW() != 0x6A89) {
                throw new CardException("Could not create map file");
            }
            mfp = new MapFileParser(null);
        } else {
            capdu = new CommandAPDU(0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x04, new byte[]{0x10, 0x10}, 0xff); //select Map file
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
            TLVParser tlvp = new TLVParser(respApdu.getData());
            // The file length comes from the select response, and readFile then reads exactly that
            // many bytes.
            mfp = new MapFileParser(readFile(tlvp.getFileLen()));
        }
        return mfp;
    }

    /**
     * Updates map file
     *
     * @param keyName name of key
     * @return map file parser of map file
     * @throws CardException if some problems with map file
     * @throws IOException if some problems with output stream
     */
    private MapFileParser updateMapFile(String keyName) throws CardException, IOException {
        MapFileParser mapFileParser = readMapFile();
        // This null check runs after readMapFile, so a missing name still costs a card read and
        // may have already created the map directory.
        if (keyName == null) {
            throw new CardException("Alias is null");
        }
        // Duplicate aliases are refused before anything on the card is changed.
        if (mapFileParser.getRevMapFile().containsKey(keyName)) {
            throw new CardException(keyName + " is already exists");
        }
        debugOut("Updating map file...");
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(mapFileParser.getMapData());
        // Each entry is written as id byte, name bytes and a zero terminator, appended after the
        // existing entries.
        outputStream.write(mapFileParser.getNewId());
        outputStream.write(keyName.getBytes());
        outputStream.write(0x00);
        outputStream.close();
        writeMapFile(outputStream.toByteArray());
        return mapFileParser;
    }

    /**
     * Replaces the map file with mapData
     *
     * @param mapData the whole new map file
     * @throws CardException if some problems with map file
     */
    private void writeMapFile(byte[] mapData) throws CardException {
        capdu = new CommandAPDU(0x00, (byte) 0xA4, (byte) 0x08, (byte) 0x04, new byte[]{0x10, 0x00, 0x10, 0x10}); //select Map DIR
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        // The map file is deleted and recreated at the new size because it cannot grow in place.
        // Its contents are rewritten in full from mapData. The size is cast to short, so the
        // total must stay below 32768.
        capdu = new CommandAPDU(0x00, (byte) 0xE4, (byte) 0x00, (byte) 0x00, new byte[]{0x10, 0x10}); //delete Map File
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        ByteBuffer fileSize = ByteBuffer.allocate(2).putShort((short) mapData.length);
        capdu = new CommandAPDU(0x00, (byte) 0xE0, (byte) 0x00, (byte) 0x00, new byte[]{0x62, 0x1d, (byte) 0x82, 0x02, 0x01, 0x00, (byte) 0x80, 0x02, fileSize.get(0), fileSize.get(1), (byte) 0x83, 0x02, 0x10, 0x10, (byte) 0x86, 0x0f, 0x42, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        updateFile(mapData, (short) mapData.length);
    }

    /**
     * Deletes the key pair of a name: its private key file, its certificate file and its map entry
     *
     * @param keyName name of key
     * @throws CardException is some problems with terminal or card
     * @throws IOLACardException if there is no key of this name
     */
    @Override
    public final void deleteEntry(String keyName) throws CardException, IOLACardException {
        MapFileParser mapFileParser = readMapFile();
        byte keyId = mapFileParser.getKeyId(keyName);
        if (!mapFileParser.deleteKey(keyName)) {
            throw new KaztokenException(IOLACardException.ICCodes.SELECT.name(), CN, "deleteEntry", keyName + " not found", null);
        }
        capdu = new CommandAPDU(0x00, (byte) 0xA4, (byte) 0x08, (byte) 0x04, new byte[]{0x10, 0x00, 0x10, 0x00, 0x60, 0x02}); //select private key DF
        respApdu = ch.transmit(capdu);
        capdu = new CommandAPDU(0x00, (byte) 0xE4, (byte) 0x00, (byte) 0x00, new byte[]{0x00, keyId}); //delete private key
        respApdu = ch.transmit(capdu);
        capdu = new CommandAPDU(0x00, (byte) 0xA4, (byte) 0x08, (byte) 0x04, new byte[]{0x10, 0x00, 0x10, 0x00, 0x60, 0x04}); //select certificate DF
        respApdu = ch.transmit(capdu);
        capdu = new CommandAPDU(0x00, (byte) 0xE4, (byte) 0x00, (byte) 0x00, new byte[]{0x00, keyId}); //delete certificate
        respApdu = ch.transmit(capdu);
        writeMapFile(mapFileParser.getMapData());
    }

    /**
     * Internal logout
     *
     * @throws CardException if the logout command fails
     */
    private void internalLogout() throws CardException {
        capdu = new CommandAPDU((byte) 0x80, (byte) 0x40, (byte) 0x00, (byte) 0x00, 0x00);
        respApdu = ch.transmit(capdu);
    }

    /**
     * Disconnects from terminal
     *
     * @throws CardException is some problems with terminal or card
     */
    @Override
    public final void disconnect() throws CardException {
        // Logs out before disconnecting so the session does not remain authenticated on the card;
        // the card is disconnected even if the logout fails.
        try {
            internalLogout();
        } finally {
            if (sc != null) {
                sc.disconnect(false);
            }
        }
    }

    /**
     * Out some info in diagnostic mode
     *
     * @param outData Info string
     */
    @Override
    protected void debugOut(String outData) {
        System.out.println("[Kaztoken]> " + outData);
    }

    /**
     * Signing using GOST algorithm
     *
     * @param hashData is hash of data to sign
     * @param keyId id of key to sign
     * @return signed data
     * @throws CardException is some problems with terminal or card
     */
    public final byte[] signGOST(byte[] hashData, byte keyId) throws CardException {
        debugOut("GOST signing");
        capdu = new CommandAPDU(0x00, (byte) 0x22, (byte) 0x41, (byte) 0xB6, new byte[]{(byte) 0x91, (byte) 0x01, (byte) 0x40, (byte) 0x84, (byte) 0x01, keyId});
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        capdu = new CommandAPDU(0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, hashData, 64);
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException("Erron on sign: " + Integer.toHexString(respApdu.getSW()));
        }
        return respApdu.getData();
    }

    /**
     * Signing using RSA algorithm
     *
     * @param hashData is hash of data to sign
     * @param keyId id of key to sign
     * @return signed data
     * @throws CardException is some problems with terminal or card
     */
    public final byte[] signRSA(byte[] hashData, byte keyId) throws CardException {
        // The modulus length read from the card sets the padded block size, so the key must exist
        // before signing.
        int mLen = getPublicKeyRSA(keyId).length;
        debugOut("RSA signing");
        capdu = new CommandAPDU(0x00, (byte) 0x22, (byte) 0x41, (byte) 0xB6, new byte[]{(byte) 0x95, (byte) 0x01, (byte) 0x40, (byte) 0x84, (byte) 0x01, keyId});
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        byte[] hashPre = new byte[]{(byte) 0x30, (byte) 0x21, (byte) 0x30, (byte) 0x09, (byte) 0x06, (byte) 0x05, (byte) 0x2B, (byte) 0x0E, (byte) 0x03, (byte) 0x02, (byte) 0x1A, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x14};
        byte[] hash = new byte[mLen];
        hash[0] = 0x00;
        hash[1] = 0x01;
        // With mLen 256 and a 20-byte hash, the prefix starts at 256 - 20 - 15 = 221 and the hash
        // at 236. The layout is 0x00 0x01, padding, a zero separator at 220, the prefix, then the
        // hash.
        System.arraycopy(hashPre, 0, hash, mLen - hashData.length - 15, 15);
        System.arraycopy(hashData, 0, hash, mLen - hashData.length, hashData.length);
        // Fills 0xFF from index 2 up to mLen - hashLen - 17 inclusive. With the numbers above that
        // is 2..219, so byte 220 stays 0x00 as the separator before the prefix.
        for (int i = 2; i < mLen - hashData.length - 15 - 1; i++) {
            hash[i] = (byte) 0xFF;
        }
        // The card takes the block in reversed byte order; the signature is reversed back below
        // before it is returned.
        hash = ByteUtils.inverseCopyByte(hash, 0, hash.length);
        // The reversed block is sent in two equal halves because it does not fit one short APDU.
        // For mLen 256 that is two 128-byte commands, so mLen is assumed to be even.
        byte hash1[] = new byte[hash.length / 2];
        System.arraycopy(hash, 0, hash1, 0, hash.length / 2);
        byte hash2[] = new byte[hash.length / 2];
        System.arraycopy(hash, hash.length / 2, hash2, 0, hash.length / 2);
        // CLA 0x10 marks this as a chained command, so the card waits for the second half before
        // signing.
        capdu = new CommandAPDU(0x10, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, hash1);
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        capdu = new CommandAPDU(0x00, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, hash2, mLen);
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        if (respApdu.getSW() != 0x9000) {
            throw new CardException("Erron on sign: " + Integer.toHexString(respApdu.getSW()));
        }
        byte[] signData = respApdu.getData();
        signData = ByteUtils.inverseCopyByte(signData, 0, signData.length);
        return signData;
    }

    /**
     * Get RSA public key in RAW format
     *
     * @param keyId id of key
     * @return public key
     * @throws CardException is some problems with terminal or card
     */
    public final byte[] getPublicKeyRSA(byte keyId) throws CardException {
        debugOut("Get RAW RSA public key");
        capdu = new CommandAPDU(0, (byte) 0x46, (byte) 0x81, keyId, 256);
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        byte[] modulus = respApdu.getData();
        modulus = ByteUtils.inverseCopyByte(modulus, 0, modulus.length);
        return modulus;
    }

    /**
     * Get GOST public key in RAW format
     *
     * @param keyId id of key
     * @return public key
     * @throws CardException is some problems with terminal or card
     */
    public final byte[] getPublicKeyGOST(byte keyId) throws CardException {
        debugOut("Get RAW GOST public key");
        capdu = new CommandAPDU(0, (byte) 0x46, (byte) 0x81, keyId, 64);
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        return respApdu.getData();
    }

    /**
     * Get public key
     *
     * @param keyName name of algorithm (GOST or RSA)
     * @param keyId id of key
     * @return public key
     * @throws CardException is some problems with terminal or card
     */
    @Override
    public final byte[] getPublicKey(String keyName, byte keyId) throws CardException {
        byte[] publicKey = null;
        // Names other than "GOST" and "RSA" give null rather than an error.
        if (keyName.equals("GOST")) {
            publicKey = getPublicKeyGOST(keyId);
        } else if (keyName.equals("RSA")) {
            publicKey = getPublicKeyRSA(keyId);
        }
        return publicKey;
    }

    /**
     * Signing using algorithm
     *
     * @param keyName name of algorithm (GOST or RSA)
     * @param hashData is hash of data to sign
     * @param keyId id of key to sign
     * @return signed data
     * @throws CardException is some problems with terminal or card
     */
    @Override
    public final byte[] sign(String keyName, byte[] hashData, byte keyId) throws CardException {
        byte[] signData = null;
        // Names other than "GOST" and "RSA" give null rather than an error.
        if (keyName.equals("GOST")) {
            signData = signGOST(hashData, keyId);
        } else if (keyName.equals("RSA")) {
            signData = signRSA(hashData, keyId);
        }
        return signData;
    }

    /**
     * Generate RSA key pair
     *
     * @param keyName - name of key
     * @param exchKey is exchange key
     * @return generated key id
     * @throws CardException is some problems with terminal or card
     * @throws KaztokenException if some problems with tokens
     */
    public final byte genKeyPairRSA(String keyName, boolean exchKey) throws CardException, KaztokenException {
        try {
            // The map entry is written before the key files are created, so a failure later leaves
            // the alias registered.
            MapFileParser mfp = updateMapFile(keyName);
            debugOut("RSA key generation");
            byte newId = mfp.getNewId();
            // The exchange flag is placed into the key file attributes as 0x01 or 0x00.
            byte keyType = (byte) (exchKey ? 0x01 : 0x00);
            capdu = new CommandAPDU(0x00, (byte) 0xE0, (byte) 0x00, (byte) 0x00, new byte[]{0x62, 0x25, (byte) 0x82, 0x02, 0x10, 0x00, (byte) 0x80, 0x02, 0x02, (byte) 0x88, (byte) 0x83, 0x02, 0x00, (byte) newId, (byte) 0x85, 0x06, 0x23, 0x00, (byte) keyType, (byte) 0xFF, 0x00, 0x00, (byte) 0x86, 0x0F, 0x47, 0x02, 0x02, 0x02, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
            capdu = new CommandAPDU(0x00, (byte) 0xE0, (byte) 0x00, (byte) 0x00, new byte[]{0x62, 0x25, (byte) 0x82, 0x02, 0x10, 0x00, (byte) 0x80, 0x02, 0x01, (byte) 0x80, (byte) 0x83, 0x02, 0x00, (byte) newId, (byte) 0x85, 0x06, 0x33, 0x00, (byte) keyType, (byte) 0xFF, 0x00, 0x00, (byte) 0x86, 0x0F, 0x46, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
            // Only this final command's status decides success; the two create commands are not
            // checked.
            capdu = new CommandAPDU(0x00, (byte) 0x46, 0x00, newId);
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
            if (respApdu.getSW() == 0x9000) {
                return newId;
            }
            throw new KaztokenException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10", "Status: " + Integer.toHexString(respApdu.getSW()), null);
        } catch (CardException ex) {
            throw new KaztokenException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10", ex.getMessage(), null);
        } catch (Exception ex) {
            throw new KaztokenException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10", ex.getMessage(), null);
        }
    }

    /**
     * Generate GOST key pair
     *
     * @param keyName - name of key
     * @return generated key id
     * @throws CardException is some problems with terminal or card
     * @throws KaztokenException if some problems with tokens
     */
    public final byte genKeyPairGOST(String keyName) throws CardException, KaztokenException {
        try {
            MapFileParser mfp = updateMapFile(keyName);
            debugOut("GOST key generation");
            byte newId = mfp.getNewId();
            capdu = new CommandAPDU(0x00, (byte) 0xE0, (byte) 0x00, (byte) 0x00, new byte[]{0x62, 0x25, (byte) 0x82, 0x02, 0x10, 0x00, (byte) 0x80, 0x02, 0x00, 0x20, (byte) 0x83, 0x02, 0x00, (byte) newId, (byte) 0x85, 0x06, 0x03, 0x20, 0x00, (byte) 0xFF, 0x00, 0x00, (byte) 0x86, 0x0F, 0x47, 0x02, 0x02, 0x02, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
            capdu = new CommandAPDU(0x00, (byte) 0xE0, (byte) 0x00, (byte) 0x00, new byte[]{0x62, 0x25, (byte) 0x82, 0x02, 0x10, 0x00, (byte) 0x80, 0x02, 0x00, 0x40, (byte) 0x83, 0x02, 0x00, (byte) newId, (byte) 0x85, 0x06, 0x13, 0x20, 0x00, (byte) 0xFF, 0x00, 0x00, (byte) 0x86, 0x0F, 0x46, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
            // Only this final command's status decides success; the two create commands are not
            // checked.
            capdu = new CommandAPDU(0x00, (byte) 0x46, 0x00, newId);
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
            if (respApdu.getSW() == 0x9000) {
                return newId;
            }
            throw new KaztokenException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyAndGetPKCS10", "Status: " + Integer.toHexString(respApdu.getSW()), null);
        } catch (CardException ex) {
            throw new KaztokenException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyAndGetPKCS10", ex.getMessage(), null);
        } catch (Exception ex) {
            throw new KaztokenException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyAndGetPKCS10", ex.getMessage(), null);
        }
    }

    /**
     * Generate key pair
     *
     * @param algName name of algorithm (RSA or GOST)
     * @param keyName name of key
     * @param signKey generated key is sign key
     * @return generated key id
     * @throws CardException is some problems with terminal or card
     * @throws IOLACardException if some problems with tokens
     */
    @Override
    public final byte generateKeyPair(String algName, String keyName, boolean signKey) throws CardException, IOLACardException {
        byte keyId;
        if (algName.equals("GOST")) {
            keyId = genKeyPairGOST(keyName);
        } else if (algName.equals("RSA")) {
            keyId = genKeyPairRSA(keyName, signKey);
        } else {
            // Unlike sign and getPublicKey, an unknown algorithm here is an error.
            throw new KaztokenException(IOLACardException.ICCodes.GENKEY.name(), CN, "generateKeyPair", "Unknown algorithm", null);
        }
        return keyId;
    }

    /**
     * Set certificate
     *
     * @param fileId id of keyfile
     * @param certData data of certificate
     * @throws CardException is some problems with terminal or card
     * @throws IOLACardException if some problems with certificate
     */
    @Override
    public final void setCertificate(byte fileId, byte[] certData) throws CardException, IOLACardException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutput;
            gzipOutput = new GZIPOutputStream(outputStream);
            gzipOutput.write(certData);
            gzipOutput.close();
            outputStream.close();
            debugOut("Certificate has been GZipped");
            certData = outputStream.toByteArray();
            short certSize = (short) certData.length;
            // The 2048-byte limit applies to the compressed size, not to the certificate as given.
            if (certSize > 2048) {
                throw new KaztokenException(IOLACardException.ICCodes.TOOBIGCERTSIZE.name(), CN, "setCertificate", "Too big certificate > 2048", null);
            }
            ByteBuffer bb = ByteBuffer.allocate(2).putShort(certSize);
            capdu = new CommandAPDU(0x00, (byte) 0xA4, (byte) 0x08, (byte) 0x04, new byte[]{0x10, 0x00, 0x10, 0x00, 0x60, 0x04});//Select certificate DF
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
            capdu = new CommandAPDU(0x00, (byte) 0xA4, (byte) 0x08, (byte) 0x04, new byte[]{0x10, 0x00, 0x10, 0x00, 0x60, 0x04, 0x00, fileId});//Select certificate File
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
            // The existing certificate file is deleted before being recreated with the new length.
            // Selecting or deleting a file that does not exist is not checked, so first-time
            // writes still work.
            capdu = new CommandAPDU(0x00, (byte) 0xE4, (byte) 0x00, (byte) 0x00, new byte[]{0x00, fileId}); //Delete  File
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
            capdu = new CommandAPDU(0x00, (byte) 0xE0, (byte) 0x00, (byte) 0x00, new byte[]{0x62, 0x1d, (byte) 0x82, 0x02, 0x01, 0x00, (byte) 0x80, 0x02, bb.get(0), bb.get(1), (byte) 0x83, 0x02, 0x00, (byte) fileId, (byte) 0x86, 0x0f, 0x42, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
            short index = 0;
            // Writes in 255-byte chunks with the offset big-endian in P1/P2. For example, 600
            // bytes go as 255 at 0, 255 at 255, then 90 at 510.
            while (index < certSize) {
                bb.clear();
                bb.putShort(index);
                byte high = bb.get(0);
                byte low = bb.get(1);
                byte[] writeFile;
                // A full chunk is taken while at least 255 bytes remain, otherwise only the
                // remainder is sent. This is the same rule as in updateFile.
                if (index + 0xFF <= certSize) {
                    writeFile = new byte[260];
                    writeFile[4] = (byte) 0xFF;
                    System.arraycopy(certData, index, writeFile, 5, 255);
                    index += 255;
                } else {
                    writeFile = new byte[certSize - index + 5];
                    writeFile[4] = (byte) (certSize - index);
                    System.arraycopy(certData, index, writeFile, 5, (certSize - index));
                    index = certSize;
                }
                writeFile[0] = 0x00;
                writeFile[1] = (byte) 0xD6;
                writeFile[2] = high;
                writeFile[3] = low;
                capdu = new CommandAPDU(writeFile);
                respApdu = ch.transmit(capdu);
                if (respApdu.getSW() != 0x9000) {
                    throw new CardException(Integer.toHexString(respApdu.getSW()));
                }
                System.out.println(respApdu);
            }
        } catch (CardException ex) {
            throw new KaztokenException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "setCertificate", ex.getMessage(), null);
        } catch (IOException ex) {
            throw new KaztokenException(IOLACardException.ICCodes.IOEXCEPTION.name(), CN, "setCertificate", ex.getMessage(), null);
        }
    }

    /**
     * Set certificate
     *
     * @param keyName name of key
     * @param certData data of certificate
     * @throws CardException is some problems with terminal or card
     * @throws IOLACardException if some problems with certificate
     */
    @Override
    public final void setCertificate(String keyName, byte[] certData) throws CardException, IOLACardException {
        try {
            // The name is resolved to a file id through the map file; an unknown name has no file.
            Byte fileId = readMapFile().getRevMapFile().get(keyName);
            if (fileId == null) {
                throw new KaztokenException(IOLACardException.ICCodes.SELECT.name(), CN, "setCertificate", keyName + " not found", null);
            }
            setCertificate(fileId.byteValue(), certData);
        } catch (CardException ex) {
            throw new KaztokenException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "setCertificate", ex.getMessage(), null);
        }
    }

    /**
     * Get certificate
     *
     * @param keyName name of key
     * @return certificate data
     * @throws CardException is some problems with terminal or card
     * @throws IOLACardException if some problems with certificate
     */
    @Override
    public final byte[] getCertificate(String keyName) throws CardException, IOLACardException {
        byte[] certData = null;
        try {
            Byte fileId = readMapFile().getRevMapFile().get(keyName);
            if (fileId != null) {
                certData = getCertificate(fileId.byteValue());
            }
        } catch (CardException ex) {
            throw new KaztokenException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "getCertificate", ex.getMessage(), null);
        }
        return certData;
    }

    /**
     * Get certificate
     *
     * @param fileId id of file
     * @return certificate data
     * @throws CardException is some problems with terminal or card
     * @throws IOLACardException if some problems with certificate
     */
    @Override
    public final byte[] getCertificate(byte fileId) throws CardException, IOLACardException {
        debugOut("Get certificate");
        try {
            capdu = new CommandAPDU(0x00, (byte) 0xA4, (byte) 0x08, (byte) 0x04, new byte[]{0x10, 0x00, 0x10, 0x00, 0x60, 0x04, 0x00, fileId}, 256);
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
            // A failed select is reported as null rather than as an exception, meaning no
            // certificate is stored.
            if (respApdu.getSW() != 0x9000) {
                return null;
            }
        } catch (CardException ex) {
            throw new KaztokenException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "getCertificate", ex.getMessage(), null);
        }
        TLVParser tlvp = new TLVParser(respApdu.getData());
        short fileLen = tlvp.getFileLen();
        capdu = new CommandAPDU(0x00, (byte) 0xB0, 0x00, 0x00, fileId);
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);

        ByteBuffer bb = ByteBuffer.allocate(2);
        byte[] fileData = new byte[fileLen];
        byte[] readFile = new byte[]{0x00, (byte) 0xB0, 0x00, 0x00, 0x00};
        short index = 0;
        while (index < fileLen) {
            bb.clear();
            bb.putShort(index);
            readFile[2] = bb.get(0);
            readFile[3] = bb.get(1);
            if (index + 0xFF <= fileLen) {
                readFile[4] = (byte) 0xFF;
            } else {
                readFile[4] = (byte) (fileLen - index);
            }
            respApdu = ch.transmit(new CommandAPDU(readFile));
            // The index advances by the bytes actually returned, not by the requested length. The
            // loop relies on the card returning data each time.
            int received = respApdu.getData().length;
            System.arraycopy(respApdu.getData(), 0, fileData, index, received);
            index += received;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(fileData);
        try {
            debugOut("Certificate ungzipping");
            // The data is expected to be gzip, as written by setCertificate. If decompression
            // fails, the exception is ignored and the bytes as read are returned.
            GZIPInputStream gzipInput = new GZIPInputStream(inputStream);
            int i = gzipInput.read();
            while (i != -1) {
                outputStream.write(i);
                i = gzipInput.read();
            }
            gzipInput.close();
            inputStream.close();
            outputStream.close();
            fileData = outputStream.toByteArray();
        } catch (IOException ex) {
        }
        return fileData;
    }

    /**
     * Get aliases
     *
     * @return the set of aliases of keys.
     * @throws CardException is some problems with terminal or card
     * @throws IOLACardException if some problems with certificate
     */
    @Override
    public final Set getAliases() throws CardException, IOLACardException {
        try {
            return readMapFile().getRevMapFile().keySet();
        } catch (CardException ex) {
            throw new KaztokenException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "getAliases", ex.getMessage(), null);
        }
    }

    /**
     * Get found key
     *
     * @param keyName name of key
     * @return the private key or null if there is no matching key
     * @throws CardException is some problems with terminal or card
     * @throws IOLACardException if some problems with certificate
     */
    @Override
    public final PrivateKey getKey(String keyName) throws CardException, IOLACardException {
        PrivateKey pk = null;
        try {
            // A name that is not in the map has no key.
            Byte keyId = readMapFile().getRevMapFile().get(keyName);
            if (keyId == null) {
                return null;
            }
            capdu = new CommandAPDU(0x00, (byte) 0xA4, (byte) 0x08, (byte) 0x04, new byte[]{0x10, 0x00, 0x10, 0x00, 0x60, 0x02, 0x00, keyId}, 256);
            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() == 0x9000) {
                // The key type is recognised from the same marker bytes used when the key files
                // were created: 0x03 for GOST and 0x23 for RSA. Any other file gives null.
                if (ByteUtils.indexOf(respApdu.getData(), new byte[]{(byte) 0x85, 0x06, 0x03}) != -1) {
                    pk = new JMGOST3410PrivateKey(this, keyId);
                } else if (ByteUtils.indexOf(respApdu.getData(), new byte[]{(byte) 0x85, 0x06, 0x23}) != -1) {
                    pk = new JMRSAPrivateKey(this, keyId);
                }
            }
        } catch (CardException ex) {
            throw new KaztokenException(IOLACardException.ICCodes.GENKEY.name(), CN, "getKey", ex.getMessage(), null);
        }
        return pk;
    }

    /**
     * Get random from token
     *
     * @param randomSize size of random
     * @return the array of random or null is some problems with token
     */
    @Override
    public final byte[] getRandom(int randomSize) {
        byte[] randomData = null;
        try {
            capdu = new CommandAPDU(0, (byte) 0x84, 0, 0, randomSize);
            respApdu = ch.transmit(capdu);
            // Data is accepted only if its length equals randomSize; otherwise, and on any card
            // error, null is returned.
            if (respApdu.getSW() == 0x9000 && respApdu.getData().length == randomSize) {
                randomData = respApdu.getData();
            }
        } catch (CardException ex) {
        }
        return randomData;
    }

    /**
     * Writes data to the currently selected file in chunks of up to 255 bytes
     */
    private void updateFile(byte[] data, short size) throws CardException {
        ByteBuffer bb = ByteBuffer.allocate(2);
        short index = 0;
        while (index < size) {
            bb.clear();
            bb.putShort(index);
            byte high = bb.get(0);
            // The write offset is split big-endian into P1 and P2, so the file can be at most
            // 32767 bytes, the short limit.
            byte low = bb.get(1);
            byte[] writeFile;
            if (index + 0xFF <= size) {
                writeFile = new byte[260];
                writeFile[4] = (byte) 0xFF;
                System.arraycopy(data, index, writeFile, 5, 255);
                index += 255;
            } else {
                writeFile = new byte[size - index + 5];
                writeFile[4] = (byte) (size - index);
                System.arraycopy(data, index, writeFile, 5, (size - index));
                index = size;
            }
            writeFile[0] = 0x00;
            writeFile[1] = (byte) 0xD6;
            writeFile[2] = high;
            writeFile[3] = low;
            capdu = new CommandAPDU(writeFile);
            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() != 0x9000) {
                throw new CardException(Integer.toHexString(respApdu.getSW()));
            }
        }
    }

    /**
     * Reads the currently selected file in chunks of up to 255 bytes
     */
    private byte[] readFile(short fileSize) throws CardException {
        byte[] fileData = new byte[fileSize];
        ByteBuffer bb = ByteBuffer.allocate(2);
        byte[] readCommand = new byte[]{0, (byte) 0xb0, 0x00, 0x00, 0x00};
        short index = 0;
        while (index < fileSize) {
            bb.clear();
            bb.putShort(index);
            readCommand[2] = bb.get(0);
            readCommand[3] = bb.get(1);
            // The read length is 255 while that many bytes remain, else the remainder; Le 0x00
            // never occurs because the loop stops at fileSize.
            if (index + 0xFF <= fileSize) {
                readCommand[4] = (byte) 0xFF;
            } else {
                readCommand[4] = (byte) (fileSize - index);
            }
            respApdu = ch.transmit(new CommandAPDU(readCommand));
            int received = respApdu.getData().length;
            System.arraycopy(respApdu.getData(), 0, fileData, index, received);
            // The index advances by the length actually returned, so short responses are read
            // again from where they stopped.
            index += received;
        }
        return fileData;
    }
}
