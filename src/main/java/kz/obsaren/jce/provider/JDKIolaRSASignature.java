/*
 * An RSA signature engine that hashes input with a BouncyCastle SHA1Digest and passes the hash, a
 * fixed algorithm code and the key bytes to native methods in the "iola" library. Signing accepts
 * only a JDKIolaRSAPrivateKey, and verification accepts any RSAPublicKey. Each init resets the
 * digest, and sign or verify finalises it. Signatures leave engineSign and enter engineVerify
 * through ByteUtils.inverseCopyByte, so both sides apply the same byte conversion.
 */
package kz.obsaren.jce.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import kz.obsaren.util.ByteUtils;

public class JDKIolaRSASignature
    extends SignatureSpi
{
	static { System.loadLibrary("iola"); }

	native private int SignHash(byte[] hash, int hashLen, int hashAlg, byte[] privateKey, int privateKeyLen, byte[] signature, int[] signSize);
	native private int VerifyHash(byte[] hash, int hashLen, int hashAlg, byte[] publicKey, int publicKeyLen, byte[] signature, int signatureLen);

	private Digest digest = new SHA1Digest();
	
	private JDKIolaRSAPrivateKey privKey = null;
	private PublicKey pubKey = null;
	
	/**
	 * A fixed algorithm code passed unchanged to both native calls.
	 */
	private final static int HashAlg = 0x8004;
    
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (!(publicKey instanceof RSAPublicKey))
        {
            throw new InvalidKeyException("Supplied key (" + getType(publicKey) + ") is not a RSAPublicKey instance");
        }
		pubKey = publicKey;

		digest.reset();
	}

    private String getType(Object o)
    {
        if (o == null)
        {
            return null;
        }
        
        return o.getClass().getName();
    }

    protected void engineInitSign(PrivateKey privateKey)
        throws InvalidKeyException
    {
        if (!(privateKey instanceof JDKIolaRSAPrivateKey))
        {
            throw new InvalidKeyException("Supplied key (" + getType(privateKey) + ") is not a JDKIolaRSAPrivateKey instance");
        }
        
		privKey = (JDKIolaRSAPrivateKey) privateKey;
		
		digest.reset();
    }

    protected void engineUpdate(byte b) throws SignatureException
    {
        digest.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len)
        throws SignatureException
    {
        digest.update(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException
    {
    	if(privKey == null) {
    		throw new SignatureException("Signer is not ready: private key is empty");
    	}
    	
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);

		int[] signSize = new int[16];
		// Element 0 carries a buffer capacity of 1024 bytes. On success the native call leaves the
		// real signature length there, which is used to trim the buffer below.
		signSize[0] = 1024;
		byte[] signature = new byte[signSize[0]];
		
 		byte[] privateKeyBytes = privKey.getEncoded();

		int result = SignHash(hash, hash.length, HashAlg, privateKeyBytes, privateKeyBytes.length, signature, signSize);

		if(result != 0) {
			throw new SignatureException("Signature error: " + result);
		}
		
		// Only signSize[0] bytes are copied, so a 256-byte signature yields a 256-byte result
		// rather than 1024.
		byte[] sigBytes = new byte[signSize[0]];
		System.arraycopy(signature, 0, sigBytes, 0, signSize[0]);
		return ByteUtils.inverseCopyByte(sigBytes, 0, sigBytes.length);

    }
    
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException
    {
		byte[] reversedSigBytes = ByteUtils.inverseCopyByte(sigBytes, 0, sigBytes.length); 

		if(pubKey == null) {
	    	throw new SignatureException("Signer is not ready: public key is empty");
	    }

		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);

		byte[] key = pubKey.getEncoded();

		// Strip the encoding header from the key, keeping the first two bytes
		int toStrip;
		// The number of bytes removed depends on the encoded key size. For a 294-byte encoding (at
		// least 0x125) 24 bytes are removed; otherwise 22.
		if(key.length >= 0x125) {
			toStrip = 24;
		}
		else {
			toStrip = 22;
		}

		// Keeps bytes 0 and 1, drops the next toStrip bytes and appends the rest. For example,
		// with 294 bytes and toStrip 24, bytes 26 to 293 follow, giving 270 bytes.
		byte[] strippedKey = new byte[key.length - toStrip];
		System.arraycopy(key, 0, strippedKey, 0, 2);
		System.arraycopy(key, toStrip + 2, strippedKey, 2, key.length - toStrip - 2);

		int result = VerifyHash(hash, hash.length, HashAlg, strippedKey, strippedKey.length, reversedSigBytes, reversedSigBytes.length);

		// A negative status throws; 0 means valid, and a positive value means the signature does
		// not match.
		if(result < 0) {
			throw new SignatureException("Verify error");
		}

		return result == 0;

    }
    
	protected void engineSetParameter(AlgorithmParameterSpec params)
    {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

	protected void engineSetParameter(String param, Object value) {
		throw new UnsupportedOperationException("engineSetParameter unsupported");
	}

	/**
	 * Unlike the setters, the getters report no parameters instead of throwing.
	 */
	protected Object engineGetParameter(String param) {
		return null;
	}

	protected AlgorithmParameters engineGetParameters() {
		return null;
	}
    
}
