/*
 * Drives a smart-card token through javax.smartcardio with ISO 7816 command APDUs. It connects to
 * a named reader, logs in with a PIN, creates GOST or RSA key files and generates key pairs on the
 * card, and builds PKCS#10 certification requests signed on the card. It also signs and verifies
 * data and stores gzip-compressed certificates in card files. A map file, read and rewritten
 * through MapFileParser, hands out each new key id before the key files are created under it. All
 * methods share the card, channel, last command/response fields and the tokenId read at login, so
 * the constructor must succeed first and disconnect should be called last.
 */
package kz.fentabex.iola.pcsc;

import com.sun.org.apache.xerces.internal.impl.dv.util.HexBin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequenceGenerator;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import kz.obsaren.asn1.x509.X509Name;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import kz.obsaren.util.ByteUtils;
import kz.obsaren.util.IOLAUtils;
import org.bouncycastle.util.encoders.Base64;
import kz.obsaren.jce.exception.IOLACardException.ICCodes;
import kz.obsaren.jce.exception.KaztokenException;

public class Kaztoken {
	/**
	 * Simple class name, passed as the class argument of every KaztokenException thrown here.
	 */
	private static final String CN = Kaztoken.class.getSimpleName();
	/**
	 * Scratch slots overwritten by every transmit, including transmits inside helper calls such as
	 * getPublicKeyRSA, so a response must be read before the next card command.
	 */
	private ResponseAPDU respApdu = null;
	private CommandAPDU capdu = null;
	private Card sc = null;
	private CardChannel ch = null;
	
	/**
	 * Filled by verifyPin during construction; later hex-encoded into the subject key id of each
	 * PKCS#10 request.
	 */
	private byte[] tokenId = null;

	/**
	 * Demo run: connects, gzips a certificate read from a local file into card file 3, and always
	 * disconnects in the finally block once a token object exists.
	 */
	public static void main(String[] args) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		Kaztoken kt = null;
		try {
			X509Name dn = new X509Name(true, "E=USER@MAIL.EXAMPLE,CN=ТЕСТ ТЕСТОВ,G=ТЕСТОВИЧ,L=КУПЕРТИНО,S=КУПЕРТИНО,C=US,SURNAME=ТЕСТОВ,SERIALNUMBER=IIN000000000000");
			kt = new Kaztoken("DigiFlow LLP. KAZTOKEN 0", "12345678");
			File f = new File("c:/ktrsasign.cer");
			FileInputStream fin = new FileInputStream(f);
			byte[] c = new byte[(int) f.length()];
			fin.read(c);
			fin.close();
			kt.setCertificate((byte) 3, c);
		} catch (KaztokenException kte) {
			System.err.println(kte.traceBack());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (kt != null)
				kt.disconnect();
		}
	}

	/**
	 * Looks up the reader by exact name, connects with protocol T=1, opens the basic channel and
	 * logs in. Any CardException becomes a CARDEXCEPTION code, and a failed login is wrapped under
	 * the CONSTRUCTOR code.
	 */
	public Kaztoken(String terminalName, String pin) throws KaztokenException {		
		TerminalFactory factory = TerminalFactory.getDefault();
		CardTerminal terminal = factory.terminals().getTerminal(terminalName);
        try {
        	if(terminal == null)
        		throw new CardException(terminalName + " not found!");
	        sc = terminal.connect("T=1");
	        if(!terminal.isCardPresent())
	        	throw new CardException("Card not found!");
	        ch = sc.getBasicChannel();
	        // Login runs last, so a wrong PIN surfaces only after the channel exists and the catch
	        // below can release the card.
	        verifyPin(pin);
        } catch (CardException ex) {
        	// When the failure came before the channel was obtained, disconnect is skipped,
        	// because it sends a command on that channel.
        	if(ch != null)
        		disconnect();
        	throw new KaztokenException(ICCodes.CARDEXCEPTION.name(), CN, "Kaztoken", ex.getMessage(), null);
        } catch (KaztokenException kte) {
        	// verifyPin throws only after the channel is open, so the card can always be released
        	// here before rethrowing.
        	disconnect();
        	throw new KaztokenException(ICCodes.CONSTRUCTOR.name(), CN, "Kaztoken", "constructor", kte);
        }
	}
	
	/**
	 * Reads the token id, then sends VERIFY with the PIN. On any status other than 0x9000 it
	 * queries the PIN status and throws with either a status text or a remaining retry count.
	 */
	private void verifyPin(String pinSrc) throws KaztokenException, CardException {
        if(pinSrc == null || pinSrc.length() == 0)
        	throw new KaztokenException(ICCodes.VERIFYPIN.name(), CN, "verifyPin", "Pin is null", null);
        // get tokenId
        capdu = new CommandAPDU(0x00,0xCA,0x01,0x81,0XFF);
        // GET DATA whose response carries the token id after a 4-byte header.
        respApdu = ch.transmit(capdu);
        // The response data must hold at least 4 bytes, or the array size would be negative.
        tokenId = new byte[respApdu.getData().length - 4];
        System.arraycopy(respApdu.getData(), 4, tokenId, 0, tokenId.length);
        // log on
        capdu = new CommandAPDU(0x00, 0x20, 0x00, 0x02, pinSrc.getBytes());
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000) {
            // VERIFY with no data changes nothing on the card and only reports the PIN status.
            capdu = new CommandAPDU(0, 0x20, 0, 2);
            respApdu = ch.transmit(capdu);
            if (respApdu.getSW1() == 0x63)
                if (respApdu.getSW2() == 0x00)
                	throw new KaztokenException(ICCodes.VERIFYPIN.name(), CN, "verifyPin", "Status: 0x6300", null);
                else {
                    // The retry count is the second hex digit of SW2. For example, SW2 0xC2 gives
                    // "c2", then '2', then 2, which becomes the exception message.
                    int retryCount = Character.getNumericValue(Integer.toHexString(respApdu.getSW2()).charAt(1));
                	throw new KaztokenException(ICCodes.VERIFYPIN.name(), CN, "verifyPin", String.valueOf(retryCount), null);
                }
            else {
            	// Any other status is reported in lowercase hex, e.g. "Status: 6983".
            	String sw = Integer.toHexString(respApdu.getSW());
            	throw new KaztokenException(ICCodes.VERIFYPIN.name(), CN, "verifyPin", "Status: " + sw, null);
            }
        } else
            debugOut("Log on... ok!");
	}
	
	/**
	 * Returns a parser over the on-card map of key ids. If the map file is absent, it creates the
	 * file and returns a parser built from null, so even read-only callers can change the card.
	 */
	private MapFileParser getMapFile() throws CardException {
        MapFileParser mapParser = null;
        debugOut("reading map file...");
		// select file
        capdu = new CommandAPDU(0x00, 0xA4, 0x08, 0x04, new byte[]{
        		(byte) 0x10, (byte) 0x00, (byte) 0x10, (byte) 0x10, (byte) 0x10, (byte) 0x10});
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        // map file not found
        if(respApdu.getSW() == 0x6a82) {
        	debugOut("Creating map DF");
	        // create map DF
	        capdu = new CommandAPDU(0x00, 0xA4, 0x08, 0x04, new byte[]{0x10, 0x00});
	        respApdu = ch.transmit(capdu);
	        capdu = new CommandAPDU(0x00, 0xE0, 0x00, 0x00, new byte[]{
					(byte) 0x62, (byte) 0x1D, (byte) 0x82, (byte) 0x02, (byte) 0x38, (byte) 0x00,
					(byte) 0x80, (byte) 0x02, (byte) 0x00, (byte) 0x10,
					(byte) 0x83, (byte) 0x02, (byte) 0x10, (byte) 0x10,
					(byte) 0x86, (byte) 0x0F, (byte) 0x43, (byte) 0x02,
					(byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0xFF, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00});
	        respApdu = ch.transmit(capdu);
	        mapParser = new MapFileParser(null);
        } else {
            // select map file
            capdu = new CommandAPDU(0x00,0xA4,0x00,0x04,new byte[]{0x10,0x10}, 0xFF);
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
            // read map file
            TLVParser tlvParser = new TLVParser(respApdu.getData());
            capdu = new CommandAPDU(0x00, 0xB0, 0x00, 0x00, tlvParser.getFileLen());
            respApdu = ch.transmit(capdu);
	        System.out.println(respApdu);
	        mapParser = new MapFileParser(respApdu.getData());
        }
        return mapParser;
	}
	
	/**
	 * Rewrites the map file so it also holds one entry for the id MapFileParser reports as new.
	 * The file is deleted and recreated at the grown size, then written whole.
	 */
	private MapFileParser updateMapFile() throws CardException, IOException {
        MapFileParser mapParser = getMapFile();
        debugOut("Updating map file...");
        ByteBuffer fileSize = ByteBuffer.allocate(2);
        // Each entry adds one id byte, the name bytes and a zero terminator, hence the +2. For
        // example, size 20 and a 3-character name give 25, stored as the two bytes 0x00 0x19.
        fileSize.putShort((short) (mapParser.getSize() + mapParser.getNewFname().length() + 2));
        // select map DF
        capdu = new CommandAPDU(0x00, 0xA4, 0x08, 0x04, new byte[]{
        		(byte) 0x10, (byte) 0x00, (byte) 0x10, (byte) 0x10});
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        // delete map file
        capdu = new CommandAPDU(0x00, 0xE4, 0x00, 0x00, new byte[]{
        		(byte) 0x10, (byte) 0x10});
        // The delete must come before the create, because both commands use file id 0x10 0x10.
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        // create map file
        capdu = new CommandAPDU(0x00, 0xE0, 0x00, 0x00, new byte[]{
				(byte) 0x62, (byte) 0x1D, (byte) 0x82, (byte) 0x02, (byte) 0x01, (byte) 0x00,
				(byte) 0x80, (byte) 0x02, fileSize.get(0), fileSize.get(1),
				(byte) 0x83, (byte) 0x02, (byte) 0x10, (byte) 0x10,
				(byte) 0x86, (byte) 0x0F, (byte) 0x42, (byte) 0x00, (byte) 0x02,
				(byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00});
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        // The new content is the old map data, then the new id byte, the name bytes and a
        // terminating 0, matching the size computed above.
        ByteArrayOutputStream newMap = new ByteArrayOutputStream();
        newMap.write(mapParser.getMapData());
        System.out.println(mapParser.getLastId());
        newMap.write(mapParser.getNewId());
        newMap.write(mapParser.getNewFname().getBytes());
        newMap.write(0);
        newMap.close();
        // write updated map file
        capdu = new CommandAPDU(0x00, 0xD6, 0x00, 0x00, newMap.toByteArray());
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
		return mapParser;
	}
	
	/**
	 * Registers a new id in the map, creates private and public RSA key files under that id,
	 * generates the pair on the card and returns a DER PKCS#10 request for it.
	 */
	public byte[] genKeyRSAAndGetPKCS10(X509Name dn, boolean isXch) throws KaztokenException {
        debugOut("RSA key generation");
		byte[] ret = null;
        try {
            // The map is updated before the keys exist, so if generation fails the new map entry
            // stays on the card.
            MapFileParser mapParser = updateMapFile();
            byte newId = mapParser.getNewId();
            // Written into both key file templates; isXch selects 0x01, otherwise 0x00.
            byte destiny = (byte)(isXch ? 0x01 : 0x00);
			// create private key for signing
			capdu = new CommandAPDU(0x00, 0xE0, 0x00, 0x00, new byte[]{
					(byte) 0x62, (byte) 0x25, (byte) 0x82, (byte) 0x02, (byte) 0x10, (byte) 0x00,
					(byte) 0x80, (byte) 0x02, (byte) 0x02, (byte) 0x88,
					(byte) 0x83, (byte) 0x02, (byte) 0x00, newId,
					(byte) 0x85, (byte) 0x06, (byte) 0x23, (byte) 0x00, destiny, (byte) 0xFF, (byte) 0x00, (byte) 0x00,
					(byte) 0x86, (byte) 0x0F, (byte) 0x47, (byte) 0x02, (byte) 0x02, (byte) 0x02,
					(byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00});
			// The private key template carries 0x85 0x06 0x23, the pattern getKeyIds uses to list
			// RSA keys; the public key template carries 0x33 at that position.
			respApdu = ch.transmit(capdu);
			System.out.println(respApdu);
			// create public key for verifying
			capdu = new CommandAPDU(0x00, 0xE0, 0x00, 0x00, new byte[]{
					(byte) 0x62, (byte) 0x25, (byte) 0x82, (byte) 0x02, (byte) 0x10, (byte) 0x00,
					(byte) 0x80, (byte) 0x02, (byte) 0x01, (byte) 0x80,
					(byte) 0x83, (byte) 0x02, (byte) 0x00, newId,
					(byte) 0x85, (byte) 0x06, (byte) 0x33, (byte) 0x00, destiny, (byte) 0xFF, (byte) 0x00, (byte) 0x00,
					(byte) 0x86, (byte) 0x0F, (byte) 0x46, (byte) 0x00, (byte) 0x02,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00});
			respApdu = ch.transmit(capdu);
			System.out.println(respApdu);
	        // generate key pair
	        capdu = new CommandAPDU(0x00, 0x46, 0x00, newId);
	        respApdu = ch.transmit(capdu);
	        System.out.println(respApdu);
	        // Only the key generation status is checked. The status is printed in decimal, e.g.
	        // 0x6A80 gives "Status: 27264".
	        if(respApdu.getSW() != 0x9000)
	        		throw new KaztokenException(ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10", "Status: " + respApdu.getSW(), null);
	        ret = formPKCS10RSA(dn, newId, mapParser.getNewPubKeyId());
	    } catch (CardException ce) {
	    	throw new KaztokenException(ICCodes.CARDEXCEPTION.name(), CN, "genKeyRSAAndGetPKCS10", ce.getMessage(), null);
		} catch (IOException ioe) {
			throw new KaztokenException(ICCodes.IOEXCEPTION.name(), CN, "genKeyRSAAndGetPKCS10", ioe.getMessage(), null);
		}
    	return ret;
	}

	/**
	 * Same flow as the RSA variant, but with GOST key file templates and a GOST-signed request.
	 */
	public byte[] genKeyAndGetPKCS10(X509Name dn) throws KaztokenException {
        debugOut("GOST key generation");
		byte[] ret = null;
        try {
            MapFileParser mapParser = updateMapFile();
            byte newId = mapParser.getNewId();
			// create private key for signing
			capdu = new CommandAPDU(0x00, 0xE0, 0x00, 0x00, new byte[]{
					(byte) 0x62, (byte) 0x25, (byte) 0x82, (byte) 0x02, (byte) 0x10, (byte) 0x00,
					(byte) 0x80, (byte) 0x02, (byte) 0x00, (byte) 0x20, 
					(byte) 0x83, (byte) 0x02, (byte) 0x00, newId,
					(byte) 0x85, (byte) 0x06, (byte) 0x03, (byte) 0x20, (byte) 0x00, (byte) 0xFF, (byte) 0x00, (byte) 0x00,
					(byte) 0x86, (byte) 0x0F, (byte) 0x47, (byte) 0x02, (byte) 0x02, (byte) 0x02,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, 
					(byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00});
			// The private key template carries 0x85 0x06 0x03, the pattern getKeyIds matches for
			// GOST keys; the public key template carries 0x13 there.
			respApdu = ch.transmit(capdu);
			System.out.println(respApdu);
			// create public key for verifying
			capdu = new CommandAPDU(0x00, 0xE0, 0x00, 0x00, new byte[]{
					(byte) 0x62, (byte) 0x25, (byte) 0x82, (byte) 0x02, (byte) 0x10, (byte) 0x00,
					(byte) 0x80, (byte) 0x02, (byte) 0x00, (byte) 0x40,
					(byte) 0x83, (byte) 0x02, (byte) 0x00, newId,
					(byte) 0x85, (byte) 0x06, (byte) 0x13, (byte) 0x20, (byte) 0x00, (byte) 0xFF, (byte) 0x00, (byte) 0x00,
					(byte) 0x86, (byte) 0x0F, (byte) 0x46, (byte) 0x00, (byte) 0x02,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00});
			respApdu = ch.transmit(capdu);
			System.out.println(respApdu);
	        // generate key pair
	        capdu = new CommandAPDU(0x00, 0x46, 0x00, newId);
	        respApdu = ch.transmit(capdu);
	        System.out.println(respApdu);
	        if(respApdu.getSW() != 0x9000)
	        		throw new KaztokenException(ICCodes.GENKEY.name(), CN, "genKeyAndGetPKCS10", "Status: " + respApdu.getSW(), null);
	        ret = formPKCS10(dn, newId, mapParser.getNewPubKeyId());
	    } catch (CardException ce) {
	    	throw new KaztokenException(ICCodes.CARDEXCEPTION.name(), CN, "genKeyAndGetPKCS10", ce.getMessage(), null);
		} catch (IOException ioe) {
			throw new KaztokenException(ICCodes.IOEXCEPTION.name(), CN, "genKeyAndGetPKCS10", ioe.getMessage(), null);
		}
    	return ret;
	}

	/**
	 * Reads the RSA public modulus of key keyId with the 0x46 instruction and P1 0x81, asking for
	 * up to 256 bytes.
	 */
	public byte[] getPublicKeyRSA(byte keyId) throws CardException {
		debugOut("Get RAW RSA public key");
		capdu = new CommandAPDU(0x00, 0x46, 0x81, keyId, 0x100);
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        // return unsigned big endian number
        byte[] modulus = respApdu.getData();
        // The whole response is run through ByteUtils.inverseCopyByte, giving the big-endian
        // number the comment above describes.
        modulus = ByteUtils.inverseCopyByte(modulus, 0, modulus.length);
        return modulus;
	}

	/**
	 * Same read as the RSA variant, asking for 0x40 bytes and returning them as the card sends
	 * them.
	 */
	public byte[] getPublicKey(byte keyId) throws CardException {
        debugOut("Get RAW GOST public key");
		capdu = new CommandAPDU(0x00, 0x46, 0x81, keyId, 0x40);
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
		return respApdu.getData();
	}
	
	/**
	 * Wraps the raw GOST key in a SubjectPublicKeyInfo under a fixed algorithm OID with no
	 * parameters.
	 */
	public SubjectPublicKeyInfo getDERPublicKey(byte keyId) throws CardException, IOException {
		byte[] publicKey = getPublicKey(keyId);
        // public seq for gost
        byte[] publicKeyAdd = new byte[]{
        		0x06, 0x02, 0x00, 0x00,
        		0x3A, (byte)0xAA, 0x00, 0x00,
        		0x00, 0x45, 0x43, 0x31,
        		0x00, 0x02, 0x00, 0x00
        		};
        // Layout: the 16-byte fixed prefix at 0..15, then the 64 key bytes at 16..79. A key
        // shorter than 64 bytes makes the arraycopy throw.
        byte[] derPublicKey = new byte[16+64];
        System.arraycopy(publicKeyAdd, 0, derPublicKey, 0, 16);
        System.arraycopy(publicKey, 0, derPublicKey, 16, 64);
        DERObjectIdentifier oi = new DERObjectIdentifier("1.3.6.1.4.1.6801.1.5.8");
        return new SubjectPublicKeyInfo(
				new AlgorithmIdentifier(oi), derPublicKey);
	}
	
	/**
	 * Builds SEQUENCE { modulus, exponent } and wraps it in a SubjectPublicKeyInfo with the
	 * rsaEncryption OID.
	 */
	public SubjectPublicKeyInfo getDERPublicKeyRSA(byte keyId) throws IOException, CardException {
		byte[] publicKey = getPublicKeyRSA(keyId);
		ByteArrayOutputStream pkSeqOut = new ByteArrayOutputStream();
		DERSequenceGenerator pkSeqGen = new DERSequenceGenerator(pkSeqOut);
		DERInteger pkInt = new DERInteger(publicKey);
		// The exponent is not read from the card; 0x10001 (65537) is always written.
		DERInteger exponentInt = new DERInteger(0x10001);
		pkSeqGen.addObject(pkInt);
        pkSeqGen.addObject(exponentInt);
        pkSeqGen.close();
        pkSeqOut.close();
        DERObjectIdentifier oi = new DERObjectIdentifier("1.2.840.113549.1.1.1");
        return new SubjectPublicKeyInfo(
				new AlgorithmIdentifier(oi), pkSeqOut.toByteArray());
	}
	
    /**
     * Builds a 35-byte digest block, selects keyId for signing, then sends the digest block and
     * padding as two chained PSO commands, so the card signs a block of modulus length. The
     * signature is returned reversed back.
     */
    public byte[] signRSA(byte[] data, byte keyId) throws CardException {
        debugOut("RSA signing");
        // prepare hash for signing
        byte[] hash = new byte[35];
        SHA1Digest digest = new SHA1Digest();
        digest.update(data, 0, data.length);
        digest.doFinal(hash, 15);
        debugOut("SHA-1 Hash: " + HexBin.encode(hash));
        byte[] hashPre = { (byte) 0x30, (byte) 0x21, (byte) 0x30, (byte) 0x09, (byte) 0x06,
        		(byte) 0x05, (byte) 0x2b, (byte) 0x0e, (byte) 0x03, (byte) 0x02, (byte) 0x1a,
        		(byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x14}; 
        System.arraycopy(hashPre, 0, hash, 0, hashPre.length);
        // Reversed into the card's byte order, like the modulus and signature.
        hash = ByteUtils.inverseCopyByte(hash, 0, hash.length);
		// set "keyId" as private key for calculation
		capdu = new CommandAPDU(0x00, 0x22, 0x41, (byte)0xB6, new byte[]{
				(byte) 0x95, (byte) 0x01, (byte) 0x40, (byte) 0x84, (byte) 0x01, keyId});
        // MSE SET: the 0x84 entry names keyId as the key for the next PSO, so this must come
        // before the signing commands.
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
		// perform pkcs#1 padding & raw signing
        int mLen = getPublicKeyRSA(keyId).length;
        // Padding length is the modulus length minus the 35-byte digest block. With a 256-byte
        // modulus, part is 221 bytes: 0x00 at index 0, 218 bytes of 0xFF, 0x01 at index 219 and
        // 0x00 at index 220. Read in card order, this puts the PKCS#1 block type 1 header
        // 0x00 0x01, the 0xFF run and the 0x00 separator ahead of the digest block.
        byte[] part = new byte[mLen - hash.length];
        // Indexes 0 and part.length - 1 keep their default 0; only the 0x01 and the 0xFF run need
        // writing.
        part[part.length - 2] = 1;
        for (int i = 1; i < part.length - 2; i++) {
			part[i] = (byte) 0xFF;
		}
        // CLA 0x10 marks a chained command: the card takes this digest block as the first part of
        // the input, and nothing is read from this response.
        capdu = new CommandAPDU(0x10, 0x2A, (byte)0x9E, (byte)0x9A, hash);
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        // The closing part of the chain, asking for mLen signature bytes.
        capdu = new CommandAPDU(0x00, 0x2A, (byte)0x9E, (byte)0x9A, part, mLen);
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        if(respApdu.getSW() != 0x9000)
        	throw new CardException("Erron on sign: " + respApdu.getSW());
        byte[] sign = respApdu.getData();
        // The card's output is reversed to match the big-endian modulus returned by
        // getPublicKeyRSA.
        sign = ByteUtils.inverseCopyByte(sign, 0, sign.length);
    	return sign;
    }

    /**
     * Hashes data with GOST R 34.11, selects keyId and signs the 32-byte hash in one PSO,
     * returning the 64 bytes as the card sends them.
     */
    public byte[] sign(byte[] data, byte keyId) throws CardException {
        debugOut("GOST signing");
        // prepare hash for signing
        byte[] hash = new byte[32];
        GOST3411Digest digest = new GOST3411Digest();
        digest.update(data, 0, data.length);
        digest.doFinal(hash, 0);
        debugOut("GOST Hash: " + HexBin.encode(hash));
		// set "keyId" as private key for calculation
		capdu = new CommandAPDU(0x00, 0x22, 0x41, (byte)0xB6, new byte[]{
				(byte) 0x91, (byte) 0x01, (byte) 0x40, (byte) 0x84, (byte) 0x01, keyId});
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
		// perform raw signing
        capdu = new CommandAPDU(0x00, 0x2A, (byte)0x9E, (byte)0x9A, hash, 0x40);
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        if(respApdu.getSW() != 0x9000)
        	throw new CardException("Erron on sign: " + respApdu.getSW());
    	return respApdu.getData();
    }

	/**
	 * Checks a GOST signature on the card against a caller-supplied raw key, without using any
	 * stored key.
	 */
	public boolean verify(byte[] hash, byte[] signature, byte[] rawPubKey) throws CardException
    {
        debugOut("GOST verifying...");
        // Layout: tag 0x9A, length 0x20 and the hash at 2..33; tag 0x9E, length 0x40 and the
        // signature at 36..99; tag 0x9C, length 0x40 and the key at 102..165; then 0x80 0x01 0x20
        // at 166..168. That is 34 + 66 + 66 + 3 = 169 bytes.
        byte[] verifytlv = new byte[169]; // 169
        verifytlv[0] = (byte)0x9A;
        verifytlv[1] = (byte)0x20;
        verifytlv[34] = (byte)0x9E;
        verifytlv[35] = (byte)0x40;
        verifytlv[100] = (byte)0x9C;
        verifytlv[101] = (byte)0x40;
        verifytlv[166] = (byte)0x80;
        verifytlv[167] = (byte)0x01;
        verifytlv[168] = (byte)0x20;
        // The hash needs at least 32 bytes and the signature and key at least 64; extra bytes are
        // ignored, and shorter arrays make the arraycopy throw.
        System.arraycopy(hash, 0, verifytlv, 2,32);
        System.arraycopy(signature, 0, verifytlv, 36,64);
        System.arraycopy(rawPubKey, 0, verifytlv, 102,64);
        capdu = new CommandAPDU(0x00, 0x2A, 0x00, 0xA8, verifytlv);
        respApdu = ch.transmit(capdu);
        System.out.println(respApdu);
        // Any status other than 0x9000 yields false rather than an exception.
        return (respApdu.getSW() == 0x9000);
    }

	/**
	 * Builds a CertificationRequest: the request info is DER-encoded, signed on the card with
	 * signRSA and placed after the info and its algorithm identifier.
	 */
	public byte[] formPKCS10RSA(X509Name subject, byte keyId, String newPubKeyId) throws IOException, CardException {
        debugOut("RSA PKCS10 forming");
        SubjectPublicKeyInfo publicKeyInfo = getDERPublicKeyRSA(keyId);
		// For example, tokenId bytes 01 AB and newPubKeyId "K1" give "KAZTOKENRSA_01AB_K1".
		// tokenId must already be set, which the constructor ensures.
		String subKeyId = "KAZTOKENRSA" + "_" + 
				HexBin.encode(tokenId) + "_" +
				newPubKeyId;
		CertificationRequestInfo certReqInfo = new CertificationRequestInfo(
				subject, publicKeyInfo, IOLAUtils.getExtensionReqSet(subKeyId));
		byte[] signedCertReqInfo = signRSA(certReqInfo.getEncoded(), keyId);
		ByteArrayOutputStream certReqOut = new ByteArrayOutputStream();
		DERSequenceGenerator seqGen = new DERSequenceGenerator(certReqOut);
		DERBitString bitString = new DERBitString(signedCertReqInfo);
		// sha1WithRSAEncryption, matching the SHA-1 digest block that signRSA builds.
		AlgorithmIdentifier ai = new AlgorithmIdentifier("1.2.840.113549.1.1.5");
		seqGen.addObject(certReqInfo);
		seqGen.addObject(ai);
		seqGen.addObject(bitString);
		seqGen.close();
		certReqOut.close();
		return certReqOut.toByteArray();
	}

	/**
	 * GOST counterpart of formPKCS10RSA: same request structure, signed with sign and labelled
	 * with a GOST signature OID.
	 */
	public byte[] formPKCS10(X509Name subject, byte keyId, String newPubKeyId) throws IOException, CardException {
        debugOut("GOST PKCS10 forming");
        SubjectPublicKeyInfo publicKeyInfo = getDERPublicKey(keyId);
		String subKeyId = "KAZTOKENGOST" + "_" + 
				HexBin.encode(tokenId) + "_" +
				newPubKeyId;
		CertificationRequestInfo certReqInfo = new CertificationRequestInfo(
				subject, publicKeyInfo, IOLAUtils.getExtensionReqSet(subKeyId));
		byte[] signedCertReqInfo = sign(certReqInfo.getEncoded(), keyId);
		ByteArrayOutputStream certReqOut = new ByteArrayOutputStream();
		DERSequenceGenerator seqGen = new DERSequenceGenerator(certReqOut);
		DERBitString bitString = new DERBitString(signedCertReqInfo);
		AlgorithmIdentifier ai = new AlgorithmIdentifier("1.3.6.1.4.1.6801.1.2.2");
		seqGen.addObject(certReqInfo);
		seqGen.addObject(ai);
		seqGen.addObject(bitString);
		seqGen.close();
		certReqOut.close();
		return certReqOut.toByteArray();
	}

	/**
	 * Gzips the certificate, creates file fileId in the certificate DF with the compressed size,
	 * and writes the data in chunks of at most 255 bytes with UPDATE BINARY at increasing offsets.
	 */
	public void setCertificate(byte fileId, byte[] certificate) throws KaztokenException {
		try {
			// gziped certificate
			ByteArrayOutputStream gzbaos = new ByteArrayOutputStream();
			GZIPOutputStream gzout = new GZIPOutputStream(gzbaos);
			gzout.write(certificate);
			gzout.close();
			gzbaos.close();
	        debugOut("Certificate has been GZipped");
	        byte[] gzcer = gzbaos.toByteArray();
	        // The 2048-byte limit is checked after compression, so larger certificates that
	        // compress well still fit.
	        if(gzcer.length > 2048)
	        	throw new KaztokenException(ICCodes.TOOBIGCERTSIZE.name(), CN, "setCertificate", "Too big certificate > 2048", null);
	        // The cast cannot overflow, because the size is at most 2048 here.
	        short certSize = (short) gzcer.length;
			debugOut("was: " + certificate.length + "; now: " + certSize);
			ByteBuffer bb = ByteBuffer.allocate(2);
			bb.putShort(certSize);
            // select certificate DF
            capdu = new CommandAPDU(0x00,0xA4,0x08,0x04,new byte[]{
            		(byte) 0x10, (byte) 0x00, (byte) 0x10, (byte) 0x00, (byte) 0x60, (byte) 0x04});
            // The DF is selected first, so the file created next goes into it.
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
	        // create file (put in DF directly)
			capdu = new CommandAPDU(0, 0xE0, 0, 0, new byte[]{
					(byte)0x62, (byte)0x1D, (byte) 0x82,(byte) 0x02,(byte) 0x01, (byte) 0x00,
					(byte)0x80, (byte)0x02, bb.get(0), bb.get(1),
					(byte)0x83, (byte)0x02, (byte) 0x00, fileId,
					(byte)0x86, (byte)0x0F, (byte) 0x42, (byte) 0x00, (byte) 0x02, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x02,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00});
			// The two size bytes from bb go into the create template, so the file is made exactly
			// the compressed length.
			respApdu = ch.transmit(capdu);
			System.out.println(respApdu);
			byte[] writeFile;
			short indx = 0;
            debugOut("Cyclic certificate writing");
            // For example, 600 compressed bytes are written as 255 bytes at offset 0, 255 at
            // offset 255 and 90 at offset 510.
            while (indx < certSize) {
            	writeFile = null;
                // clear() resets the position, so putShort overwrites bytes 0..1 with the current
                // offset in big-endian order.
                bb.clear();
                bb.putShort(indx);
                byte hioffset = bb.get(0);
                byte looffset = bb.get(1);
                if(indx + 255 <= certSize) {
                	writeFile = new byte[260];
                    // Header layout: CLA at 0, INS at 1, offset high and low bytes at 2..3, Lc at
                    // 4 and data from 5.
                    writeFile[4] = (byte) 0xFF; //byte amount writed
                    System.arraycopy(gzcer, indx, writeFile, 5, 255);
                    indx += 255;
                } else {
                	writeFile = new byte[certSize - indx + 5];
                    writeFile[4] = (byte) (certSize - indx); //byte amount writed
                    System.arraycopy(gzcer, indx, writeFile, 5, certSize - indx);
                    indx = certSize;
                }
                writeFile[0] = (byte) 0x00; // class byte
                writeFile[1] = (byte) 0xD6; // instruction byte
                writeFile[2] = hioffset;
                writeFile[3] = looffset;
                // The raw-bytes constructor parses these bytes as a short APDU with Lc and no Le.
                capdu = new CommandAPDU(writeFile);
                respApdu = ch.transmit(capdu);
                if(respApdu.getSW() != 0x9000)
                	throw new CardException(Integer.toHexString(respApdu.getSW()));
    			System.out.println(respApdu);
            }
        } catch (CardException ce) {
        	throw new KaztokenException(ICCodes.CARDEXCEPTION.name(), CN, "setCertificate", ce.getMessage(), null);
		} catch (IOException ioe) {
			throw new KaztokenException(ICCodes.IOEXCEPTION.name(), CN, "setCertificate", ioe.getMessage(), null);
		}
	}
	
	/**
	 * Selects the certificate file fileId, reads its compressed content in chunks of up to 255
	 * bytes and returns the gunzipped bytes. It returns null when the SELECT status is not 0x9000.
	 */
	public byte[] getCertificate(byte fileId) throws KaztokenException {
        debugOut("Get certificate");
        byte[] ret = null;
        try {
            // get file size
            capdu = new CommandAPDU(0x00, 0xA4, 0x08, 0x04, new byte[]{
            		(byte) 0x10, (byte) 0x00, (byte) 0x10, (byte) 0x00, (byte) 0x60, (byte) 0x04,
            		(byte) 0x00, fileId}, 0x100);
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
            if(respApdu.getSW() != 0x9000)
            	return null;
            TLVParser tlvParser = new TLVParser(respApdu.getData());
            // The file length comes from the SELECT response, as for the map file.
            short certSize = tlvParser.getFileLen();
            // read file
            capdu = new CommandAPDU(0, 0xB0, 0, 0, certSize);
            respApdu = ch.transmit(capdu);
            System.out.println(respApdu);
            ByteBuffer bb = ByteBuffer.allocate(2);
            byte[] certificate = new byte[certSize];
            int len;
	        short indx = 0;
	        // One 5-byte READ BINARY header is reused, with offset bytes and Le patched on each
	        // pass.
	        byte[] readFile = new byte[]{0x00, (byte) 0xB0, 0, 0, 0};
            debugOut("Cyclic certificate reading");
            while(indx < certSize) {
                bb.clear();
                bb.putShort(indx);
                readFile[2] = bb.get(0);
                readFile[3] = bb.get(1);
	            // Le 0xFF asks for 255 bytes; the last chunk asks only for the remainder, e.g. 90
	            // bytes at offset 510 of a 600-byte file.
	            if(indx + 255 <= certSize)
	            	readFile[4] = (byte) 0xFF;
	            else
	            	readFile[4] = (byte) (certSize - indx);
	            respApdu = ch.transmit(new CommandAPDU(readFile));
	            if(respApdu.getSW() != 0x9000)
	            	throw new CardException(Integer.toHexString(respApdu.getSW()));
	            len = respApdu.getData().length;
	            System.arraycopy(respApdu.getData(), 0, certificate, indx, len);
	            // The offset advances by the bytes actually returned, so a short answer is
	            // continued on the next pass.
	            indx += len;
            }
            debugOut("Certificate ungzipping");
			// gziped certificate
			ByteArrayOutputStream ungzbaos = new ByteArrayOutputStream();
			ByteArrayInputStream gzbais = new ByteArrayInputStream(certificate);
			// Reads the stream one byte at a time until -1; a body that is not valid gzip surfaces
			// as an IOEXCEPTION code.
			GZIPInputStream gzin = new GZIPInputStream(gzbais);
			int c;
			for (c = gzin.read(); c != -1; c = gzin.read())
				ungzbaos.write(c);
			gzin.close();
			gzbais.close();
			ungzbaos.close();
			ret = ungzbaos.toByteArray();
        } catch (CardException ce) {
        	throw new KaztokenException(ICCodes.CARDEXCEPTION.name(), CN, "getCertificate", ce.getMessage(), null);
		} catch (IOException ioe) {
			throw new KaztokenException(ICCodes.IOEXCEPTION.name(), CN, "getCertificate", ioe.getMessage(), null);
		}
		return ret;
	}
	
	/**
	 * Returns key ids grouped under "GOST" and "RSA". An id is listed only if its private key file
	 * matches a type pattern and both its public key and its certificate can be read.
	 */
	public Map getKeyIds() throws KaztokenException {
		HashMap<String, Set> ret = null;
		Set gostKeyIds = new HashSet();
		Set rsaKeyIds = new HashSet();
		try {
	        // If the card has no map file, getMapFile creates one at this point.
	        MapFileParser mapParser = getMapFile();
	        Map map = mapParser.getMapFile();
	        Set set = map.keySet();
	        Iterator it = set.iterator();
	        while (it.hasNext()) {
				Byte id = (Byte) it.next();
	            // select private key
	            capdu = new CommandAPDU(0x00, 0xA4, 0x08, 0x04, new byte[]{
	            		(byte) 0x10, (byte) 0x00, (byte) 0x10, (byte) 0x00, (byte) 0x60, (byte) 0x02,
	            		(byte) 0x00, id}, 0x100);
	            // Selects the private key file of this id; ids whose select fails are skipped.
	            respApdu = ch.transmit(capdu);
	            if(respApdu.getSW() == 0x9000) {
		            // The byte patterns are the 0x85 0x06 entries written by genKeyAndGetPKCS10
		            // (0x03) and genKeyRSAAndGetPKCS10 (0x23).
		            if (ByteUtils.indexOf(respApdu.getData(), new byte[]{(byte) 0x85, (byte)0x06, (byte) 0x03}) != -1) {
		            	// getCertificate throws KaztokenException on card or gzip errors, and that
		            	// is not caught here, so one bad entry aborts the whole listing.
		            	if(getPublicKey(id) != null && getCertificate(id) != null)
		            		gostKeyIds.add(id);
		            } else if (ByteUtils.indexOf(respApdu.getData(), new byte[]{(byte) 0x85, (byte)0x06, (byte) 0x23}) != -1) {
									if(getPublicKeyRSA(id) != null && getCertificate(id) != null)
										rsaKeyIds.add(id);
		            }
	            }
	        }
	        if(rsaKeyIds != null || gostKeyIds != null) {
	        	// Both sets are created at the top and never set to null, so the map holds both
	        	// keys, each possibly empty.
	        	ret = new HashMap<String, Set>();
	        	ret.put("GOST", gostKeyIds);
	        	ret.put("RSA", rsaKeyIds);
	        }
        } catch (CardException ce) {
        	throw new KaztokenException(ICCodes.CARDEXCEPTION.name(), CN, "getKeyIds", ce.getMessage(), null);
		}
        return ret;
	}
		
    /**
     * Sends a final class-0x80 command, then disconnects with reset in the finally block, so the
     * card is released even if that command fails. A CardException is only logged.
     */
    public void disconnect() {
        try {
            capdu = new CommandAPDU(0x80, 0x40, 0x00, 0x00, 0x00);
            try {
                respApdu = ch.transmit(capdu);
            } finally {
            	sc.disconnect(true);
            }
        } catch (CardException e) {
            debugOut(e.getMessage());
		}
    }

	/**
	 * Writes bytes to fileName, Base64-encoded when isEncode is set; any failure is only logged.
	 */
	private void saveToFile(byte[] bytes, String fileName, boolean isEncode) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            fos.write(isEncode ? Base64.encode(bytes) : bytes);
            fos.close();
        } catch (Exception ex) {
        	debugOut(ex.getMessage());
        }
    }
    
    /**
     * Every log line goes to standard output prefixed with "[Kaztoken]> ".
     */
    private void debugOut(String s) {
    	System.out.println("[Kaztoken]> " + s);
    }
}
