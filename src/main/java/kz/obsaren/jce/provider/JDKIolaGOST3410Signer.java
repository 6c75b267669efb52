/*
 * Signs and verifies by hashing input with the given Digest in Java and passing the hash to native
 * methods in the "iola" library, which is loaded when the class initialises. engineInitSign or
 * engineInitVerify stores key material and resets the digest, engineUpdate feeds the digest, and
 * engineSign or engineVerify finalises it. Init must therefore precede update, and each finish
 * consumes the data fed since the last init or finish. The nested Iolaecgost3410 binds
 * IolaGOST3411Digest and supplies the public no-argument constructor that JCA uses to instantiate
 * the class.
 */
package kz.obsaren.jce.provider;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.crypto.Digest;
import kz.obsaren.crypto.digests.IolaGOST3411Digest;

public class JDKIolaGOST3410Signer extends SignatureSpi implements
	PKCSObjectIdentifiers, X509ObjectIdentifiers
{
    static { System.loadLibrary("iola"); }

    /**
     * Each native call returns an int status. Lengths that may come back are passed as int arrays
     * whose first element holds the value.
     */
    native private int SignHash(byte[] hash, int hashLen, byte[] privateKey, int pkLen, byte[] signature, int[] signLen);
    native private int VerifyHashEx(byte hash[], int hashLen, String algorithm, byte[] keyParams, int keyParamsLen, 
        byte[] publicKey, int pkLen, byte[] signature, int[] signLen);

    /**
     * Shared by signing and verification. The key fields below keep whichever key was last set, so
     * one instance can hold both a private and a public key.
     */
    Digest digest = null;

   byte[] publicKeyBytes = null;
   byte[] privateKeyBytes = null;
   String publicKeyAlgOid = "";
   /**
    * Parameter bytes taken from the public key; this may be null, which engineVerify handles.
    */
   byte[] publicKeyParams = null;

    protected JDKIolaGOST3410Signer(Digest digest)
    {
            this.digest = digest;
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if(publicKey instanceof JCEECPublicKey) {
            // Only the raw key bytes, the algorithm OID and the parameter bytes are kept; the key
            // object itself is not retained.
            publicKeyBytes = ((JCEECPublicKey)publicKey).getKeyBytes();
            publicKeyAlgOid = ((JCEECPublicKey)publicKey).getAlgOid();

            publicKeyParams = ((JCEECPublicKey)publicKey).getParamsBytes();

            digest.reset();
        }
        else {
            throw new InvalidKeyException("Can't recognize key " + publicKey.toString());
        }
    }

    protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
        engineInitSign(privateKey);
    }

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if(privateKey instanceof JCEECPrivateKey) {
            // The private key is handed to the native code in its encoded form, and any other
            // PrivateKey type is refused.
            privateKeyBytes = privateKey.getEncoded();
            digest.reset();
        }
        else {
            throw new InvalidKeyException("Can't recognize key " + privateKey.toString());
        }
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

    /**
     * Метод engineSign на основе переданных параметров создает ЭЦП.
     *
     * @return byte[] массив байтов ЭЦП.
     */
   protected byte[] engineSign() throws SignatureException
   {
       if(privateKeyBytes == null) {
                throw new SignatureException("The private key is empty");
        }

        // doFinal writes the hash and resets the digest, so the next update starts a fresh
        // message.
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);

        // Element 0 carries the 64-byte signature buffer size into the native call.
        int[] signSize = new int[16];
        signSize[0] = 64;
        byte[] signature = new byte[signSize[0]];

        int result = SignHash(hash, hash.length, privateKeyBytes, privateKeyBytes.length, signature, signSize);

        // Any nonzero status is a failure, and its code is placed in the exception message.
        if(result != 0) {
            throw new SignatureException("Signature error: " + result);
        }

       return signature;
    }

   /**
    * Метод engineVerify на основе заданного значения ЭЦП, открытого ключа и необходимых
    * параметров проверяет корректность заданной ЭЦП.
    *
    * @param sigBytes подпись проверяемая на корректность.
    * @return true, если корректность подписи подтверждена.
    * @throws SignatureException если параметры заданы не корректно.
    */
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException
    {
        if(publicKeyBytes == null) {
                throw new SignatureException("The public key is empty");
         }

         byte[] hash = new byte[digest.getDigestSize()];
         digest.doFinal(hash, 0);

         int paramsLen = 0;
         byte[] keyParams = publicKeyParams;
         // Without parameters, the native call still receives a one-byte zero array, but with a
         // declared length of 0.
         if(keyParams == null) {
             keyParams = new byte[1];
             keyParams[0] = 0;
         }
         else {
             paramsLen = keyParams.length;
         }

         int[] signSize = new int[16];
         signSize[0] = sigBytes.length;

         int result = VerifyHashEx(hash, hash.length, publicKeyAlgOid, keyParams, paramsLen, publicKeyBytes, publicKeyBytes.length, sigBytes, signSize);

        // Status convention: a negative value is an error and throws, 0 means the signature
        // matched, and a positive value means it did not.
        if(result < 0) {
             throw new SignatureException("Verify error");
         }

         return result == 0;
    }

   protected void engineSetParameter(AlgorithmParameterSpec params)
    {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    /** @deprecated Replaced with #engineSetParameter(java.security.spec.AlgorithmParameterSpec) */
    protected void engineSetParameter(String param, Object value)
    {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    protected Object engineGetParameter(String param)
    {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    static public class Iolaecgost3410 extends JDKIolaGOST3410Signer {
        public Iolaecgost3410()
        {
            super(new IolaGOST3411Digest());
        }
    }
}
