/*
 * Drives a smart card over javax.smartcardio. It confirms the card type, logs in with a PIN, and
 * offers key generation, signing, public-key export, certificate storage and random bytes through
 * the JMToken methods it overrides. Every card exchange goes through the inherited channel ch, and
 * each method builds its command in the shared capdu field and leaves the answer in respApdu, so
 * one call must finish before the next starts. Certificate files are reached by selecting MF, then
 * SDO_DF for ids 0x87 and 0x88, then the file that certByKey gives. The aliases map built in the
 * constructor turns user names into those key ids.
 */
package kz.obsaren.pcsc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import kz.obsaren.jce.exception.IOLACardException;
import kz.obsaren.jce.exception.KZIDCardException;
import kz.obsaren.jce.provider.JMGOST3410PrivateKey;
import kz.obsaren.jce.provider.JMRSAPrivateKey;
import kz.obsaren.util.encoders.Hex;

public final class KZIDCard extends JMToken {

  private static final String CN = KZIDCard.class.getSimpleName();
  private static final String RSAALIAS = "RSA0";
  private static final String RSA2048ALIAS1 = "RSA1";
  private static final String RSA2048ALIAS2 = "RSA2";
  private static final String GOSTALIAS = "GOST0";
  private static final String GOSTALIAS2 = "GOST1";
  
  /**
   * Built per instance because two of each key's four names embed tokenId.
   */
  private Map<String, Byte> aliases=null;  
  /**
   * Maps a key id to the two-byte id of the file that holds its certificate, and before any
   * certificate is stored, its alias. The files for 0x87 and 0x88 sit inside SDO_DF, and those for
   * 0x86 and 1 are reached straight from MF. Id 2 has no entry.
   */
  private static final Map<Byte, byte[]> certByKey=new HashMap<Byte, byte[]>();  
  
  /**
   * The complete fixed command that getPublicKeyGOST sends; nothing in it is filled in at run
   * time.
   */
  private static final byte[] publicKeyGostAPDU={
    (byte)0x00, (byte)0xCB, (byte)0x3F, (byte)0xFF, (byte)0x05,
    (byte)0x4D, (byte)0x03, (byte)0xBF, (byte)0xA1, (byte)0x01, (byte)0x00
  };
  
  /**
   * This and the next four arrays are the expected values that checkParameters compares, byte for
   * byte, with what the card returns for tags 0x81 to 0x85. A mismatch in any one makes
   * genKeyPairGOST call updateParameters.
   */
  private static final byte[] fieldPrime={
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFD, (byte)0x97
  };
  
  private static final byte[] order={
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0x6C, (byte)0x61, (byte)0x10, (byte)0x70,
    (byte)0x99, (byte)0x5A, (byte)0xD1, (byte)0x00,
    (byte)0x45, (byte)0x84, (byte)0x1B, (byte)0x09,
    (byte)0xB7, (byte)0x61, (byte)0xB8, (byte)0x93
  };
  
  private static final byte[] basePoint={
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01,
    (byte)0x8D, (byte)0x91, (byte)0xE4, (byte)0x71,
    (byte)0xE0, (byte)0x98, (byte)0x9C, (byte)0xDA,
    (byte)0x27, (byte)0xDF, (byte)0x50, (byte)0x5A,
    (byte)0x45, (byte)0x3F, (byte)0x2B, (byte)0x76,
    (byte)0x35, (byte)0x29, (byte)0x4F, (byte)0x2D,
    (byte)0xDF, (byte)0x23, (byte)0xE3, (byte)0xB1,
    (byte)0x22, (byte)0xAC, (byte)0xC9, (byte)0x9C,
    (byte)0x9E, (byte)0x9F, (byte)0x1E, (byte)0x14
  };
  
  private static final byte[] curveA={
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    (byte)0xFF, (byte)0xFF, (byte)0xFD, (byte)0x94
  };
  
  private static final byte[] curveB={
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xA6
  };
  
  /**
   * Root file id, selected with P1 0x00 at the start of every path walk to a key or certificate
   * file.
   */
  private static final byte[] MF=new byte[]{
    (byte)0x3F, (byte)0x00
  };
  
  private static final byte[] IIN_EF=new byte[]{
    (byte)0x03, (byte)0x01
  };
  
  private static final byte[] DG11_EF=new byte[]{
  };
  
  /**
   * DF that holds keys 0x87 and 0x88 and their certificate files; it is selected as a child (P1
   * 0x01) of the current DF.
   */
  private static final byte[] SDO_DF=new byte[]{
    (byte)0x01, (byte)0x01
  };
  
  static{
    // Each value is a file id under the DF selected just before it, so the file for 0x87 is 0x0101
    // inside SDO_DF.
    certByKey.put((byte) 0x86, new byte[]{(byte) 0x02, (byte) 0x06});
    certByKey.put((byte) 0x87, new byte[]{(byte) 0x01, (byte) 0x01});
    certByKey.put((byte) 0x88, new byte[]{(byte) 0x01, (byte) 0x02});
    certByKey.put((byte) 1, new byte[]{(byte) 0x02, (byte) 0x01});
  }

  /**
   * The card type test is a data-read command that must end with status 0x9000; any other status
   * means the terminal holds some other card. The returned bytes, as hex, become tokenId, and the
   * alias names below depend on it.
   */
  public KZIDCard(String tName, String pin) throws IOLACardException{
    super(tName, pin);
    try{
      capdu=new CommandAPDU(0x00, 0xCA, 0x00DF, 0x0001, 0x09);
      respApdu=ch.transmit(capdu);
      if (respApdu.getSW()!=0x9000)
        throw new KZIDCardException(
                IOLACardException.ICCodes.CARDEXCEPTION.name(),
                CN, "Constructor", tName+" is not KZIDCard", null
        );
      this.tokenId=Hex.encodeStr(respApdu.getData());
    }catch(CardException ce){
      throw new KZIDCardException(
              IOLACardException.ICCodes.CARDEXCEPTION.name(),
              CN, "Constructor", ce.getMessage(), null
      );
    }
    
    // Each key id gets four names: the fixed label, tokenId plus the id as two hex digits, the
    // label plus tokenId, and a digit from 1 to 4. For example, with tokenId "ab12" the second
    // GOST key answers to "GOST1", "ab1202", "GOST1ab12" and "2".
    aliases=new HashMap<String, Byte>();
    aliases.put(GOSTALIAS, (byte) 1);
    aliases.put(tokenId+"01", (byte) 1);
    aliases.put(GOSTALIAS+tokenId, (byte) 1);
    aliases.put("1", (byte) 1);
    aliases.put(GOSTALIAS2, (byte) 2);
    aliases.put(tokenId+"02", (byte) 2);
    aliases.put(GOSTALIAS2+tokenId, (byte) 2);
    aliases.put("2", (byte) 2);
    aliases.put(RSA2048ALIAS1, (byte) 0x87);
    aliases.put(tokenId+"87", (byte) 0x87);
    aliases.put(RSA2048ALIAS1+tokenId, (byte) 0x87);
    aliases.put("3", (byte) 0x87);
    aliases.put(RSA2048ALIAS2, (byte) 0x88);
    aliases.put(tokenId+"88", (byte) 0x88);
    aliases.put(RSA2048ALIAS2+tokenId, (byte) 0x88);
    aliases.put("4", (byte) 0x88);
    // The PIN "guest" skips verifyPin, so the session starts without a login.
    if (!(pin.equals("guest")))
      verifyPin(pin);        
  }
	
	@Override
	protected void verifyPin(String pin) throws IOLACardException{
		// Exactly four bytes are accepted, counted after pin.getBytes() with the default charset.
		// They fill the front of an 8-byte block whose other four bytes keep the 0x30 filler, so
		// "1234" is sent as 31 32 33 34 30 30 30 30.
		if ((pin!=null) && (pin.getBytes().length==4)){
			byte[] pinb={0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x30};
			try {
			System.arraycopy(pin.getBytes(), 0, pinb, 0, 4);
			capdu = new CommandAPDU(0x00, 0x20, 0x00, 0x02,pinb);				
			respApdu = ch.transmit(capdu);
			if (respApdu.getSW() != 0x9000) {
				if ((respApdu.getSW1()) == 0x63) {
					// SW1 0x63 reports the remaining tries in the low hex digit of SW2. For
					// example 0xC2 becomes "c2", the digit at index 1 is 2, and that count becomes
					// the exception message.
					int retryCount = Character.getNumericValue(Integer.toHexString(respApdu.getSW2()).charAt(1));
					throw new KZIDCardException(
																			IOLACardException.ICCodes.VERIFYPIN.name(),
																			CN, "verifyPin", String.valueOf(retryCount), null
																	);
	
				} else {
					// Other statuses go into the message as hex, for example "Status: 6983".
					String sw=Integer.toHexString(respApdu.getSW());
					throw new KZIDCardException(
																			IOLACardException.ICCodes.VERIFYPIN.name(),
																			CN, "verifyPin", "Status: "+sw, null
																	);
				}
			}
			debugOut("Log on... ok!");
			}catch(CardException ce){
			throw new KZIDCardException(
																	IOLACardException.ICCodes.CARDEXCEPTION.name(),
																	CN, "verifyPin", ce.getMessage(), null
															);
			}
		}else{
			throw new KZIDCardException(
																	IOLACardException.ICCodes.VERIFYPIN.name(),
																	CN, "verifyPin", "Pin length != 4", null
															);
		}
	}
	
	@Override
	public boolean changePin(byte[] newPin) throws IOLACardException{
		// Uses the same four-byte rule and 0x30 padding as verifyPin. Only the new PIN block is
		// sent, and a status other than 0x9000 returns false instead of throwing.
		if ((newPin==null) || (newPin.length!=4))
			throw new KZIDCardException(
																	IOLACardException.ICCodes.CHANGEPIN.name(),
																	CN, "changePin", "Pin length != 4", null
															);
		byte[] pinb={0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x30};
		System.arraycopy(newPin, 0, pinb, 0, 4);
		try{
			capdu = new CommandAPDU(0x00, 0x24, 0x01, 0x02, pinb);
			respApdu = ch.transmit(capdu);
			return respApdu.getSW() == 0x9000;
		}catch(CardException ce){
			throw new KZIDCardException(
																	IOLACardException.ICCodes.CHANGEPIN.name(),
																	CN, "changePin", ce.getMessage(), null
															);
		}
	}
	
	private byte[] getPublicKeyRSA(byte keyId) throws CardException{
		debugOut("Get RAW RSA public key");
		byte[] publicKey=new byte[256];
		// Clearing the top bit gives the object number, so key 0x87 reads object 0x07 and key 0x86
		// reads 0x06. Only 0x06 is read without entering SDO_DF, which relies on getPublicKey
		// having selected MF.
		byte sdoId=(byte)(keyId&0x7F);
		// Extended-length form: Lc is the three bytes 00 00 05, and the two trailing zero bytes
		// form a two-byte Le that asks for up to 65536 response bytes.
		byte[] rsaModulus={
				(byte)0x00, (byte)0xCB, (byte)0x3F, (byte)0xFF, (byte)0x00, (byte)0x00, (byte)0x05,
				(byte)0x4D, (byte)0x03, (byte)0xBF, (byte)0xA1, sdoId, (byte)0x00, (byte)0x00
		};
		if (sdoId!=0x06)
			selectFile(0x01, false, SDO_DF);
		capdu=new CommandAPDU(rsaModulus);
		respApdu=ch.transmit(capdu);						
		
		System.out.println(respApdu);
		
		byte[] publicKeyRaw=respApdu.getData();
		// The modulus is the 256 bytes after a 15-byte header, so the response data must hold at
		// least 271 bytes or arraycopy throws.
		System.arraycopy(publicKeyRaw, 15, publicKey, 0, publicKey.length);
		
		return publicKey;
	}
	
	private byte[] getPublicKeyGOST(byte keyId) throws CardException{
		debugOut("Get RAW GOST public key");
		byte[] publicKey=new byte[64];
		capdu=new CommandAPDU(publicKeyGostAPDU);
		respApdu=ch.transmit(capdu);
		
		System.out.println(respApdu);
		
		byte[] publicKeyRaw=new byte[64];
		// The 64 key bytes start after a 9-byte header in the response.
		System.arraycopy(respApdu.getData(), 9, publicKeyRaw, 0, 64);
		// reverse the byte order of each 32-byte half
		for(int i=0; i<32; i++)
			publicKey[i]=publicKeyRaw[31-i];
		// For example, raw byte 32 lands at index 63 and raw byte 63 lands at index 32.
		for(int i=0; i<32; i++)
			publicKey[i+32]=publicKeyRaw[63-i];
		return publicKey;
	}
	
	@Override
	public byte[] getPublicKey(String keyName, byte keyId) throws CardException{
		byte[] ret=null;
		// MF is selected first so that each helper's optional SDO_DF select starts from the root.
		// Names other than "GOST" and "RSA" return null.
		selectFile(0x00, false, MF); // MF
		if (keyName.equals("GOST"))
			ret=getPublicKeyGOST(keyId);
		else if(keyName.equals("RSA"))
			ret=getPublicKeyRSA(keyId);		
		return ret;
	}
	
	private byte[] signRSA(byte[] data, byte keyId) throws CardException{
		debugOut("RSA signing");
		// The 35-byte block is the 15-byte fixed prefix followed by data, so data is expected to
		// be 20 bytes. Fewer bytes leave trailing zeros, and more make arraycopy throw.
		byte[] hash=new byte[0x23];
		byte[] hashPre={
				(byte)0x30, (byte)0x21, (byte)0x30, (byte)0x09, (byte)0x06,
				(byte)0x05, (byte)0x2B, (byte)0x0E, (byte)0x03, (byte)0x02, (byte)0x1A,
				(byte)0x05, (byte)0x00, (byte)0x04, (byte)0x14
		};
		System.arraycopy(hashPre, 0, hash, 0, 0x0F);
		System.arraycopy(data, 0, hash, 0x0F, data.length);
		// Key 0x86 is used from MF; every other id is looked up inside SDO_DF.
		if (keyId!=(byte)0x86)
			selectFile(0x01, false, SDO_DF);
		// Sets the key reference (tag 0x84, length 1, keyId) for the next command. Its status is
		// not checked, so a bad key id shows up only as a failure of the signing step.
		capdu=new CommandAPDU(0x00, 0x22, 0x41, 0xA4,
																new byte[]{(byte)0x84, 0x01, keyId});
		respApdu=ch.transmit(capdu);
		
		System.out.println(respApdu);
		
		capdu=new CommandAPDU(0x00, 0x88, 0x02, 0x00,
																		hash);
		respApdu=ch.transmit(capdu);
		// The status appears in decimal, so 0x6A88 is shown as 27272.
		if (respApdu.getSW()!=0x9000)
			throw new CardException("Erron on sign: "+respApdu.getSW());
		return respApdu.getData();
	}
	
	private byte[] signGOST(byte[] data, byte keyId) throws CardException{
		debugOut("GOST signing");
		// Uses the same key-reference setup as signRSA but with P2 0xB6 and no SDO_DF select, so
		// the MF selected by sign is the context.
		capdu=new CommandAPDU(0x00, 0x22, 0x41, 0xB6,
																new byte[]{(byte)0x84, 0x01, keyId});
		respApdu=ch.transmit(capdu);
		
		System.out.println(respApdu);
		
		// data is sent as given, with no prefix added.
		capdu=new CommandAPDU(0x00, 0x2A, 0x9E, 0x9A,
																data);
		respApdu=ch.transmit(capdu);
		
		System.out.println(respApdu);
		if (respApdu.getSW()!=0x9000)
			throw new CardException("Erron on sign: "+respApdu.getSW());
		// The response must hold at least 64 bytes; each 32-byte half is then reversed in the same
		// way as in getPublicKeyGOST.
		byte[] gostSignRaw=respApdu.getData();
		byte[] gostSign=new byte[64];
		// reverse the byte order of each 32-byte half
		for(int i=0; i<32; i++)
			gostSign[i]=gostSignRaw[31-i];
		for(int i=0; i<32; i++)
			gostSign[i+32]=gostSignRaw[63-i];
		return gostSign;	
	}
	
	@Override
	public byte[] sign(String keyName, byte[] data, byte keyId) throws CardException{
		byte[] ret=null;
		selectFile(0x00, false, MF); // MF
		if (keyName.equals("GOST"))
			ret=signGOST(data, keyId);
		else if (keyName.equals("RSA"))
			ret=signRSA(data, keyId);
		return ret;
	}
	
	private byte genKeyPairRSA(String keyName, boolean isXch) throws KZIDCardException{
		debugOut("RSA key pair generation");
		// Unknown names give 0. A name whose id is not one of the RSA ids but which contains "RSA"
		// is reassigned: with isXch false it goes to 0x87, and with true to 0x88. For example
		// "myRSA" becomes 0x87, while "RSA2" keeps 0x88 whatever isXch is.
		byte keyId = aliases.getOrDefault(keyName, (byte) 0);
		if (!((keyId == (byte)0x86) || (keyId == (byte)0x87) || (keyId == (byte)0x88)) && keyName.contains("RSA")){
			if(!isXch)
				keyId = (byte)0x87;
			else
				keyId = (byte)0x88;
		}			
		try{
			// A name that is neither known nor contains "RSA" stays at 0 and is refused before any
			// card command is sent.
			if (keyId==0)
				throw new KZIDCardException(
								IOLACardException.ICCodes.GENKEY.name(),
								CN, "genKeyRSAAndGetPKCS10", "Wrong alias: "+keyName, null
								);
			if (keyId!=(byte)0x86)
				selectFile(0x01, false, SDO_DF);
			// The pair is generated in key object keyId. On success, writeAlias zeroes the
			// certificate file's length header and stores the name there, so getCertificate
			// returns null until setCertificate is called.
			capdu=new CommandAPDU(0x00, 0x46, 0x02, 0x00,
																		new byte[]{(byte)0x84, 0x01, keyId});
			respApdu=ch.transmit(capdu);
			if (respApdu.getSW()!=0x9000)
				throw new KZIDCardException(
								IOLACardException.ICCodes.GENKEY.name(),
								CN, "genKeyRSAAndGetPKCS10", "Status: "+respApdu.getSW(), null
								);
			writeAlias(keyId, keyName);
		}catch(CardException ce){
			throw new KZIDCardException(
							IOLACardException.ICCodes.CARDEXCEPTION.name(),
							CN, "genKeyRSAAndGetPKCS10", ce.getMessage(), null
							);
		}
		return keyId;
	}
	
	private byte genKeyPairGOST(String keyName) throws KZIDCardException{
		debugOut("GOST key pair generation");
		try{
			// checkParameters reads tags 0x85 down to 0x81 and stops at the first mismatch. Only
			// then are the three SDOs created, before the key is generated.
			if (!checkParameters())
				updateParameters();
			// The GOST key is always generated into object 1, and the returned id is 1 whatever
			// keyName is.
			capdu=new CommandAPDU(0x00, 0x46, 0x02, 0x00,
																		new byte[]{(byte)0x84, 0x01, 0x01});
			respApdu=ch.transmit(capdu);
			if (respApdu.getSW()!=0x9000)
				throw new KZIDCardException(
								IOLACardException.ICCodes.GENKEY.name(),
								CN, "genKeyRSAAndGetPKCS10", "Status: "+respApdu.getSW(), null
								);
			writeAlias((byte)0x01, keyName);
			return (byte)0x01;
		}catch(CardException ce){
			throw new KZIDCardException(
							IOLACardException.ICCodes.CARDEXCEPTION.name(),
							CN, "genKeyAndGetPKCS10", ce.getMessage(), null
							);
		}
	}
	
	@Override
	public byte generateKeyPair(String algName, String keyName, boolean isXch) throws IOLACardException{
		byte keyId;
		if (algName.equals("GOST"))
			keyId=genKeyPairGOST(keyName);
		else if (algName.equals("RSA"))
			keyId=genKeyPairRSA(keyName, isXch);
		else
			throw new KZIDCardException(
							IOLACardException.ICCodes.GENKEY.name(),
							CN, "generateKeyPair", "Unknown algorithm", null
							);
		return keyId;
	}
	
	@Override
	protected void debugOut(String outData){
		System.out.println("[KZ ID CARD]> "+outData);
	}
	
	@Override
	public void disconnect(){
		try{
			// disconnect(false) ends the session without resetting the card. A failure is only
			// logged, so callers never see an exception here.
			if (this.sc!=null)
				this.sc.disconnect(false);
		}catch(CardException e){
			debugOut(e.getMessage());
		}
	}
	
	/**
	 * The three commands run in order and each must return 0x9000; the first failure throws, and
	 * the later commands are not sent.
	 */
	private void updateParameters() throws CardException, KZIDCardException{
		debugOut("Update GOST parameters");
		// CREATE SDO private
		byte[] createSDOprivate={
				(byte)0x00, (byte)0xDB, (byte)0x3F, (byte)0xFF, (byte)0x0A,
				(byte)0xBF, (byte)0xA0, (byte)0x01, (byte)0x06, (byte)0x7F, (byte)0x49, (byte)0x03,
				(byte)0x80, (byte)0x01, (byte)0x01
		};
		capdu=new CommandAPDU(createSDOprivate);
		respApdu=ch.transmit(capdu);
		if (respApdu.getSW()!=0x9000)
			throw new KZIDCardException(
							KZIDCardException.IDCCodes.UPDATEPARAMS.name(),
							CN, "updateParameters", "Status: "+respApdu.getSW(), null
							);

		// CREATE SDO pub1
		byte[] createSDOpub1={
				(byte)0x00, (byte)0xDB, (byte)0x3F, (byte)0xFF, (byte)0x0A,
				(byte)0xBF, (byte)0xA1, (byte)0x01, (byte)0x06, (byte)0x7F, (byte)0x49, (byte)0x03,
				(byte)0x80, (byte)0x01, (byte)0x01
		};
		capdu=new CommandAPDU(createSDOpub1);
		respApdu=ch.transmit(capdu);
		if (respApdu.getSW()!=0x9000)
			throw new KZIDCardException(
							KZIDCardException.IDCCodes.UPDATEPARAMS.name(),
							CN, "updateParameters", "Status: "+respApdu.getSW(), null
							);
		
		// CREATE SDO pub2
		byte[] createSDOpub2={
				(byte)0x00, (byte)0xDB, (byte)0x3F, (byte)0xFF, (byte)0x0A,
				(byte)0xBF, (byte)0xA1, (byte)0x02, (byte)0x06, (byte)0x7F, (byte)0x49, (byte)0x03,
				(byte)0x80, (byte)0x01, (byte)0x01
		};
		capdu=new CommandAPDU(createSDOpub2);
		respApdu=ch.transmit(capdu);
		if (respApdu.getSW()!=0x9000)
			throw new KZIDCardException(
							KZIDCardException.IDCCodes.UPDATEPARAMS.name(),
							CN, "updateParameters", "Status: "+respApdu.getSW(), null
							);
	}
	
	/**
	 * Reads one parameter by tag and drops the first 9 bytes of the reply. A reply of 9 bytes or
	 * fewer counts as no value and throws.
	 */
	private byte[] getParameter(byte param)
								throws CardException, KZIDCardException{
		byte[] value=null;
		byte[] apduG={
				(byte)0x00, (byte)0xCB, (byte)0x3F, (byte)0xFF, (byte)0x06,
				(byte)0x4D, (byte)0x04, (byte)0xBF, (byte)0xA0, (byte)0x01, param, (byte)0x00
		};
		capdu=new CommandAPDU(apduG);
		respApdu=ch.transmit(capdu);
		if(respApdu.getSW()!=0x9000)
			throw new KZIDCardException(
							KZIDCardException.IDCCodes.GETPARAMS.name(),
							CN, "getParameter", "Status: "+respApdu.getSW(), null
							);
		byte[] data=respApdu.getData();
		if ((data!=null) && (data.length>9)){
			value=new byte[data.length-9];
			System.arraycopy(data, 9, value, 0, value.length);
		}
		if (value==null)
			throw new KZIDCardException(
							KZIDCardException.IDCCodes.GETPARAMS.name(),
							CN, "getParameter", "Null value", null
							);
		return value;
	}
	
	private boolean checkParameters()
														throws CardException, KZIDCardException{
		// A non-0x9000 status inside getParameter throws rather than returning false, so a card
		// without one of these tags fails generation instead of reaching updateParameters.
		return 
							Arrays.equals(order, getParameter((byte)0x85)) &&
							Arrays.equals(basePoint, getParameter((byte)0x84)) &&
							Arrays.equals(curveB, getParameter((byte)0x83)) &&
							Arrays.equals(curveA, getParameter((byte)0x82)) &&
							Arrays.equals(fieldPrime, getParameter((byte)0x81));
	}
	
	/**
	 * Walks to the certificate file through MF, then SDO_DF for 0x87 and 0x88. The two header
	 * bytes are zeroed to mean no certificate, and the alias, read as hex, is written from offset
	 * 2. For example "0a0b" puts 0x0A and 0x0B at offsets 2 and 3.
	 */
	private void writeAlias(byte keyId, String alias) throws CardException{
		selectFile(0x00, false, MF);
		if ((keyId==(byte)0x87) || (keyId==(byte)0x88))
			selectFile(0x01,false, SDO_DF);
		selectFile(0x02, false, certByKey.get(keyId));
		byte[] aliasb=Hex.decode(alias);
		capdu = new CommandAPDU(0x00, 0xD6, 0x00, 0x00,new byte[]{0x00,0x00});
		ch.transmit(capdu);
		writeBinary(aliasb, (short) 2, (short) aliasb.length);
	}
	
	/**
	 * Mirrors writeAlias: it reads length bytes from offset 2 and returns them as hex, so callers
	 * compare aliases in that same hex form.
	 */
	private String readAlias(byte keyId, short length) throws CardException{
		selectFile(0x00, false, MF);
		if ((keyId==(byte)0x87) || (keyId==(byte)0x88))
			selectFile(0x01,false, SDO_DF);
		selectFile(0x02, false, certByKey.get(keyId));
		byte[] binary=readBinary((short) 0x02, length);
		return Hex.encodeStr(binary);
	}
	
	@Override
	public void setCertificate(byte fileId, byte[] certificate) throws CardException, IOLACardException{		
		debugOut("Set certificate");
		try{
			// The certificate is gzip-compressed first, and the 2048-byte limit applies to the
			// compressed size.
			ByteArrayOutputStream gzbaos = new ByteArrayOutputStream();
      GZIPOutputStream gzout = new GZIPOutputStream(gzbaos);
      gzout.write(certificate);
      gzout.finish();
      gzout.close(); 
      gzbaos.close();
			byte[] gzcer=gzbaos.toByteArray();
			if (gzcer.length>2048)
				throw new KZIDCardException(
							IOLACardException.ICCodes.TOOBIGCERTSIZE.name(),
							CN, "setCertificate", "Too big certificate > 2048", null
							);
			// The compressed length is at most 2048, so it fits a short. It is stored big-endian,
			// so 1500 bytes gives the header 0x05 0xDC.
			short certSize=(short) gzcer.length;
			ByteBuffer bb=ByteBuffer.allocate(2);
			bb.putShort(certSize);
			debugOut("Certificate has been GZipped");
			debugOut("was: "+certificate.length+"; now: "+certSize);
			selectFile(0x00, false, MF);
			if ((fileId==(byte)0x87) || (fileId==(byte) 0x88))
				selectFile(0x01, false, SDO_DF);
			selectFile(0x02, false, certByKey.get(fileId));
			// the first two bytes of the file hold the compressed size
			capdu = new CommandAPDU(0x00, 0xD6, 0x00, 0x00,new byte[]{bb.get(0),bb.get(1)});
			respApdu = ch.transmit(capdu);
			// The compressed data follows the header, starting at offset 2.
			writeBinary(gzcer, (short) 0x02, certSize);
		}catch(CardException ce){
			throw new KZIDCardException(
							IOLACardException.ICCodes.CARDEXCEPTION.name(),
							CN, "setCertificate", ce.getMessage(), null
							);
    }catch(IOException ioe){
      throw new KZIDCardException(
              IOLACardException.ICCodes.IOEXCEPTION.name(),
              CN, "setCertificate", ioe.getMessage(), null
              );
    }		
	}
	
	@Override
	public void setCertificate(String alias, byte[] certificate) 
								throws CardException, IOLACardException{
		// Each key id appears four times in aliases.values(), so a file may be read up to four
		// times. The first file whose stored hex alias equals alias receives the certificate. The
		// read length is the decoded alias length, so "0a0b" reads 2 bytes.
		for(Iterator<Byte> it=aliases.values().iterator(); it.hasNext(); ){
			byte keyId=it.next();
			try{
				String al = readAlias(keyId, (short) Hex.decode(alias).length);
				if (alias.equals(al)){
					setCertificate(keyId, certificate);
					return;
				}
			}catch(CardException ce){
				throw new KZIDCardException(
								IOLACardException.ICCodes.CARDEXCEPTION.name(),
								CN, "setCertificate", ce.getMessage(), null
								);
			}
		}
		// Reached only when no file matched.
		throw new KZIDCardException(
						IOLACardException.ICCodes.CARDEXCEPTION.name(),
						CN, "setCertificate", "Wrong alias: "+alias, null
						);
	}
	
	@Override
	public byte[] getCertificate(String alias) 
									throws CardException, IOLACardException{
		byte[] ret=null;
		// Only names in aliases are accepted; the alias strings stored on the card are not
		// consulted, and unknown names return null.
		Byte keyId=aliases.get(alias);
		if (keyId!=null)
			ret=getCertificate(keyId.byteValue());
		return ret;
	}
	
	@Override
	public byte[] getCertificate(byte fileId) 
								throws CardException, IOLACardException{
		byte[] ret=null;
		debugOut("Get certificate");
		try{
			selectFile(0x00, false, MF);
			if ((fileId==(byte)0x87) || (fileId==(byte) 0x88))
				selectFile(0x01, false, SDO_DF);
			selectFile(0x02, false, certByKey.get(fileId));
			// Reads the 2-byte big-endian length header. A value of 0 is what writeAlias leaves,
			// and it is returned as null, meaning no certificate.
			capdu=new CommandAPDU(0x00, 0xB0, 0x00, 0x00, 2);
			respApdu=ch.transmit(capdu);
			System.out.println(respApdu);
			
			ByteBuffer bb=ByteBuffer.allocate(2);
			bb.put(respApdu.getData());
			short certSize=bb.getShort(0);
			if (certSize==0)
				return null;
			debugOut("certsize = "+certSize);
			// Reads certSize bytes starting right after the header.
			byte[] certificate=readBinary((short) 2, certSize);
			
			ByteArrayOutputStream ungzbaos=new ByteArrayOutputStream();
			ByteArrayInputStream gzbais=new ByteArrayInputStream(certificate);
			try{
				debugOut("UnGZipping certificate");
				GZIPInputStream gzin=new GZIPInputStream(gzbais);
				for(int c=gzin.read(); c!=-1; c=gzin.read())
					ungzbaos.write(c);
				gzin.close();
				gzbais.close();
				ungzbaos.close();
				ret=ungzbaos.toByteArray();
			}catch(IOException ioe){
				// not compressed, return as stored
				ret=certificate;
			}			
		}catch(CardException ce){
			throw new KZIDCardException(
							IOLACardException.ICCodes.CARDEXCEPTION.name(),
							CN, "getCertificate", ce.getMessage(), null
							);
		}
		return ret;
	}

	@Override
	public Set getAliases() throws IOLACardException {
		// Returns the live key-set view of aliases, not a copy.
		return aliases.keySet();
	}

	@Override
	public PrivateKey getKey(String alias) throws IOLACardException {
		PrivateKey key=null;
		byte keyId = aliases.getOrDefault(alias, (byte) 0);
		// RSAALIAS+tokenId is not in aliases and is checked first, so only it yields key 0x86. Ids
		// 0x87 and 0x88 give RSA keys, ids 1 and 2 give GOST keys, and unknown names give null.
		if (alias.equals(RSAALIAS+tokenId))
			key = new JMRSAPrivateKey(this, (byte)0x86);
		else if (keyId == (byte)0x87)
			key = new JMRSAPrivateKey(this, (byte)0x87);
		else if (keyId == (byte)0x88)
			key = new JMRSAPrivateKey(this, (byte) 0x88);
		else if(keyId != 0)
			key = new JMGOST3410PrivateKey(this, keyId);
		return key;
	}

	@Override
	public byte[] getRandom(int lc) {
		byte[] ret=null;
		try{
			// Asks the card for lc random bytes. A non-0x9000 status or a CardException yields
			// null, and the data length is not compared with lc.
			capdu = new CommandAPDU(0x00, 0x84, 0x0000, 0x0000, lc);
			respApdu = ch.transmit(capdu);
			if(respApdu.getSW() == 0x9000)
				ret=respApdu.getData();
		}catch(CardException ex){};
		return ret;
	}
	
	/**
	 * P1 picks the kind of select: 0x00 selects by file id (used here for MF), 0x01 a child DF of
	 * the current one, and 0x02 an EF under the current DF. Every caller passes false, so P2 is
	 * 0x0C and no file information is returned. The status is not checked, so a failed select
	 * shows up only in the next command.
	 */
	private ResponseAPDU selectFile(int type, boolean isDataNeed, byte[] file)
													throws CardException{
		capdu=new CommandAPDU(0x00, 0xA4, type, (isDataNeed?0x00:0x0C),
																		file);
		return ch.transmit(capdu);
	}
}
