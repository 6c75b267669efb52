/*
 * Drives a smart-card applet through APDUs: selecting it, proving a PIN or PUK, managing named key
 * and certificate containers, generating key pairs, signing, and fetching random bytes. Every
 * command goes through Transmit, which maps status 0x9000 to zero and returns any other status
 * word as the error code. Most private helpers return such codes, and the public methods turn a
 * non-zero code into an exception. VerifyPin runs a challenge-response that derives the 16-byte
 * SessionKey from an MD5 hash of the PIN and two random values. Every later call that sends or
 * receives protected data encrypts or decrypts it under that key, so PIN verification must come
 * first. Containers are chosen by index or by name before their size, data or signature buffers
 * are read or written, and transfers longer than 104 bytes are split into chunks whose offset
 * travels in P1/P2.
 */
package kz.obsaren.pcsc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

import kz.obsaren.jce.exception.EtokenJavaException;
import kz.obsaren.jce.exception.IOLACardException;
import kz.obsaren.jce.provider.JMGOST3410PrivateKey;
import kz.obsaren.jce.provider.JMRSAPrivateKey;
import kz.obsaren.util.ByteUtils;

public final class EtokenJava extends JMToken {

	/**
	 * Class name passed as the source argument of every EtokenJavaException thrown here.
	 */
	private static final String CN = EtokenJava.class.getSimpleName();

	/**
	 * Application identifier placed after the SELECT header in SelectApplet; its length of 11
	 * bytes becomes the Lc byte.
	 */
	private static final byte[] ETJ_AID = new byte[] { 'I', 'O', 'L', 'A', '0', 'C', 'A', 'R', 'D', 0x02, 0x02 };

	/* ETJ instruction classes */
	private static final byte ETJ_CLA_STORE = (byte) 0x80;
	/**
	 * CLA bytes. ETJ_CLA_KEYS and ETJ_CLA_CERTIFICATES are also the StoreType values that the
	 * container helpers copy straight into request[0], so the same instruction acts on whichever
	 * store the caller names.
	 */
	private static final byte ETJ_CLA_KEYS = (byte) 0x90;
	private static final byte ETJ_CLA_CERTIFICATES = (byte) 0xA0;
	private static final byte ETJ_CLA_PRNG = (byte) 0xB0;

	/**
	 * INS bytes for the container and PIN commands; each helper below places one of them in
	 * request[1].
	 */
	private static final byte ETJ_INS_GETCONTAINERSCOUNT = (byte) 0x01;
	private static final byte ETJ_INS_GETCONTAINERINDEX = (byte) 0x02;
	private static final byte ETJ_INS_SETCONTAINERINDEX = (byte) 0x03;
	private static final byte ETJ_INS_GETCONTAINERNAME = (byte) 0x04;
	private static final byte ETJ_INS_SETCONTAINERNAME = (byte) 0x05;
	private static final byte ETJ_INS_CREATECONTAINER = (byte) 0x06;
	private static final byte ETJ_INS_REMOVECONTAINER = (byte) 0x07;
	private static final byte ETJ_INS_SELECTCONTAINER = (byte) 0x08;
	private static final byte ETJ_INS_GETCONTAINERDATASIZE = (byte) 0x09;
	private static final byte ETJ_INS_PUTCONTAINERDATASIZE = (byte) 0x0A;
	private static final byte ETJ_INS_GETCONTAINERDATA = (byte) 0x0B;
	private static final byte ETJ_INS_PUTCONTAINERDATA = (byte) 0x0C;
	private static final byte ETJ_INS_CHANGEPIN = (byte) 0x10;
	private static final byte ETJ_INS_ISSELECTED = (byte) 0x12;
	private static final byte ETJ_INS_GENRANDOM = (byte) 0x14;
	private static final byte ETJ_INS_GETCONTAINERUNIQ = (byte) 0x17;
	private static final byte ETJ_INS_SETCONTAINERUNIQ = (byte) 0x18;
	private static final byte ETJ_INS_GETVERSION = (byte) 0x19;

	/**
	 * Handshake and PIN-management instructions. The variants ending in 2 run the same three-step
	 * exchange for the PUK in VerifyPuk, while the plain ones serve VerifyPin.
	 */
	private static final byte ETJ_INS_INITIALIZEUPDATE = (byte) 0x30;
	private static final byte ETJ_INS_INTERNALAUTHENTICATE = (byte) 0x31;
	private static final byte ETJ_INS_EXTERNALAUTHENTICATE = (byte) 0x32;
	private static final byte ETJ_INS_GETTRIESREMAINING = (byte) 0x33;
	private static final byte ETJ_INS_INITIALIZEUPDATE2 = (byte) 0x34;
	private static final byte ETJ_INS_INTERNALAUTHENTICATE2 = (byte) 0x35;
	private static final byte ETJ_INS_EXTERNALAUTHENTICATE2 = (byte) 0x36;
	private static final byte ETJ_INS_GETTRIESREMAINING2 = (byte) 0x37;
	private static final byte ETJ_INS_UNBLOCKPIN2 = (byte) 0x38;
	private static final byte ETJ_INS_CHANGEPIN2 = (byte) 0x39;
	private static final byte ETJ_INS_CHANGEPUK = (byte) 0x3A;

	/**
	 * Largest plaintext chunk, 104 bytes, moved per APDU. A protected chunk grows by a 16-byte
	 * digest and 1 to 8 padding bytes, so 104 becomes 128 on the wire.
	 */
	private static final short ETJ_TRANSMIT_BLOCKSIZE = 0x68;

	private static final byte ETJ_APPLET_VERSION = 0x02;

	/**
	 * Algorithm identifiers that GenKey sends as P1.
	 */
	private static final byte RSA_ALGID = 0x01;
	private static final byte GOST_ALGID = 0x07;
	/**
	 * Key sizes in bits. The code derives the expected public-key lengths from them: 2048 / 8 =
	 * 256 bytes for RSA and 256 / 4 = 64 bytes for GOST.
	 */
	private static final short RSA_KEYSIZE = 2048;
	private static final short GOST_KEYSIZE = 256;

	private static final byte ETJ_INS_GENKEY = (byte) 0x1a;
	private static final byte ETJ_INS_SIGNHASH = (byte) 0x1b;
	private static final byte ETJ_INS_GETSIGNSIZE = (byte) 0x1c;
	private static final byte ETJ_INS_GETSIGN = (byte) 0x1d;
	private static final byte ETJ_INS_PUTSIGNSIZE = (byte) 0x1e;
	private static final byte ETJ_INS_PUTSIGN = (byte) 0x1f;
	private static final byte ETJ_INS_ENCRYPTBLOCK = (byte) 0x21;
	private static final byte ETJ_INS_DECRYPTBLOCK = (byte) 0x22;

	/* ETJ error codes */
	private static final int IOLACCI_E_OK = 0x00000000;
	private static final int IOLA_E_ERROR_PREFIX = 0xA00C0000;
	/**
	 * Status word Transmit treats as success; it is compared as the int 0x9000 there.
	 */
	private static final short IOLA_E_APDU_SUCCESS = (short) 0x9000;
	/**
	 * Returned for failures detected on the host side, such as bad argument sizes or a cipher or
	 * digest error, without any APDU being sent.
	 */
	private static final int SCARD_F_INTERNAL_ERROR = 0x80100001;
	/**
	 * Returned by CheckCardCryptogram when the card's cryptogram does not match the one recomputed
	 * locally, meaning the key derived from the entered PIN differs from the card's.
	 */
	private static final short IOLA_E_APDU_WRONG_PIN = (short) 0x6300;

	/**
	 * 16-byte two-key 3DES session key. It is allocated in the constructor and refilled by
	 * BuildSessionKey on each PIN or PUK verification, and it is read by every
	 * EncryptData/DecryptData call, so protected commands only work after a successful handshake.
	 */
	private byte[] SessionKey;

	/**
	 * Transmit APDU
	 * @param request Data for sending
	 * @param reply Recived data
	 * @param replyLen Reply length
	 * @return
	 * @throws CardException
	 */
	private int Transmit(byte[] request, byte[] reply, int[] replyLen) throws CardException {
		// Wraps the raw bytes (CLA, INS, P1, P2, then Lc with data or an Le byte) into capdu and
		// keeps the response in respApdu. The public methods later read respApdu to put the last
		// status word into exception messages.
		capdu = new CommandAPDU(request);
		respApdu = ch.transmit(capdu);
		// Check trancibe SW code
		int error_code = respApdu.getSW();
		// All right - SW zeroing
		if (error_code == 0x9000)
			error_code = IOLACCI_E_OK;
		// Get result transmit
		byte[] data = respApdu.getData();
		// Get reply data size
		replyLen[0] = data.length;
		// Copy reply data
		System.arraycopy(data, 0, reply, 0, data.length);
		// Any status other than 0x9000 comes back unchanged, e.g. 0x6A82 is returned as the int
		// 0x6A82. replyLen[0] is overwritten with the actual data length, so the value a caller
		// presets only sizes its reply buffer. That buffer must hold the returned data or
		// arraycopy throws IndexOutOfBoundsException.
		return error_code;
	}

	/**
	 * Make TDES two keys
	 * @param InKey input key
	 * @return two keys
	 */
	private byte[] makeKey16to24(byte[] InKey) {
		// Expands a 16-byte two-key value K1||K2 into the 24-byte K1||K2||K1 layout that
		// DESedeKeySpec needs, so encrypt-decrypt-encrypt runs with K1, K2, K1. InKey must have at
		// least 16 bytes.
		byte[] outKey = new byte[24];
		System.arraycopy(InKey, 0, outKey, 0, 16);
		System.arraycopy(InKey, 0, outKey, 16, 8);
		return outKey;
	}

	/**
	 * Initialize encrypting or decrysting DesEDE
	 * @param InKey input data
	 * @param cipherMode encrypt or decrypt
	 * @return
	 */
	private Cipher makeDes3TwoKey(byte[] InKey, int cipherMode) {
		// Builds a DESede CBC cipher with no padding, so every input given to it must be a
		// multiple of 8 bytes; EncryptData adds its own padding for that reason.
		try {
			// Make DesEDE key
			byte[] keyValue = makeKey16to24(InKey);
			DESedeKeySpec keySpec = new DESedeKeySpec(keyValue);
			// An all-zero 8-byte IV means each cipher built here starts a fresh chain, so the host
			// and the card get the same output for the same key and input.
			IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
			// Make DesEDE cipher
			SecretKey key = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(cipherMode, key, ivSpec);
			return cipher;
		} catch (Exception ex) {
		}
		// Any failure yields null. Every caller here then calls a method on it inside its own try
		// block, so the failure surfaces as that caller's error code or null result.
		return null;
	}

	/**
	 * Calculate session key
	 * @param Pin input PIN code
	 * @param HostRandom host random
	 * @param CardRandom card random
	 * @return error code
	 */
	private int BuildSessionKey(byte[] Pin, byte[] HostRandom, byte[] CardRandom) {
		// Derives SessionKey from the secret and both randoms: the 16-byte MD5 of Pin is the
		// static 3DES key, and encrypting 16 bytes of mixed random data with it gives the session
		// key. Both randoms must be exactly 8 bytes.
		try {
			// The key is cleared first, so a failed derivation does not leave the previous
			// session's key in place.
			byte[] DiversData;
			// Erase session key
			Arrays.fill(SessionKey, (byte) 0x00);
			// Check input data size
			if ((HostRandom.length != 8) || (CardRandom.length != 8))
				// Set result error code
				return SCARD_F_INTERNAL_ERROR;
			// Initialize MD5 cripter
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			// Pin is hashed as raw bytes; VerifyPin passes the String's default-charset encoding.
			md.update(Pin);
			// Make static key
			byte[] staticKey = md.digest();
			// Make divers data
			DiversData = new byte[16];
			// Interleaves halves of the two randoms. With card random C0..C7 and host random
			// H0..H7 the block is C4..C7, H0..H3, C0..C3, H4..H7. The card must build the same
			// block for both sides to reach the same key.
			System.arraycopy(CardRandom, 4, DiversData, 0, 4);
			System.arraycopy(HostRandom, 0, DiversData, 4, 4);
			System.arraycopy(CardRandom, 0, DiversData, 8, 4);
			System.arraycopy(HostRandom, 4, DiversData, 12, 4);
			// Initialize TDES two keys cripter
			Cipher cipher = makeDes3TwoKey(staticKey, Cipher.ENCRYPT_MODE);
			// Encrypt divers data
			cipher.doFinal(DiversData, 0, DiversData.length, SessionKey, 0);
			// The two 8-byte CBC output blocks were written straight into SessionKey at offset 0,
			// so its full 16 bytes are replaced.
			return IOLACCI_E_OK;
		} catch (Exception ex) {
		}
		// Set result error code
		return SCARD_F_INTERNAL_ERROR;
	}

	/**
	 * Check card cryptogramm
	 * @param HostRandom host random
	 * @param CardRandom card random
	 * @param CardCryptogram card cryptogramm
	 * @return error code
	 */
	private int CheckCardCryptogram(byte[] HostRandom, byte[] CardRandom, byte[] CardCryptogram) {
		// Recomputes the cryptogram the card should have produced: 3DES-CBC under SessionKey over
		// HostRandom followed by CardRandom, keeping only the final ciphertext block.
		try {
			// Check input data size
			if ((SessionKey.length != 16) || (HostRandom.length != 8) || (CardRandom.length != 8)
					|| (CardCryptogram.length != 8))
				// Set result error code
				return SCARD_F_INTERNAL_ERROR;
			byte[] expectedCryptogram = new byte[8];
			// Initialize TDES two keys cripter
			Cipher cipher = makeDes3TwoKey(SessionKey, Cipher.ENCRYPT_MODE);
			// update encrypts the first block into expectedCryptogram. The next doFinal writes the
			// second block, which chains on the first, over the same 8 bytes, so only the last
			// block is kept.
			cipher.update(HostRandom, 0, HostRandom.length, expectedCryptogram, 0);
			cipher.doFinal(CardRandom, 0, CardRandom.length, expectedCryptogram, 0);
			// A mismatch most likely means the PIN or PUK hashed into SessionKey differs from the
			// card's, and it is reported as IOLA_E_APDU_WRONG_PIN rather than as a card status.
			if (Arrays.equals(expectedCryptogram, CardCryptogram))
				return IOLACCI_E_OK;
			else
				return IOLA_E_APDU_WRONG_PIN;
		} catch (Exception ex) {
		}
		// Set result error code
		return SCARD_F_INTERNAL_ERROR;
	}

	/**
	 * Calculate host cryptogramm
	 * @param HostRandom host random
	 * @param CardRandom card random
	 * @param HostCryptogram host cryptogramm
	 * @return error code
	 */
	private int CalcHostCryptogram(byte[] HostRandom, byte[] CardRandom, byte[] HostCryptogram) {
		// Computes the host's proof with the same chain as CheckCardCryptogram but with the inputs
		// in the opposite order (CardRandom first), so the host and card cryptograms differ even
		// though key and randoms are shared.
		try {
			// Erase host cryptogramm
			Arrays.fill(HostCryptogram, (byte) 0x00);
			// Check input data size
			if ((SessionKey.length != 16) || (HostRandom.length != 8) || (CardRandom.length != 8))
				// Set result error code
				return SCARD_F_INTERNAL_ERROR;
			// Initialize TDES two keys cripter
			Cipher cipher = makeDes3TwoKey(SessionKey, Cipher.ENCRYPT_MODE);
			// The first block's output is overwritten by doFinal on the next line; the last CBC
			// block becomes HostCryptogram.
			cipher.update(CardRandom, 0, CardRandom.length, HostCryptogram, 0);
			cipher.doFinal(HostRandom, 0, HostRandom.length, HostCryptogram, 0);
			return IOLACCI_E_OK;
		} catch (Exception ex) {
		}
		// Set result error code
		return SCARD_F_INTERNAL_ERROR;
	}

	/**
	 * Circle decrypting data
	 * @param InData input data
	 * @param Offset input data offset
	 * @param InSize input data size
	 * @return decrypted data
	 */
	private byte[] DecryptData(byte[] InData, int Offset, int InSize) {
		// Unwraps the protected format that EncryptData produces: plaintext, then its 16-byte MD5,
		// then 1 to 8 padding bytes that each hold the padding count. It returns the plaintext
		// only when the padding and the digest both check out.
		int Blocks;
		int Bytes;
		byte[] outData = null;
		// Every failure, including the EtokenJavaException thrown inside this block, is caught
		// below and reported as a null result, so callers only test for null.
		try {
			// Check input data size
			if ((SessionKey.length != 16) || (InSize == 0) || (InData.length == 0))
				throw new EtokenJavaException(IOLACardException.ICCodes.IOEXCEPTION.name(), CN, "DecryptData",
						"Input data is empty", null);
			// Make block
			Blocks = InSize / 8;
			// A remainder means the length is not a multiple of the 8-byte block, which CBC with
			// no padding cannot decrypt.
			Bytes = InSize - (Blocks * 8);
			// Check padding
			if (Bytes > 0)
				throw new EtokenJavaException(IOLACardException.ICCodes.IOEXCEPTION.name(), CN, "DecryptData",
						"Invalid input data size", null);
			byte[] decryptedData;
			byte[] hashData;

			// Initialisation TDES two keys cripter
			Cipher cipher = makeDes3TwoKey(SessionKey, Cipher.DECRYPT_MODE);
			// Decrypting data
			decryptedData = cipher.doFinal(InData, Offset, InSize);
			// Check padding
			byte padding = decryptedData[decryptedData.length - 1];
			// The last byte gives the padding length; EncryptData never writes 0 or more than 8,
			// so anything else means a wrong key or corrupted data.
			if ((padding < 1) || (padding > 8))
				// Set error
				throw new EtokenJavaException(IOLACardException.ICCodes.IOEXCEPTION.name(), CN, "DecryptData",
						"Decrypting error", null);
			// Example: a 24-byte reply that ends in padding value 6 gives the plaintext as bytes
			// 0..1 and the digest as bytes 2..17, and bytes 18..23 are discarded.
			outData = Arrays.copyOfRange(decryptedData, 0, decryptedData.length - (16 + padding));
			hashData = Arrays.copyOfRange(decryptedData, decryptedData.length - (16 + padding),
					decryptedData.length - padding);
			// Initialization MD5 criptor
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(outData);
			byte[] digest = md.digest();
			// Check MD5 sum
			if (!Arrays.equals(digest, hashData))
				// Set error
				throw new EtokenJavaException(IOLACardException.ICCodes.IOEXCEPTION.name(), CN, "DecryptData",
						"Decrypting error", null);
			return outData;
		} catch (Exception ex) {
		}
		// Set result data
		return null;
	}

	/**
	 * Circle encrypting data
	 * @param InData input data
	 * @param Offset input data offset
	 * @param InSize input data size
	 * @return encripted data
	 */
	private byte[] EncryptData(byte[] InData, int Offset, int InSize) {
		// Builds plaintext || MD5(plaintext) || padding and encrypts it under SessionKey. The card
		// side is expected to strip it the way DecryptData does.
		byte[] plainData;
		int plainSize;
		int Blocks;
		int Bytes;

		try {
			// Check input data size
			if ((SessionKey.length != 16) || (InSize == 0) || (InData.length == 0))
				throw new EtokenJavaException(IOLACardException.ICCodes.IOEXCEPTION.name(), CN, "EncryptData",
						"Input data is empty", null);
			// Initialize MD5
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			// Only the InSize bytes starting at Offset are hashed and copied, which lets
			// PutContainerData and PutSign protect one chunk of a larger buffer without copying it
			// first.
			md.update(InData, Offset, InSize);
			byte[] digest = md.digest();
			// Calculate padding
			plainSize = InSize + digest.length;
			Blocks = plainSize / 8;
			Bytes = plainSize - (Blocks * 8);
			byte padding = 0;
			if (Bytes > 0)
				padding = (byte) (8 - Bytes);
			else
				padding = 8;
			plainSize = plainSize + padding;
			plainData = new byte[plainSize];
			System.arraycopy(InData, Offset, plainData, 0, InSize);
			System.arraycopy(digest, 0, plainData, InSize, digest.length);
			// Each padding byte holds the padding count, which is the value DecryptData reads from
			// the last byte.
			Arrays.fill(plainData, InSize + digest.length, plainData.length, padding);

			// Initialize TDES two keys criptor
			Cipher cipher = makeDes3TwoKey(SessionKey, Cipher.ENCRYPT_MODE);

			// The ciphertext length equals plainSize, which is the Lc value the callers place in
			// request[4].
			return cipher.doFinal(plainData, 0, plainSize);
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Starting certificate authorization (call InitializeUpdate APDU instruction)
	 * @param HostRandom host random
	 * @return recived error code
	 * @throws javax.smartcardio.CardException
	 */
	private int InitializeUpdate(byte[] HostRandom) throws CardException {
		// Chech data size
		if (HostRandom.length != 8) {
			return SCARD_F_INTERNAL_ERROR;
		}

		// First handshake step. It sends 80 30 00 00 08 followed by the 8-byte host random, and a
		// non-8-byte random is refused before anything is sent.
		byte[] request = new byte[5 + HostRandom.length];
		request[0] = ETJ_CLA_STORE;
		request[1] = ETJ_INS_INITIALIZEUPDATE;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) HostRandom.length;
		// Make host random data
		System.arraycopy(HostRandom, 0, request, 5, HostRandom.length);

		int[] replyLen = new int[1];
		// Sized for up to 8 data bytes; Transmit replaces replyLen[0] with the real data length.
		replyLen[0] = 8 + 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	/**
	 * Continue certificate authorization (call InternalAuthenticate APDU instruction)
	 * @param CardRandom card random
	 * @param CardCryptogram card cryptogramm
	 * @return recived error code
	 * @throws javax.smartcardio.CardException
	 */
	private int InternalAuthenticate(byte[] CardRandom, byte[] CardCryptogram) throws CardException {
		// Clear card random and card cryptogramm
		Arrays.fill(CardRandom, (byte) 0x00);
		// The outputs are zeroed first, so on any early return the caller holds zeros rather than
		// stale values.
		Arrays.fill(CardCryptogram, (byte) 0x00);
		int[] replyLen = new int[1];
		// Le is 16: the card is expected to return its 8-byte random followed by its 8-byte
		// cryptogram.
		replyLen[0] = 8 + 8 + 2;
		byte[] reply = new byte[replyLen[0]];

		byte[] request = new byte[5];
		request[0] = ETJ_CLA_STORE;
		request[1] = ETJ_INS_INTERNALAUTHENTICATE;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) (replyLen[0] - 2);

		int error_code = Transmit(request, reply, replyLen);
		if (error_code != IOLACCI_E_OK)
			return error_code;

		// Only an exact 16-byte answer is accepted, because the split below assumes that layout.
		if (replyLen[0] != 8 + 8)
			return SCARD_F_INTERNAL_ERROR;

		System.arraycopy(reply, 0, CardRandom, 0, 8);
		System.arraycopy(reply, 8, CardCryptogram, 0, 8);
		return error_code;
	}

	/**
	 * Ending certificate authorization (call ExternalAuthenticate APDU instruction)
	 * @param HostCryptogram host cryptogram
	 * @return error code
	 * @throws javax.smartcardio.CardException
	 */
	private int ExternalAuthenticate(byte[] HostCryptogram) throws CardException {
		// Final handshake step: it proves to the card that the host derived the same session key.
		// Its status is the result VerifyPin returns.
		if (HostCryptogram.length != 8)
			return SCARD_F_INTERNAL_ERROR;
		byte[] request = new byte[5 + HostCryptogram.length];
		request[0] = ETJ_CLA_STORE;
		request[1] = ETJ_INS_EXTERNALAUTHENTICATE;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) HostCryptogram.length;
		System.arraycopy(HostCryptogram, 0, request, 5, HostCryptogram.length);

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	/**
	 * Starting certificate authorization (call InitializeUpdate2 APDU instruction)
	 * @param HostRandom host random
	 * @return recived error code
	 * @throws javax.smartcardio.CardException
	 */
	private int InitializeUpdate2(byte[] HostRandom) throws CardException {
		// PUK version of InitializeUpdate; unlike the PIN version it expects a status-only reply.
		if (HostRandom.length != 8) {
			return SCARD_F_INTERNAL_ERROR;
		}

		byte[] request = new byte[5 + HostRandom.length];
		request[0] = ETJ_CLA_STORE;
		request[1] = ETJ_INS_INITIALIZEUPDATE2;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) HostRandom.length;
		// Make host random data
		System.arraycopy(HostRandom, 0, request, 5, HostRandom.length);

		int[] replyLen = new int[1];
		replyLen[0] = 0 + 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	/**
	 * Continue certificate authorization (call InternalAuthenticate2 APDU instruction)
	 * @param CardRandom card random
	 * @param CardCryptogram card cryptogramm
	 * @return recived error code
	 * @throws javax.smartcardio.CardException
	 */
	private int InternalAuthenticate2(byte[] CardRandom, byte[] CardCryptogram) throws CardException {
		// Clear card random and card cryptogramm
		Arrays.fill(CardRandom, (byte) 0x00);
		// Same reply layout as InternalAuthenticate (card random, then card cryptogram), but under
		// the PUK instruction.
		Arrays.fill(CardCryptogram, (byte) 0x00);
		int[] replyLen = new int[1];
		replyLen[0] = 8 + 8 + 2;
		byte[] reply = new byte[replyLen[0]];

		byte[] request = new byte[5];
		request[0] = ETJ_CLA_STORE;
		request[1] = ETJ_INS_INTERNALAUTHENTICATE2;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) (replyLen[0] - 2);

		int error_code = Transmit(request, reply, replyLen);
		if (error_code != IOLACCI_E_OK)
			return error_code;

		if (replyLen[0] != 8 + 8)
			return SCARD_F_INTERNAL_ERROR;

		System.arraycopy(reply, 0, CardRandom, 0, 8);
		System.arraycopy(reply, 8, CardCryptogram, 0, 8);
		return error_code;
	}

	/**
	 * Ending certificate authorization (call ExternalAuthenticate2 APDU instruction)
	 * @param HostCryptogram host cryptogram
	 * @return error code
	 * @throws javax.smartcardio.CardException
	 */
	private int ExternalAuthenticate2(byte[] HostCryptogram) throws CardException {
		// Closes the PUK handshake started by InitializeUpdate2; a zero result means the card
		// accepted the PUK-derived session key.
		if (HostCryptogram.length != 8)
			return SCARD_F_INTERNAL_ERROR;
		byte[] request = new byte[5 + HostCryptogram.length];
		request[0] = ETJ_CLA_STORE;
		request[1] = ETJ_INS_EXTERNALAUTHENTICATE2;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) HostCryptogram.length;
		System.arraycopy(HostCryptogram, 0, request, 5, HostCryptogram.length);

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	/**
	 * Checking if applet selected
	 * @return Check of the code
	 * @throws javax.smartcardio.CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 */
	private int SelectedApplet() throws CardException, EtokenJavaException {
		// Asks the applet whether it is already the selected application; the reply carries no
		// data, only the status word.
		byte[] request = new byte[5];
		request[0] = ETJ_CLA_STORE;
		request[1] = ETJ_INS_ISSELECTED;
		request[2] = 0;
		request[3] = 0;
		request[4] = 0;

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	/**
	 * Selecting applet
	 * @return Check of the code
	 * @throws javax.smartcardio.CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 */
	private int SelectApplet() throws CardException, EtokenJavaException {
		// When the applet already answers the selection query, no SELECT is sent.
		int error_code = SelectedApplet();
		if (error_code == IOLACCI_E_OK)
			return error_code;

		// ISO 7816 SELECT by name: CLA 00, INS A4, P1 04, P2 00, Lc 11, followed by the AID bytes.
		byte[] request = new byte[5 + ETJ_AID.length];
		request[0] = 0x00;
		request[1] = (byte) 0xA4;
		request[2] = 0x04;
		request[3] = 0x00;
		request[4] = (byte) ETJ_AID.length;
		System.arraycopy(ETJ_AID, 0, request, 5, ETJ_AID.length);

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	/**
	 * Get the number of allocated containers
	 * @param StoreType Carry certificates or keys
	 * @param ContainerCount Number of containers
	 * @return Check of the code
	 * @throws javax.smartcardio.CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 */
	private int GetContainersCount(short StoreType, int[] ContainerCount) throws CardException, EtokenJavaException {
		// The count is reset first, so a caller that ignores a failure reads 0.
		ContainerCount[0] = 0;
		byte[] request = new byte[5];
		// StoreType chooses which store is queried, because it is sent as the CLA byte.
		request[0] = (byte) StoreType;
		request[1] = ETJ_INS_GETCONTAINERSCOUNT;
		request[2] = 0;
		request[3] = 0;
		request[4] = 1;

		int[] replyLen = new int[1];
		replyLen[0] = 3;
		byte[] reply = new byte[replyLen[0]];

		int error_code = Transmit(request, reply, replyLen);
		if (error_code != IOLACCI_E_OK)
			return error_code;

		// The first data byte is taken as a signed Java byte and widened to int.
		ContainerCount[0] = reply[0];
		return error_code;
	}

	/**
	 * Get currently selected container
	 * @param StoreType Carry certificates or keys
	 * @param ContainerIndex Container index
	 * @return Check of the code
	 * @throws javax.smartcardio.CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 */
	private int GetContainerIndex(short StoreType, int[] ContainerIndex) throws CardException, EtokenJavaException {
		// Reports which container in the given store is current. genKeyPair* and the named
		// certificate methods use it to turn a freshly selected or created container into an
		// index.
		ContainerIndex[0] = 0;

		byte[] request = new byte[5];
		request[0] = (byte) StoreType;
		request[1] = ETJ_INS_GETCONTAINERINDEX;
		request[2] = 0;
		request[3] = 0;
		request[4] = 1;

		int[] replyLen = new int[1];
		replyLen[0] = 3;
		byte[] reply = new byte[replyLen[0]];

		int error_code = Transmit(request, reply, replyLen);
		if (error_code != IOLACCI_E_OK)
			return error_code;

		ContainerIndex[0] = reply[0];
		return error_code;
	}

	/**
	 * Set current container by index
	 * @param StoreType Carry certificates or keys
	 * @param ContainerIndex Container index
	 * @return Check of the code
	 * @throws javax.smartcardio.CardException
	 */
	private int SetContainerIndex(short StoreType, byte ContainerIndex) throws CardException {
		// Sends the index as the single data byte (Lc 1). Later size, data and signature commands
		// act on the container chosen here, so this must precede them.
		byte[] request = new byte[6];
		request[0] = (byte) StoreType;
		request[1] = ETJ_INS_SETCONTAINERINDEX;
		request[2] = 0;
		request[3] = 0;
		request[4] = 1;
		request[5] = ContainerIndex;

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	/**
	 * Get container subject name
	 * @param StoreType Carry certificates or keys
	 * @return Container subject name
	 * @throws javax.smartcardio.CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 */
	private byte[] GetContainerName(short StoreType) throws CardException, EtokenJavaException {
		// Le is 104. The returned name bytes are copied exactly as received, without DecryptData,
		// and any non-zero status yields null instead of an error code.
		int[] replyLen = new int[1];
		replyLen[0] = 104 + 2;
		byte[] reply = new byte[replyLen[0]];

		byte[] request = new byte[5];
		request[0] = (byte) StoreType;
		request[1] = ETJ_INS_GETCONTAINERNAME;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) (replyLen[0] - 2);

		int error_code = Transmit(request, reply, replyLen);
		if (error_code != IOLACCI_E_OK)
			return null;

		// Copies only the replyLen[0] bytes the card actually returned, so the name length follows
		// the card's answer.
		byte[] containerName = new byte[replyLen[0]];
		System.arraycopy(reply, 0, containerName, 0, replyLen[0]);
		return containerName;
	}

	/**
	 * Get container unique name
	 * @param StoreType Carry certificates or keys
	 * @return Container unique name
	 * @throws javax.smartcardio.CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 */
	private byte[] GetContainerUniq(short StoreType) throws CardException, EtokenJavaException {
		// Same exchange as GetContainerName but with the unique-name instruction; getKeyMap
		// appends the result after '=' when it is not null.
		int[] replyLen = new int[1];
		replyLen[0] = 104 + 2;
		byte[] reply = new byte[replyLen[0]];

		byte[] request = new byte[5];
		request[0] = (byte) StoreType;
		request[1] = ETJ_INS_GETCONTAINERUNIQ;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) (replyLen[0] - 2);

		int error_code = Transmit(request, reply, replyLen);
		if (error_code != IOLACCI_E_OK)
			return null;

		byte[] containerName = new byte[replyLen[0]];
		System.arraycopy(reply, 0, containerName, 0, replyLen[0]);
		return containerName;
	}

	/**
	 * Set container name
	 * @param StoreType Carry certificates or keys
	 * @param ContainerName Conteiner subject name
	 * @return Check of the code
	 * @throws javax.smartcardio.CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 */
	private int SetContainerName(short StoreType, byte[] ContainerName) throws CardException, EtokenJavaException {
		// Needs a session key, because the name is sent encrypted; an empty name is refused
		// without sending an APDU.
		if ((SessionKey.length != 16) || (ContainerName.length == 0))
			return SCARD_F_INTERNAL_ERROR;
		// Encrypt conteiner name
		byte[] encryptedName = EncryptData(ContainerName, 0, ContainerName.length);
		if (encryptedName == null)
			return SCARD_F_INTERNAL_ERROR;

		byte[] request = new byte[5 + encryptedName.length];
		request[0] = (byte) StoreType;
		request[1] = ETJ_INS_SETCONTAINERNAME;
		request[2] = 0;
		request[3] = 0;
		// Lc is the encrypted length; a 5-byte name becomes 5 + 16 + 3 = 24 bytes.
		request[4] = (byte) encryptedName.length;
		System.arraycopy(encryptedName, 0, request, 5, encryptedName.length);

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	/**
	 * Set containr unique name
	 * @param StoreType Carry certificates or keys
	 * @param ContainerName Conteiner unique name
	 * @return Check of the code
	 * @throws javax.smartcardio.CardException
	 */
	private int SetContainerUniq(short StoreType, byte[] ContainerName) throws CardException {
		// Stores the part after '=' in a key name. It is encrypted like the subject name, so it
		// needs the session key.
		if ((SessionKey.length != 16) || (ContainerName.length == 0))
			return SCARD_F_INTERNAL_ERROR;
		// Encrypt conteiner name
		byte[] encryptedName = EncryptData(ContainerName, 0, ContainerName.length);
		if (encryptedName == null)
			return SCARD_F_INTERNAL_ERROR;

		byte[] request = new byte[5 + encryptedName.length];
		request[0] = (byte) StoreType;
		request[1] = ETJ_INS_SETCONTAINERUNIQ;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) encryptedName.length;
		System.arraycopy(encryptedName, 0, request, 5, encryptedName.length);

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	/**
	 * Create container in store memory
	 * @param StoreType Carry certificates or keys
	 * @param ContainerName Conteiner subject name
	 * @return Check of the code
	 * @throws javax.smartcardio.CardException
	 */
	private int CreateContainer(short StoreType, byte[] ContainerName) throws CardException {
		// The name is sent encrypted, while SelectContainer sends it in clear. generateKeyPair and
		// setCertificate(String) call this only after SelectContainer has failed to find the name.
		if ((SessionKey.length != 16) || (ContainerName.length == 0))
			return SCARD_F_INTERNAL_ERROR;
		// Encrypt conteiner name
		byte[] encryptedName = EncryptData(ContainerName, 0, ContainerName.length);
		if (encryptedName == null)
			return SCARD_F_INTERNAL_ERROR;

		byte[] request = new byte[5 + encryptedName.length];
		request[0] = (byte) StoreType;
		request[1] = ETJ_INS_CREATECONTAINER;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) encryptedName.length;
		System.arraycopy(encryptedName, 0, request, 5, encryptedName.length);

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	/**
	 * Removing container from store memory
	 * @param StoreType Carry certificates or keys
	 * @param ContainerName Conteiner subject name
	 * @return Check of the code
	 * @throws javax.smartcardio.CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 */
	private int RemoveContainer(short StoreType, byte[] ContainerName) throws CardException, EtokenJavaException {
		// deleteEntry's only card call; the subject name goes out encrypted like in
		// CreateContainer.
		if ((SessionKey.length != 16) || (ContainerName.length == 0))
			return SCARD_F_INTERNAL_ERROR;
		// Encrypt conteiner name
		byte[] encryptedName = EncryptData(ContainerName, 0, ContainerName.length);
		if (encryptedName == null)
			return SCARD_F_INTERNAL_ERROR;

		byte[] request = new byte[5 + encryptedName.length];
		request[0] = (byte) StoreType;
		request[1] = ETJ_INS_REMOVECONTAINER;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) encryptedName.length;
		System.arraycopy(encryptedName, 0, request, 5, encryptedName.length);

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	/**
	 * Selecting conteinr by subjectName
	 * @param StoreType Carry certificates or keys
	 * @param ContainerName Conteiner subject name
	 * @return Check of the code
	 * @throws javax.smartcardio.CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 */
	private int SelectContainer(short StoreType, byte[] ContainerName) throws CardException, EtokenJavaException {
		// Selects by the plain subject name, with no encryption, so it works even without a
		// session key; an empty name returns an error without an APDU.
		if (ContainerName.length == 0)
			// Set result error code
			return SCARD_F_INTERNAL_ERROR;

		byte[] request = new byte[5 + ContainerName.length];
		request[0] = (byte) StoreType;
		request[1] = ETJ_INS_SELECTCONTAINER;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) ContainerName.length;
		System.arraycopy(ContainerName, 0, request, 5, ContainerName.length);

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	/**
	 * Get container data size
	 * @param StoreType Carry certificates or keys
	 * @param DataSize Data size
	 * @return Check of the code
	 * @throws javax.smartcardio.CardException
	 */
	private int GetContainerDataSize(short StoreType, int[] DataSize) throws CardException {
		// Reads the current container's data length: encrypted for the keys store, plain for the
		// certificates store.
		byte[] reply;
		int[] replyLen;
		byte[] request;

		DataSize[0] = 0;

		// Only the certificates store, or the keys store with a 16-byte session key, is accepted;
		// any other StoreType fails locally.
		if (!((StoreType == ETJ_CLA_CERTIFICATES) || ((StoreType == ETJ_CLA_KEYS) && (SessionKey.length == 16)))) {
			return SCARD_F_INTERNAL_ERROR;
		}

		replyLen = new int[1];
		if (StoreType == ETJ_CLA_KEYS) {
			// The key store's size arrives protected: 2 value bytes + 16 digest bytes + 6 padding
			// bytes = 24.
			replyLen[0] = 24 + 2;
		} else {
			// The certificate store's size arrives as 2 plain bytes.
			replyLen[0] = 2 + 2;
		}

		request = new byte[5];
		request[0] = (byte) StoreType;
		request[1] = ETJ_INS_GETCONTAINERDATASIZE;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) (replyLen[0] - 2);

		reply = new byte[replyLen[0]];

		int error_code = Transmit(request, reply, replyLen);
		if (error_code != IOLACCI_E_OK)
			return error_code;

		if (StoreType == ETJ_CLA_KEYS) {
			byte[] decryptedData = DecryptData(reply, 0, replyLen[0]);
			if (decryptedData == null)
				// Set result error code
				return SCARD_F_INTERNAL_ERROR;
			// Check reply lenth
			if (decryptedData.length != 2)
				// Set result error code
				return SCARD_F_INTERNAL_ERROR;
			// Little-endian: byte 0 is the low byte and byte 1 the high byte. For example {0x00,
			// 0x01} gives 256, the RSA public-key length. The short cast limits the result to
			// -32768..32767.
			DataSize[0] = (short) ((short) (decryptedData[1] << 8) | (short) (decryptedData[0] & 0xFF));
		} else {
			// Same little-endian decoding, applied directly to the unencrypted reply.
			DataSize[0] = (short) ((short) (reply[1] << 8) | (short) (reply[0] & 0xFF));
		}

		return error_code;
	}

	/**
	 * ByteBuffer writes big-endian by default, so swapping the two bytes gives the little-endian
	 * order the card uses. For example, 300 = 0x012C becomes {0x2C, 0x01}.
	 */
	private byte[] convertShort2byteArray(short value) {
		byte[] res = new byte[2];
		ByteBuffer bb = ByteBuffer.allocate(2).putShort(value);
		res[0] = bb.get(1);
		res[1] = bb.get(0);
		return res;
	}

	/**
	 * Put container data size
	 * @param StoreType
	 * @param DataSize
	 * @return
	 * @throws CardException
	 * @throws EtokenJavaException
	 */
	private int PutContainerDataSize(short StoreType, int DataSize) throws CardException, EtokenJavaException {
		// The size is always sent encrypted, whichever store is named, so a session key is
		// required for certificates too.
		if (SessionKey.length != 16)
			// Set result error code
			return SCARD_F_INTERNAL_ERROR;
		// The int is cut to a short, so only sizes up to 32767 survive unchanged; setCertificate
		// keeps them at most 2048.
		byte[] dataLen = convertShort2byteArray((short) DataSize);
		byte[] encryptedData = EncryptData(dataLen, 0, dataLen.length);
		if (encryptedData == null)
			// Set result error code
			return SCARD_F_INTERNAL_ERROR;

		byte[] request = new byte[5 + encryptedData.length];
		request[0] = (byte) StoreType;
		request[1] = ETJ_INS_PUTCONTAINERDATASIZE;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) encryptedData.length;
		System.arraycopy(encryptedData, 0, request, 5, encryptedData.length);

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	/**
	 * Get container data
	 * @param StoreType
	 * @param Data
	 * @param DataSize
	 * @return
	 * @throws CardException
	 */
	private int GetContainerData(short StoreType, byte[] Data, int[] DataSize) throws CardException {
		// Requires a valid store, a non-zero size and a buffer that can hold DataSize[0] bytes;
		// the caller must already have selected the container.
		if (!((StoreType == ETJ_CLA_CERTIFICATES) || ((StoreType == ETJ_CLA_KEYS) && (SessionKey.length == 16)))
				|| (DataSize[0] == 0) || (Data.length < DataSize[0]))
			// Set result error code
			return SCARD_F_INTERNAL_ERROR;

		byte[] reply;
		int[] replyLen;
		byte[] request;
		short BytesOffset;
		short BytesToRead;
		short RealBytesToRead;
		int error_code = IOLACCI_E_OK;

		request = new byte[5];
		reply = new byte[256];
		replyLen = new int[1];

		// Reads in chunks of at most 104 bytes. A 256-byte RSA key takes offsets 0, 104 and 208
		// with chunk sizes 104, 104 and 48.
		for (BytesOffset = 0; BytesOffset < DataSize[0]; BytesOffset += RealBytesToRead) {
			BytesToRead = (short) (DataSize[0] - BytesOffset);
			if (BytesToRead > ETJ_TRANSMIT_BLOCKSIZE)
				BytesToRead = ETJ_TRANSMIT_BLOCKSIZE;

			// The offset advances by the plaintext size, not by the wire size computed below for
			// protected chunks.
			RealBytesToRead = BytesToRead;
			if (StoreType == ETJ_CLA_KEYS) {
				// Expected encrypted length: chunk + 16 digest bytes + padding to a multiple of 8.
				// 104 + 16 = 120 gets 8 padding bytes (128); 48 + 16 = 64 gets 8 (72).
				BytesToRead += 16;
				byte Padding = (byte) (BytesToRead - ((BytesToRead / 8) * 8));
				if (Padding > 0)
					Padding = (byte) (8 - Padding);
				else
					Padding = 8;
				BytesToRead += Padding;
			}

			request[0] = (byte) StoreType;
			request[1] = ETJ_INS_GETCONTAINERDATA;
			// The plaintext offset goes in P1 (low byte) and P2 (high byte); offset 208 gives P1
			// 0xD0 and P2 0x00.
			byte[] p1p2 = convertShort2byteArray(BytesOffset);
			System.arraycopy(p1p2, 0, request, 2, 2);
			request[4] = (byte) BytesToRead;
			// Transmit overwrites this with the real data length before it is used for decryption
			// or copying.
			replyLen[0] = (byte) (BytesToRead + 2);
			error_code = Transmit(request, reply, replyLen);
			if (error_code != IOLACCI_E_OK)
				return error_code;

			// Key-store chunks are decrypted and checked against the requested size, while
			// certificate chunks are copied into Data exactly as the card sent them.
			if (StoreType == ETJ_CLA_KEYS) {
				byte[] decryptedData = DecryptData(reply, 0, replyLen[0]);
				if (decryptedData == null)
					// Set result error code
					return SCARD_F_INTERNAL_ERROR;
				// A chunk that decrypts to a different length would misalign every later offset,
				// so it is rejected.
				if (decryptedData.length != RealBytesToRead)
					// Set result error code
					return SCARD_F_INTERNAL_ERROR;
				System.arraycopy(decryptedData, 0, Data, BytesOffset, decryptedData.length);
			} else
				System.arraycopy(reply, 0, Data, BytesOffset, replyLen[0]);
		}
		return error_code;
	}

	/**
	 * Put container data
	 * @param StoreType
	 * @param Data
	 * @param DataSize
	 * @return
	 * @throws CardException
	 * @throws EtokenJavaException
	 */
	private int PutContainerData(short StoreType, byte[] Data, int DataSize) throws CardException, EtokenJavaException {
		// Writes are always protected, whichever store is named, so a session key is needed even
		// for certificates.
		if ((SessionKey.length != 16) || (DataSize == 0))
			// Set result error code
			return SCARD_F_INTERNAL_ERROR;

		byte[] request;
		byte[] reply;
		int[] replyLen;
		short BytesToWrite = 0;
		short BytesOffset;
		int error_code = IOLACCI_E_OK;

		reply = new byte[256];
		replyLen = new int[1];

		// Each chunk is encrypted separately with its own digest and padding. A 300-byte
		// certificate goes out as 104, 104 and 92 plaintext bytes; the last becomes 92 + 16 + 4 =
		// 112 bytes.
		for (BytesOffset = 0; BytesOffset < DataSize; BytesOffset += BytesToWrite) {
			BytesToWrite = (short) (DataSize - BytesOffset);
			if (BytesToWrite > ETJ_TRANSMIT_BLOCKSIZE)
				BytesToWrite = ETJ_TRANSMIT_BLOCKSIZE;

			byte[] encryptedData = EncryptData(Data, BytesOffset, BytesToWrite);
			if (encryptedData == null)
				// Set result error code
				return SCARD_F_INTERNAL_ERROR;

			request = new byte[5 + encryptedData.length];
			request[0] = (byte) StoreType;
			request[1] = ETJ_INS_PUTCONTAINERDATA;
			// P1/P2 carry the plaintext offset in little-endian order, so the card can place each
			// chunk independently.
			byte[] p1p2 = convertShort2byteArray(BytesOffset);
			System.arraycopy(p1p2, 0, request, 2, 2);
			request[4] = (byte) encryptedData.length;
			System.arraycopy(encryptedData, 0, request, 5, encryptedData.length);

			replyLen[0] = 2;
			// The loop stops at the first failing chunk; chunks already accepted by the card are
			// not rolled back.
			error_code = Transmit(request, reply, replyLen);
			if (error_code != IOLACCI_E_OK)
				return error_code;
		}
		return error_code;
	}

	/**
	 * Verify PIN code
	 * @param Pin input PIN code
	 * @return error code
	 * @throws javax.smartcardio.CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 */
	private int VerifyPin(byte[] Pin) throws CardException, EtokenJavaException {
		// Runs the full PIN handshake: host random, card random and cryptogram, session-key
		// derivation, check of the card's cryptogram, then the host's cryptogram. Any non-zero
		// step ends it with that code.
		byte[] HostRandom = null;
		int error_code;
		byte[] CardRandom = new byte[8];
		byte[] HostCryptogram = new byte[8];
		byte[] CardCryptogram = new byte[8];

		// The host random is taken from the card's own generator through GenRandom(8).
		HostRandom = GenRandom(8);
		if (HostRandom == null)
			// Set result error code
			return SCARD_F_INTERNAL_ERROR;
		// Execute command InitializeUpdate
		error_code = InitializeUpdate(HostRandom);
		if (error_code != IOLACCI_E_OK)
			return error_code;
		// Execute command InternalAuthenticate
		error_code = InternalAuthenticate(CardRandom, CardCryptogram);
		if (error_code != IOLACCI_E_OK)
			return error_code;
		// Build session key
		error_code = BuildSessionKey(Pin, HostRandom, CardRandom);
		if (error_code != IOLACCI_E_OK)
			return error_code;
		// Check card cryptogramm
		error_code = CheckCardCryptogram(HostRandom, CardRandom, CardCryptogram);
		if (error_code != IOLACCI_E_OK)
			return error_code;
		// Only reached when the card's cryptogram matched, so host and card share the same
		// SessionKey.
		error_code = CalcHostCryptogram(HostRandom, CardRandom, HostCryptogram);
		if (error_code != IOLACCI_E_OK)
			return error_code;
		// Execute command ExternalAuthenticate
		return ExternalAuthenticate(HostCryptogram);
	}

	/**
	 * Change standard PIN to user specify PIN
	 * @param NewPin
	 * @return error code
	 * @throws javax.smartcardio.CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 * @throws java.security.NoSuchAlgorithmException
	 */
	private int changeUserPin(byte[] NewPin) throws CardException, EtokenJavaException, NoSuchAlgorithmException {
		// Make an MD5 hash for the new PIN
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Sends MD5(new PIN), 16 bytes, encrypted under the current session key (16 + 16 + 8 = 40
		// bytes). It only works after VerifyPin has set SessionKey.
		md.reset();
		md.update(NewPin);
		byte[] digest = md.digest();
		// Encrypt PIN hash
		byte[] encryptedData = EncryptData(digest, 0, digest.length);
		if (encryptedData == null)
			return SCARD_F_INTERNAL_ERROR;
		byte[] request = new byte[5 + encryptedData.length];
		request[0] = ETJ_CLA_STORE;
		request[1] = ETJ_INS_CHANGEPIN;
		request[2] = 0;
		request[3] = 0;
		// Lc is the encrypted length, 40 for the 16-byte digest.
		request[4] = (byte) encryptedData.length;
		System.arraycopy(encryptedData, 0, request, 5, encryptedData.length);

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];
		// Make and execute request
		return Transmit(request, reply, replyLen);
	}

	/**
	 * Verify PUK code
	 * @param Puk input PUK code
	 * @return error code
	 * @throws javax.smartcardio.CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 */
	private int VerifyPuk(byte[] Puk) throws CardException, EtokenJavaException {
		// Same handshake as VerifyPin but with the PUK instructions, and SessionKey is derived
		// from the PUK instead of the PIN. ChangePin2, ChangePuk and UnBlockPin encrypt under that
		// key.
		byte[] HostRandom = null;
		int error_code;
		byte[] CardRandom = new byte[8];
		byte[] HostCryptogram = new byte[8];
		byte[] CardCryptogram = new byte[8];

		HostRandom = GenRandom(8);
		if (HostRandom == null)
			// Set result error code
			return SCARD_F_INTERNAL_ERROR;
		// Execute InitializeUpdate2 command
		error_code = InitializeUpdate2(HostRandom);
		if (error_code != IOLACCI_E_OK)
			return error_code;
		// Execute InternalAuthenticate2 command
		error_code = InternalAuthenticate2(CardRandom, CardCryptogram);
		if (error_code != IOLACCI_E_OK)
			return error_code;
		// Build session key
		error_code = BuildSessionKey(Puk, HostRandom, CardRandom);
		if (error_code != IOLACCI_E_OK)
			return error_code;
		// Check card cryptogramm
		error_code = CheckCardCryptogram(HostRandom, CardRandom, CardCryptogram);
		if (error_code != IOLACCI_E_OK)
			return error_code;
		error_code = CalcHostCryptogram(HostRandom, CardRandom, HostCryptogram);
		if (error_code != IOLACCI_E_OK)
			return error_code;
		// Execute ExternalAuthenticate2 command
		return ExternalAuthenticate2(HostCryptogram);
	}

	/**
	 * Set new PUK code
	 * @param NewPuk
	 * @return error code
	 * @throws javax.smartcardio.CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 * @throws java.security.NoSuchAlgorithmException
	 */
	private int ChangePuk(byte[] NewPuk) throws CardException, EtokenJavaException, NoSuchAlgorithmException {
		// Make an MD5 hash for the new PUK
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Like changeUserPin, but with the PUK-change instruction; the new PUK travels as its
		// encrypted MD5 digest.
		md.reset();
		md.update(NewPuk);
		byte[] digest = md.digest();
		// Encrypt PUK hash
		byte[] encryptedData = EncryptData(digest, 0, digest.length);
		if (encryptedData == null)
			return SCARD_F_INTERNAL_ERROR;
		byte[] request = new byte[5 + encryptedData.length];
		request[0] = ETJ_CLA_STORE;
		request[1] = ETJ_INS_CHANGEPUK;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) encryptedData.length;
		System.arraycopy(encryptedData, 0, request, 5, encryptedData.length);
		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];
		// Make and execute request
		return Transmit(request, reply, replyLen);
	}

	/**
	 * Change PIN code (by PUK)
	 * @param NewPin
	 * @return
	 * @throws CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 * @throws java.security.NoSuchAlgorithmException
	 */
	private int ChangePin2(byte[] NewPin) throws CardException, EtokenJavaException, NoSuchAlgorithmException {
		// Sets a new PIN through the PUK instruction set; like the other changes it sends the
		// encrypted MD5 of the new value, so VerifyPuk must have run first.
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.reset();
		md.update(NewPin);
		byte[] digest = md.digest();

		byte[] encryptedData = EncryptData(digest, 0, digest.length);
		if (encryptedData == null)
			// Set result error code
			return SCARD_F_INTERNAL_ERROR;
		byte[] request = new byte[5 + encryptedData.length];
		request[0] = ETJ_CLA_STORE;
		request[1] = ETJ_INS_CHANGEPIN2;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) encryptedData.length;
		System.arraycopy(encryptedData, 0, request, 5, encryptedData.length);

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	/**
	 * Unblocked PIN code
	 * @return
	 * @throws CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 */
	private int UnBlockPin() throws CardException, EtokenJavaException {
		// A session key is required, because the request body is produced by EncryptData.
		if (SessionKey.length != 16)
			return SCARD_F_INTERNAL_ERROR;

		// A fixed 16-byte body. What varies between calls is only the session key it is encrypted
		// under, giving a 40-byte Lc.
		byte[] zeroBlock = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00 };
		byte[] encryptedData = EncryptData(zeroBlock, 0, zeroBlock.length);
		if (encryptedData == null)
			return SCARD_F_INTERNAL_ERROR;
		byte[] request = new byte[5 + encryptedData.length];
		request[0] = ETJ_CLA_STORE;
		request[1] = ETJ_INS_UNBLOCKPIN2;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) encryptedData.length;
		System.arraycopy(encryptedData, 0, request, 5, encryptedData.length);

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	/**
	 * Get random data
	 * @param DataSize input data size
	 * @return random data
	 * @throws javax.smartcardio.CardException
	 */
	private byte[] GenRandom(int DataSize) throws CardException {
		// A zero size returns null without an APDU; VerifyPin treats null as an internal error.
		if (DataSize == 0)
			return null;

		byte[] randomData = new byte[DataSize];
		int[] replyLen = new int[1];
		byte[] reply = new byte[256];
		byte[] request = new byte[5];
		short BytesOffset;
		short BytesToRead;

		// Fetches in chunks of at most 104 bytes, with the running offset in P1/P2; 8 bytes take
		// one APDU with Le 8.
		for (BytesOffset = 0; BytesOffset < DataSize; BytesOffset += BytesToRead) {
			BytesToRead = (short) (DataSize - BytesOffset);
			if (BytesToRead > ETJ_TRANSMIT_BLOCKSIZE)
				BytesToRead = ETJ_TRANSMIT_BLOCKSIZE;
			request[0] = ETJ_CLA_PRNG;
			request[1] = ETJ_INS_GENRANDOM;
			byte[] p1p2 = convertShort2byteArray(BytesOffset);
			System.arraycopy(p1p2, 0, request, 2, 2);
			request[4] = (byte) BytesToRead;
			replyLen[0] = BytesToRead + 2;
			if (Transmit(request, reply, replyLen) != IOLACCI_E_OK)
				return null;
			// Copies only as many bytes as the card returned, so a short answer leaves the rest of
			// randomData zero.
			System.arraycopy(reply, 0, randomData, BytesOffset, replyLen[0]);
		}
		return randomData;
	}

	/**
	 * Get PIN states remaining
	 * @param Tries remaining tries
	 * @return error code
	 * @throws javax.smartcardio.CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 */
	private int GetTriesRemaining(byte[] Tries) throws CardException, EtokenJavaException {
		// Reads one byte from the PIN try counter; Tries[0] stays 0 when the command fails.
		Tries[0] = 0;
		byte[] request = new byte[5];
		request[0] = ETJ_CLA_STORE;
		request[1] = ETJ_INS_GETTRIESREMAINING;
		request[2] = 0;
		request[3] = 0;
		request[4] = 1;

		int[] replyLen = new int[1];
		replyLen[0] = 3;
		byte[] reply = new byte[replyLen[0]];

		int error_code = Transmit(request, reply, replyLen);
		if (error_code != IOLACCI_E_OK)
			return error_code;

		Tries[0] = reply[0];
		return error_code;
	}

	/**
	 * Get applet version
	 * @param Version Application version
	 * @return error code
	 * @throws javax.smartcardio.CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 */
	private int GetVersion(byte[] Version) throws CardException, EtokenJavaException {
		// The applet version comes back as one data byte, stored as a signed byte in Version[0].
		Version[0] = 0;

		byte[] request = new byte[5];
		request[0] = ETJ_CLA_STORE;
		request[1] = ETJ_INS_GETVERSION;
		request[2] = 0;
		request[3] = 0;
		request[4] = 1;

		int[] replyLen = new int[1];
		replyLen[0] = 3;
		byte[] reply = new byte[replyLen[0]];

		int error_code = Transmit(request, reply, replyLen);
		if (error_code != IOLACCI_E_OK)
			return error_code;

		Version[0] = reply[0];
		return error_code;
	}

	/**
	 * Remaining count of PUK authorizations (call GetTriesRemaining2 APDU instruction)
	 * @param Tries
	 * @return error code
	 * @throws javax.smartcardio.CardException
	 * @throws kz.obsaren.jce.exception.EtokenJavaException
	 */
	private int GetTriesRemaining2(byte[] Tries) throws CardException, EtokenJavaException {
		// Same exchange as GetTriesRemaining but for the PUK counter.
		Tries[0] = 0;

		byte[] request = new byte[5];
		request[0] = ETJ_CLA_STORE;
		request[1] = ETJ_INS_GETTRIESREMAINING2;
		request[2] = 0;
		request[3] = 0;
		request[4] = 1;

		int[] replyLen = new int[1];
		replyLen[0] = 3;
		byte[] reply = new byte[replyLen[0]];

		int error_code = Transmit(request, reply, replyLen);
		if (error_code != IOLACCI_E_OK)
			return error_code;

		Tries[0] = reply[0];
		return error_code;
	}

	/**
	 * Generate RSA or Gost public and private key pair (call GenKey APDU instruction)
	 * @param KeyAlg Key ALGID
	 * @return
	 * @throws javax.smartcardio.CardException
	 */
	private int GenKey(int KeyAlg) throws CardException {
		// Generates a pair in the currently selected key container; the algorithm id goes in P1
		// and no data is sent or expected.
		byte[] request = new byte[5];
		request[0] = ETJ_CLA_KEYS;
		request[1] = ETJ_INS_GENKEY;
		request[2] = (byte) KeyAlg;
		request[3] = 0;
		request[4] = 0;

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);

	}

	/**
	 * Sign hash (call SignHash APDU instruction)
	 * @return
	 * @throws javax.smartcardio.CardException
	 */
	private int SignHash() throws CardException {
		// Starts signing over whatever PutSignSize and PutSign uploaded for the selected key; the
		// result is read with GetSignSize and GetSign.
		byte[] request = new byte[5];
		request[0] = ETJ_CLA_KEYS;
		request[1] = ETJ_INS_SIGNHASH;
		request[2] = 0;
		request[3] = 0;
		request[4] = 0;

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);

	}

	/**
	 * Get signature size (GetSignSize APDU instruction)
	 * @param SignSize
	 * @return
	 * @throws javax.smartcardio.CardException
	 */
	private int GetSignSize(int[] SignSize) throws CardException {
		int[] replyLen;
		byte[] reply;
		byte[] request;

		// The size is reset first so callers see 0 on failure.
		SignSize[0] = 0;
		if (SessionKey.length != 16)
			// Set result error code
			return SCARD_F_INTERNAL_ERROR;

		replyLen = new int[1];
		// Expects the protected 24-byte form of a 2-byte size, like GetContainerDataSize for keys;
		// the reply buffer is 256 bytes.
		replyLen[0] = 24 + 2;
		reply = new byte[256];

		request = new byte[5];
		request[0] = ETJ_CLA_KEYS;
		request[1] = ETJ_INS_GETSIGNSIZE;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) (replyLen[0] - 2);

		int error_code = Transmit(request, reply, replyLen);
		if (error_code != IOLACCI_E_OK)
			// Set result error code
			return error_code;

		byte[] decryptedData = DecryptData(reply, 0, replyLen[0]);
		if (decryptedData == null)
			// Set result error code
			return SCARD_F_INTERNAL_ERROR;

		// Check reply lenth
		if (decryptedData.length != 2)
			// Set result error code
			return SCARD_F_INTERNAL_ERROR;
		// Little-endian, with byte 0 low; it becomes the size of the signature buffer in the sign
		// methods.
		SignSize[0] = (short) ((short) (decryptedData[1] << 8) | (short) (decryptedData[0] & 0xFF));

		return error_code;
	}

	/**
	 * Get sign data (call GetSign APDU instruction)
	 * @param Sign
	 * @param SignSize
	 * @return
	 * @throws javax.smartcardio.CardException
	 */
	private int GetSign(byte[] Sign, int SignSize) throws CardException {
		// Reads the signature in chunks that are always encrypted, at most 104 plaintext bytes
		// each, with the plaintext offset in P1/P2.
		byte[] request = new byte[5];
		int[] replyLen = new int[1];
		byte[] reply = new byte[256];
		short BytesOffset;
		short BytesToRead;
		short RealBytesToRead;
		int error_code = IOLACCI_E_OK;

		if ((SessionKey.length != 16) || (SignSize == 0))
			// Set result error code
			return SCARD_F_INTERNAL_ERROR;
		// A 64-byte signature is one chunk: 64 + 16 = 80, plus 8 padding bytes, gives Le 88. A
		// 256-byte one takes three chunks.
		for (BytesOffset = 0; BytesOffset < SignSize; BytesOffset += RealBytesToRead) {
			BytesToRead = (short) (SignSize - BytesOffset);
			if (BytesToRead > ETJ_TRANSMIT_BLOCKSIZE)
				BytesToRead = ETJ_TRANSMIT_BLOCKSIZE;
			RealBytesToRead = BytesToRead;
			BytesToRead += 16;
			byte Padding = (byte) (BytesToRead - ((BytesToRead / 8) * 8));
			if (Padding > 0)
				Padding = (byte) (8 - Padding);
			else
				Padding = 8;
			BytesToRead += Padding;
			request[0] = ETJ_CLA_KEYS;
			request[1] = ETJ_INS_GETSIGN;
			byte[] p1p2 = convertShort2byteArray(BytesOffset);
			System.arraycopy(p1p2, 0, request, 2, 2);
			request[4] = (byte) BytesToRead;
			replyLen[0] = BytesToRead + 2;
			error_code = Transmit(request, reply, replyLen);
			if (error_code != IOLACCI_E_OK)
				return error_code;

			byte[] decryptedData = DecryptData(reply, 0, replyLen[0]);
			if (decryptedData == null)
				// Set result error code
				return SCARD_F_INTERNAL_ERROR;

			// Each chunk must decrypt to exactly the plaintext size requested, or the offsets
			// would drift.
			if (decryptedData.length != RealBytesToRead)
				// Set result error code
				return SCARD_F_INTERNAL_ERROR;
			System.arraycopy(decryptedData, 0, Sign, BytesOffset, decryptedData.length);
		}
		return error_code;
	}

	/**
	 * Put sign size (PutSignSize APDU instruction)
	 * @param SignSize
	 * @return
	 * @throws javax.smartcardio.CardException
	 */
	private int PutSignSize(int SignSize) throws CardException {
		// Announces the length of the data that PutSign will upload, sent as 2 little-endian bytes
		// in protected 24-byte form.
		if (SessionKey.length != 16)
			// Set result error code
			return SCARD_F_INTERNAL_ERROR;

		byte[] dataLen = convertShort2byteArray((short) SignSize);
		byte[] encryptedData = EncryptData(dataLen, 0, 2);
		if (encryptedData == null)
			// Set result error code
			return SCARD_F_INTERNAL_ERROR;

		byte[] request = new byte[5 + encryptedData.length];
		request[0] = ETJ_CLA_KEYS;
		request[1] = ETJ_INS_PUTSIGNSIZE;
		request[2] = 0;
		request[3] = 0;
		request[4] = (byte) encryptedData.length;
		System.arraycopy(encryptedData, 0, request, 5, encryptedData.length);

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	/**
	 * Put sign data (call PutSign APDU instruction)
	 * @param Sign
	 * @param SignSize
	 * @return
	 * @throws javax.smartcardio.CardException
	 */
	private int PutSign(byte[] Sign, int SignSize) throws CardException {
		// Uploads the data to be signed in encrypted chunks of at most 104 bytes, with the
		// plaintext offset in P1/P2, and stops at the first non-zero status.
		short BytesOffset;
		short BytesToWrite;
		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];
		int error_code = IOLACCI_E_OK;

		if ((SessionKey.length != 16) || (SignSize == 0))
			// Set result error code
			return SCARD_F_INTERNAL_ERROR;

		for (BytesOffset = 0; BytesOffset < SignSize; BytesOffset += BytesToWrite) {
			BytesToWrite = (short) (SignSize - BytesOffset);
			if (BytesToWrite > ETJ_TRANSMIT_BLOCKSIZE)
				BytesToWrite = ETJ_TRANSMIT_BLOCKSIZE;
			byte[] encryptedData = EncryptData(Sign, BytesOffset, BytesToWrite);
			if (encryptedData == null)
				// Set result error code
				return SCARD_F_INTERNAL_ERROR;
			byte[] request = new byte[5 + encryptedData.length];
			request[0] = ETJ_CLA_KEYS;
			request[1] = ETJ_INS_PUTSIGN;
			byte[] p1p2 = convertShort2byteArray(BytesOffset);
			System.arraycopy(p1p2, 0, request, 2, 2);
			request[4] = (byte) encryptedData.length;
			System.arraycopy(encryptedData, 0, request, 5, encryptedData.length);
			error_code = Transmit(request, reply, replyLen);
			if (error_code != IOLACCI_E_OK)
				return error_code;
		}
		return error_code;
	}

	/**
	 * Encrypt block (call EncryptBlock APDU instruction)
	 * @return
	 * @throws javax.smartcardio.CardException
	 */
	private int EncryptBlock() throws CardException, EtokenJavaException {
		// Sends the instruction with no data; only the status word is returned.
		byte[] request = new byte[5];
		request[0] = ETJ_CLA_KEYS;
		request[1] = ETJ_INS_ENCRYPTBLOCK;
		request[2] = 0;
		request[3] = 0;
		request[4] = 0;

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);

	}

	/**
	 * Decrypt block (call DecryptBlock APDU instruction)
	 * @return
	 * @throws javax.smartcardio.CardException
	 */
	private int DecryptBlock() throws CardException, EtokenJavaException {
		// Like EncryptBlock, a bare instruction whose result is the status word alone.
		byte[] request = new byte[5];
		request[0] = ETJ_CLA_KEYS;
		request[1] = ETJ_INS_DECRYPTBLOCK;
		request[2] = 0;
		request[3] = 0;
		request[4] = 0;

		int[] replyLen = new int[1];
		replyLen[0] = 2;
		byte[] reply = new byte[replyLen[0]];

		return Transmit(request, reply, replyLen);
	}

	public EtokenJava(String terminalName, String pin) throws CardException, IOLACardException {
		super(terminalName, pin);
		try {
			// Selects the applet before anything else, since every later command is addressed to
			// it.
			SelectApplet();
			// SessionKey is allocated only here, after selection; helpers that check its length
			// depend on this allocation.
			SessionKey = new byte[16];
			tokenId = "EtokenJava";
		} catch (CardException ex) {
			// Only a CardException raised while selecting is wrapped here; it becomes an
			// EtokenJavaException with the CONSTRUCTOR code.
			throw new EtokenJavaException(IOLACardException.ICCodes.CONSTRUCTOR.name(), CN, "Constructor",
					ex.getMessage(), null);
		}
		// The PIN handshake runs at construction, so a new instance already holds a session key or
		// has thrown.
		verifyPin(pin);
	}

	@Override
	protected void verifyPin(final String pin) throws IOLACardException {
		// A null or empty PIN is refused before any card traffic.
		if (pin == null || pin.length() == 0)
			throw new EtokenJavaException(IOLACardException.ICCodes.VERIFYPIN.name(), CN, "verifyPin", "Pin is null",
					null);

		try {
			internalLogout();
			// The PIN is sent through the handshake as String.getBytes(), i.e. in the platform
			// default charset.
			if (VerifyPin(pin.getBytes()) != IOLACCI_E_OK) {
				// The message shows the last response's status word. After a local failure, such
				// as a cryptogram mismatch, that is the status of the last APDU actually sent.
				throw new EtokenJavaException(IOLACardException.ICCodes.VERIFYPIN.name(), CN, "verifyPin",
						"Status: " + Integer.toHexString(respApdu.getSW()), null);
			}
			debugOut("Log on... ok!");
		} catch (CardException ex) {
			throw new EtokenJavaException(IOLACardException.ICCodes.VERIFYPIN.name(), CN, "verifyPin", ex.getMessage(),
					null);
		}
	}

	@Override
	public boolean changePin(byte[] newPin) throws IOLACardException {
		// Returns true only when the card answers 9000; other statuses give false, while local
		// exceptions become EtokenJavaException.
		if (newPin == null || newPin.length == 0)
			throw new EtokenJavaException(IOLACardException.ICCodes.CHANGEPIN.name(), CN, "changePin", "Pin is null",
					null);
		try {
			return changeUserPin(newPin) == IOLACCI_E_OK;
		} catch (NoSuchAlgorithmException ex) {
			throw new EtokenJavaException(IOLACardException.ICCodes.CHANGEPIN.name(), CN, "changePin", ex.getMessage(),
					null);
		} catch (CardException ex) {
			throw new EtokenJavaException(IOLACardException.ICCodes.CHANGEPIN.name(), CN, "changePin", ex.getMessage(),
					null);
		}
	}

	private void internalLogout() throws CardException {
	}

	@Override
	public final void disconnect() throws CardException {
		internalLogout();
		// The disconnect call is skipped when sc is null.
		if (sc != null)
			sc.disconnect(false);
	}

	@Override
	protected void debugOut(final String outData) {
		// Debug lines go to standard output with a fixed prefix.
		System.out.println("[EtokenJava]> " + outData);
	}

	public final byte[] getPublicKeyRSA(byte keyId) throws CardException {
		// Selects the key container by index, reads its size, and accepts only 256 bytes (2048 /
		// 8) before reading the data.
		debugOut("Get RAW RSA public key");
		if (SetContainerIndex(ETJ_CLA_KEYS, keyId) != IOLACCI_E_OK)
			throw new CardException("Error on get public key: " + Integer.toHexString(respApdu.getSW()));

		int[] KeySize = new int[] { 0 };
		if (GetContainerDataSize(ETJ_CLA_KEYS, KeySize) != IOLACCI_E_OK)
			throw new CardException("Error on get public key: " + Integer.toHexString(respApdu.getSW()));

		byte[] publicKey = null;
		// A container holding any other size, such as a 64-byte GOST key, is reported as an error.
		if (KeySize[0] == RSA_KEYSIZE / 8) {
			publicKey = new byte[KeySize[0]];
			if (GetContainerData(ETJ_CLA_KEYS, publicKey, KeySize) != IOLACCI_E_OK)
				throw new CardException("Error on get public key: " + Integer.toHexString(respApdu.getSW()));
		} else
			throw new CardException("Error on get public key: " + Integer.toHexString(respApdu.getSW()));

		return publicKey;
	}

	public final byte[] getPublicKeyGOST(byte keyId) throws CardException {
		// Same steps as the RSA variant, but the expected size is 64 bytes (256 / 4).
		debugOut("Get RAW GOST public key");

		if (SetContainerIndex(ETJ_CLA_KEYS, keyId) != IOLACCI_E_OK)
			throw new CardException("Error on get public key: " + Integer.toHexString(respApdu.getSW()));

		int[] KeySize = new int[] { 0 };
		if (GetContainerDataSize(ETJ_CLA_KEYS, KeySize) != IOLACCI_E_OK)
			throw new CardException("Error on get public key: " + Integer.toHexString(respApdu.getSW()));

		byte[] publicKey = null;
		if (KeySize[0] == GOST_KEYSIZE / 4) {
			publicKey = new byte[KeySize[0]];
			if (GetContainerData(ETJ_CLA_KEYS, publicKey, KeySize) != IOLACCI_E_OK)
				throw new CardException("Error on get public key: " + Integer.toHexString(respApdu.getSW()));
		} else
			throw new CardException("Error on get public key: " + Integer.toHexString(respApdu.getSW()));

		return publicKey;
	}

	@Override
	public final byte[] getPublicKey(String keyName, byte keyId) throws CardException {
		byte[] publicKey = null;
		// Only "GOST" and "RSA" are recognised; any other name returns null without touching the
		// card.
		if (keyName.equals("GOST"))
			publicKey = getPublicKeyGOST(keyId);
		else if (keyName.equals("RSA"))
			publicKey = getPublicKeyRSA(keyId);
		return publicKey;
	}

	public final byte[] signGOST(byte[] hashData, byte keyId) throws CardException {
		debugOut("GOST signing");
		// Signing order: select the key, upload size and data, run SignHash, then read size and
		// signature; each step must succeed before the next.
		if (SetContainerIndex(ETJ_CLA_KEYS, keyId) != IOLACCI_E_OK)
			throw new CardException("Error on sign: " + Integer.toHexString(respApdu.getSW()));

		// The hash is passed through ByteUtils.inverseCopyByte before upload, and the signature
		// passes through it again after download.
		byte[] hash = ByteUtils.inverseCopyByte(hashData, 0, hashData.length);

		if (PutSignSize(hash.length) != IOLACCI_E_OK)
			throw new CardException("Error on sign: " + Integer.toHexString(respApdu.getSW()));
		if (PutSign(hash, hash.length) != IOLACCI_E_OK)
			throw new CardException("Error on sign: " + Integer.toHexString(respApdu.getSW()));
		if (SignHash() != IOLACCI_E_OK)
			throw new CardException("Error on sign: " + Integer.toHexString(respApdu.getSW()));

		int[] SignSize = new int[] { 0 };
		if (GetSignSize(SignSize) != IOLACCI_E_OK)
			throw new CardException("Error on sign: " + Integer.toHexString(respApdu.getSW()));

		byte[] Sign = new byte[SignSize[0]];
		if (GetSign(Sign, SignSize[0]) != IOLACCI_E_OK)
			throw new CardException("Error on sign: " + Integer.toHexString(respApdu.getSW()));

		Sign = ByteUtils.inverseCopyByte(Sign, 0, Sign.length);

		return Sign;
	}

	public final byte[] signRSA(byte[] hashData, byte keyId) throws CardException {
		debugOut("RSA signing");
		// The block length mLen comes from the public key, 256 bytes for RSA, and that call
		// already selects the container once.
		int mLen = getPublicKeyRSA(keyId).length;

		if (SetContainerIndex(ETJ_CLA_KEYS, keyId) != IOLACCI_E_OK)
			throw new CardException("Error on sign: " + Integer.toHexString(respApdu.getSW()));

		// Fixed 15-byte prefix placed directly before the hash in the block built below.
		byte[] hashPre = new byte[] { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00,
				0x04, 0x14 };
		// Block layout for a 20-byte hash and mLen 256: byte 0 is 0x00, byte 1 is 0x01, bytes
		// 2..219 are 0xFF, byte 220 stays 0x00, bytes 221..235 hold the prefix and bytes 236..255
		// the hash.
		byte[] hash = new byte[mLen];
		hash[0] = 0;
		hash[1] = 1;
		System.arraycopy(hashPre, 0, hash, mLen - hashData.length - 15, 15);
		System.arraycopy(hashData, 0, hash, mLen - hashData.length, hashData.length);
		// The fill stops one byte before the prefix, leaving the zero separator at index mLen -
		// hashLength - 16.
		for (int i = 2; i < mLen - hashData.length - 15 - 1; i++)
			hash[i] = (byte) 0xFF;

		if (PutSignSize(hash.length) != IOLACCI_E_OK)
			throw new CardException("Error on sign: " + Integer.toHexString(respApdu.getSW()));
		if (PutSign(hash, hash.length) != IOLACCI_E_OK)
			throw new CardException("Error on sign: " + Integer.toHexString(respApdu.getSW()));
		if (SignHash() != IOLACCI_E_OK)
			throw new CardException("Error on sign: " + Integer.toHexString(respApdu.getSW()));

		int[] SignSize = new int[] { 0 };
		if (GetSignSize(SignSize) != IOLACCI_E_OK)
			throw new CardException("Error on sign: " + Integer.toHexString(respApdu.getSW()));

		byte[] Sign = new byte[SignSize[0]];
		if (GetSign(Sign, SignSize[0]) != IOLACCI_E_OK)
			throw new CardException("Error on sign: " + Integer.toHexString(respApdu.getSW()));

		return Sign;
	}

	@Override
	public final byte[] sign(String keyName, byte[] hashData, byte keyId) throws CardException {
		byte[] signData = null;
		// Dispatches on the algorithm name; any name other than "GOST" or "RSA" returns null.
		if (keyName.equals("GOST"))
			signData = signGOST(hashData, keyId);
		else if (keyName.equals("RSA"))
			signData = signRSA(hashData, keyId);

		return signData;
	}

	public final byte genKeyPairRSA(String keyName, boolean exchKey) throws CardException, EtokenJavaException {
		try {
			debugOut("RSA key generation");
			// Generates in the container made current by generateKeyPair, then confirms a 256-byte
			// public key can be read back.
			if (GenKey(RSA_ALGID) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10",
						"Status: " + Integer.toHexString(respApdu.getSW()), null);

			int[] publicSize = new int[] { 0 };
			if (GetContainerDataSize(ETJ_CLA_KEYS, publicSize) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10",
						"Status: " + Integer.toHexString(respApdu.getSW()), null);

			// A size other than 256 means the card did not produce the expected RSA key.
			if (publicSize[0] != RSA_KEYSIZE / 8)
				throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10",
						"Status: " + Integer.toHexString(respApdu.getSW()), null);

			byte[] publicKey = new byte[publicSize[0]];
			if (GetContainerData(ETJ_CLA_KEYS, publicKey, publicSize) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10",
						"Status: " + Integer.toHexString(respApdu.getSW()), null);

			// The container index is returned so callers can later address the key by index.
			int[] containerIndex = new int[] { 0 };
			if (GetContainerIndex(ETJ_CLA_KEYS, containerIndex) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10",
						"Status: " + Integer.toHexString(respApdu.getSW()), null);

			return (byte) containerIndex[0];
		} catch (CardException ex) {
			throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10",
					ex.getMessage(), null);
		} catch (Exception ex) {
			throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10",
					ex.getMessage(), null);
		}
	}

	public final byte genKeyPairGOST(String keyName) throws CardException, EtokenJavaException {
		try {
			debugOut("GOST key generation");
			// Same flow as genKeyPairRSA, but with the GOST algorithm id and an expected
			// public-key size of 64 bytes.
			if (GenKey(GOST_ALGID) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10",
						"Status: " + Integer.toHexString(respApdu.getSW()), null);

			int[] publicSize = new int[] { 0 };
			if (GetContainerDataSize(ETJ_CLA_KEYS, publicSize) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10",
						"Status: " + Integer.toHexString(respApdu.getSW()), null);

			if (publicSize[0] != GOST_KEYSIZE / 4)
				throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10",
						"Status: " + Integer.toHexString(respApdu.getSW()), null);

			byte[] publicKey = new byte[publicSize[0]];
			if (GetContainerData(ETJ_CLA_KEYS, publicKey, publicSize) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10",
						"Status: " + Integer.toHexString(respApdu.getSW()), null);

			int[] containerIndex = new int[] { 0 };
			// The index of the container the key was generated in is the return value.
			if (GetContainerIndex(ETJ_CLA_KEYS, containerIndex) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10",
						"Status: " + Integer.toHexString(respApdu.getSW()), null);

			return (byte) containerIndex[0];
		} catch (CardException ex) {
			throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10",
					ex.getMessage(), null);
		} catch (Exception ex) {
			throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "genKeyRSAAndGetPKCS10",
					ex.getMessage(), null);
		}
	}

	@Override
	public final byte generateKeyPair(String algName, String keyName, boolean signKey) throws CardException,
			IOLACardException {
		// Splits keyName on '=' into a subject name and an optional unique name, refuses names
		// that already exist, and creates the container before generating the key.
		if (keyName.isEmpty())
			throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "generateKeyPair", "Empty name",
					null);

		byte[] uniqName = null;
		byte[] subjName = null;
		// "signer=01" gives subject "signer" and unique part "01". "=" alone splits to an empty
		// array, so the whole string is used as the subject.
		String[] keyNames = keyName.split(Pattern.quote("="));
		if (keyNames.length > 0)
			subjName = keyNames[0].getBytes();
		else
			subjName = keyName.getBytes();
		if (keyNames.length > 1)
			uniqName = keyNames[1].getBytes();

		// An existing container with this subject name ends the call with "Key already exists",
		// and so does a failed create.
		if (SelectContainer(ETJ_CLA_KEYS, subjName) != IOLACCI_E_OK) {
			if (CreateContainer(ETJ_CLA_KEYS, subjName) == IOLACCI_E_OK) {
				// The unique name is stored only when the name held an '=' part; a failure there
				// is also reported as "Key already exists".
				if ((uniqName != null) && (SetContainerUniq(ETJ_CLA_KEYS, uniqName) != IOLACCI_E_OK)) {
					throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "generateKeyPair",
							"Key already exists", null);
				}
			} else {
				throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "generateKeyPair",
						"Key already exists", null);
			}
		} else {
			throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "generateKeyPair",
					"Key already exists", null);
		}
		// Reached only after a new container was created; an unknown algorithm name throws after
		// that container already exists.
		if (algName.equals("GOST"))
			return genKeyPairGOST(keyName);
		else if (algName.equals("RSA"))
			return genKeyPairRSA(keyName, signKey);
		else
			throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "generateKeyPair",
					"Unknown algorithm", null);
	}

	@Override
	public final void deleteEntry(final String keyName) throws CardException, IOLACardException, IOException {
		// Uses only the part before '=' when removing; the card matches the container by its
		// subject name.
		if (keyName.isEmpty())
			throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "generateKeyPair", "Empty name",
					null);

		byte[] uniqName = null;
		byte[] subjName = null;
		String[] keyNames = keyName.split(Pattern.quote("="));
		if (keyNames.length > 0)
			subjName = keyNames[0].getBytes();
		else
			subjName = keyName.getBytes();
		if (keyNames.length > 1)
			uniqName = keyNames[1].getBytes();

		// Any non-zero status from the card is reported as "Delete key error".
		if (RemoveContainer(ETJ_CLA_KEYS, subjName) != IOLACCI_E_OK) {
			throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "deleteEntry",
					"Delete key error", null);
		}
	}

	@Override
	public final void setCertificate(final byte fileId, byte[] certData) throws CardException, IOLACardException {
		// Compresses the certificate with gzip, then writes its size and its data into the
		// certificate container at index fileId.
		try {
			// Make gzip
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			GZIPOutputStream gzipos = new GZIPOutputStream(outputStream);
			gzipos.write(certData);
			gzipos.finish();
			outputStream.close();
			gzipos.close();
			debugOut("Certificate has been GZipped");
			// From here certData holds the compressed bytes, so the 2048-byte limit below applies
			// to the gzipped size.
			certData = outputStream.toByteArray();
			// Check max size
			if (certData.length > 2048)
				throw new EtokenJavaException(IOLACardException.ICCodes.TOOBIGCERTSIZE.name(), CN, "setCertificate",
						"Too big certificate > 2048", null);
			// Select certificate
			if (SetContainerIndex(ETJ_CLA_CERTIFICATES, fileId) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.TOOBIGCERTSIZE.name(), CN, "setCertificate",
						"Key not founded", null);
			// Set certificate size on card
			if (PutContainerDataSize(ETJ_CLA_CERTIFICATES, certData.length) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.TOOBIGCERTSIZE.name(), CN, "setCertificate",
						"Set certificate size on card error", null);
			// Set certificate data on card
			if (PutContainerData(ETJ_CLA_CERTIFICATES, certData, certData.length) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.TOOBIGCERTSIZE.name(), CN, "setCertificate",
						"Set certificate data on card error", null);
		} catch (CardException ex) {
			throw new EtokenJavaException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "setCertificate",
					ex.getMessage(), null);
		} catch (IOException ex) {
			throw new EtokenJavaException(IOLACardException.ICCodes.IOEXCEPTION.name(), CN, "setCertificate",
					ex.getMessage(), null);
		}
	}

	@Override
	public final void setCertificate(final String keyName, final byte[] certData) throws CardException,
			IOLACardException {
		// Finds the certificate container by subject name, creating it when absent, and then
		// writes through the index-based overload.
		if (keyName.isEmpty())
			throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "generateKeyPair", "Empty name",
					null);

		byte[] uniqName = null;
		byte[] subjName = null;
		String[] keyNames = keyName.split(Pattern.quote("="));
		if (keyNames.length > 0)
			subjName = keyNames[0].getBytes();
		else
			subjName = keyName.getBytes();
		if (keyNames.length > 1)
			uniqName = keyNames[1].getBytes();

		try {
			// An existing container is reused, so writing a certificate under the same name
			// replaces its data rather than adding a second entry.
			if (SelectContainer(ETJ_CLA_CERTIFICATES, subjName) != IOLACCI_E_OK) {
				if (CreateContainer(ETJ_CLA_CERTIFICATES, subjName) != IOLACCI_E_OK) {
					throw new EtokenJavaException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "setCertificate",
							"Certificate addition error", null);
				}
			}
			int[] containerIndex = new int[1];
			if (GetContainerIndex(ETJ_CLA_CERTIFICATES, containerIndex) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "setCertificate",
						"Certificate not founded", null);
			// The index comes from whichever container the select or create left current.
			setCertificate((byte) containerIndex[0], certData);
		} catch (CardException ex) {
			throw new EtokenJavaException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "setCertificate",
					ex.getMessage(), null);
		}
	}

	@Override
	public final byte[] getCertificate(final byte fileId) throws CardException, IOLACardException {
		// Reads the size and then the data of the certificate container at fileId, and returns the
		// gunzipped bytes.
		debugOut("Get certificate");
		byte[] certData = null;
		try {
			// Select certificate
			if (SetContainerIndex(ETJ_CLA_CERTIFICATES, fileId) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.TOOBIGCERTSIZE.name(), CN, "getCertificate",
						"Certificate not founded", null);
			// Get certificate size
			int[] certSize = new int[1];
			if (GetContainerDataSize(ETJ_CLA_CERTIFICATES, certSize) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.TOOBIGCERTSIZE.name(), CN, "getCertificate",
						"Get certificate size from card error", null);
			// The buffer is exactly the reported size, meeting GetContainerData's capacity check.
			certData = new byte[certSize[0]];
			if (GetContainerData(ETJ_CLA_CERTIFICATES, certData, certSize) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.TOOBIGCERTSIZE.name(), CN, "getCertificate",
						"Get certificate data from card error", null);
		} catch (CardException ex) {
			throw new EtokenJavaException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "getCertificate",
					ex.getMessage(), null);
		}
		// Make gunzip
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ByteArrayInputStream inputStream = new ByteArrayInputStream(certData);
		try {
			debugOut("Certificate ungzipping");
			GZIPInputStream gzipis = new GZIPInputStream(inputStream);
			// Decompresses one byte at a time until end of stream. An IOException, e.g. from data
			// that is not gzip, makes the method return null.
			for (int i = gzipis.read(); i != -1; i = gzipis.read()) {
				outputStream.write(i);
			}
			gzipis.close();
			inputStream.close();
			byte[] outData = outputStream.toByteArray();
			outputStream.close();
			return outData;
		} catch (IOException ex) {
		}
		return null;
	}

	@Override
	public final byte[] getCertificate(String keyName) throws CardException, IOLACardException {
		// Resolves the subject name to a container index and delegates to getCertificate(byte); a
		// missing name throws "Certificate not founded".
		if (keyName.isEmpty())
			throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "generateKeyPair", "Empty name",
					null);

		byte[] uniqName = null;
		byte[] subjName = null;
		String[] keyNames = keyName.split(Pattern.quote("="));
		if (keyNames.length > 0)
			subjName = keyNames[0].getBytes();
		else
			subjName = keyName.getBytes();
		if (keyNames.length > 1)
			uniqName = keyNames[1].getBytes();
		try {
			if (SelectContainer(ETJ_CLA_CERTIFICATES, subjName) != IOLACCI_E_OK) {
				throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "getCertificate",
						"Certificate not founded", null);
			}

			int[] containerIndex = new int[1];
			if (GetContainerIndex(ETJ_CLA_CERTIFICATES, containerIndex) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "getCertificate",
						"Certificate not founded", null);

			return getCertificate((byte) containerIndex[0]);
		} catch (CardException ex) {
			throw new EtokenJavaException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "getCertificate",
					ex.getMessage(), null);
		}
	}

	private HashMap<String, Byte> getKeyMap() throws CardException, IOLACardException {
		try {
			// Builds a map from each key's display name to its container index by walking every
			// container in the keys store.
			int[] ContainerCount = new int[] { 0 };
			if (GetContainersCount(ETJ_CLA_KEYS, ContainerCount) != IOLACCI_E_OK)
				throw new EtokenJavaException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "getKeyMap",
						"Keys not founded", null);
			// An empty store is reported as an exception, not as an empty map.
			if (ContainerCount[0] == 0)
				throw new EtokenJavaException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "getKeyMap",
						"Keys not founded", null);

			byte[] subjName;
			byte[] uniqName;
			StringBuilder sb = new StringBuilder();
			HashMap<String, Byte> keyMap = new HashMap<>();

			for (int index = 0; index < ContainerCount[0]; index++) {
				// The builder is reused, so it is cleared at the start of each container.
				sb.setLength(0);
				// Select container
				if (SetContainerIndex(ETJ_CLA_KEYS, (byte) index) != IOLACCI_E_OK)
					throw new EtokenJavaException(IOLACardException.ICCodes.TOOBIGCERTSIZE.name(), CN, "getKeyMap",
							"Key not founded", null);

				// Get subjectName
				if ((subjName = GetContainerName(ETJ_CLA_KEYS)) == null) {
					throw new EtokenJavaException(IOLACardException.ICCodes.TOOBIGCERTSIZE.name(), CN, "getKeyMap",
							"Key not founded", null);
				}

				try {
					sb.append(new String(subjName));
					// Get uniqName
					uniqName = GetContainerUniq(ETJ_CLA_KEYS);
					// The name becomes "subject=unique" when a unique name is readable, or just
					// "subject" otherwise, matching how the other methods split names on '='.
					if (uniqName != null) {
						sb.append("=");
						sb.append(new String(uniqName));
					}
				} catch (Exception ex) {
					throw new EtokenJavaException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "getKeyMap",
							ex.getMessage(), null);
				}

				// If two containers produce the same string, the later index replaces the earlier
				// one in the map.
				keyMap.put(sb.toString(), (byte) index);
			}
			return keyMap;
		} catch (CardException ex) {
			throw new EtokenJavaException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "getKeyMap",
					ex.getMessage(), null);
		}
	}

	@Override
	public final Set getAliases() throws CardException, IOLACardException {
		try {
			// Every alias costs a full card walk through getKeyMap, with three APDUs per
			// container.
			return getKeyMap().keySet();
		} catch (CardException ex) {
			throw new EtokenJavaException(IOLACardException.ICCodes.CARDEXCEPTION.name(), CN, "getAliases",
					ex.getMessage(), null);
		}
	}

	@Override
	public final PrivateKey getKey(String keyName) throws CardException, IOLACardException {
		// Builds a private-key handle for keyName after checking that the name is in the key map
		// and that its container holds a public key of a known size.
		if (keyName.isEmpty())
			throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "getKey", "Empty name", null);

		byte[] uniqName = null;
		byte[] subjName = null;
		String[] keyNames = keyName.split(Pattern.quote("="));
		if (keyNames.length > 0)
			subjName = keyNames[0].getBytes();
		else
			subjName = keyName.getBytes();
		if (keyNames.length > 1)
			uniqName = keyNames[1].getBytes();

		PrivateKey privateKey = null;
		try {
			// The lookup uses the whole keyName, so a key stored with a unique part must be
			// requested as "subject=unique", exactly as getAliases lists it.
			Byte keyId = getKeyMap().get(keyName);
			// Select container
			if (keyId == null || SelectContainer(ETJ_CLA_KEYS, subjName) != IOLACCI_E_OK) {
				throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "getKey",
						"Key not exists", null);
			}

			// Get public key size for checking key exists
			int[] publicSize = new int[] { 0 };
			if (GetContainerDataSize(ETJ_CLA_KEYS, publicSize) != IOLACCI_E_OK) {
				throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "getKey",
						"Key not exists", null);
			}
			if (publicSize[0] == 0) {
				throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "getKey",
						"Key not exists", null);
			}

			// The public-key length decides the key type: 64 bytes gives a GOST key and 256 bytes
			// an RSA key, both bound to this token and the map's index.
			if (publicSize[0] == GOST_KEYSIZE / 4) {
				privateKey = new JMGOST3410PrivateKey(this, keyId);
			} else if (publicSize[0] == RSA_KEYSIZE / 8) {
				privateKey = new JMRSAPrivateKey(this, keyId);
			}
			// Any other non-zero size returns null instead of throwing.
			return privateKey;
		} catch (CardException ex) {
			throw new EtokenJavaException(IOLACardException.ICCodes.GENKEY.name(), CN, "getKey", ex.getMessage(), null);
		}
	}

	@Override
	public final byte[] getRandom(int randomSize) {
		byte[] randomData = null;
		try {
			// A CardException or a zero size yields null, so callers must check the result.
			randomData = GenRandom(randomSize);
		} catch (CardException ex) {
		}
		return randomData;
	}
}
