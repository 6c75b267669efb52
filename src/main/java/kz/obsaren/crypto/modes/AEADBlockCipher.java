package kz.obsaren.crypto.modes;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * A block cipher mode that includes authenticated encryption with associated
 * data.
 */
public interface AEADBlockCipher {
    public void init(boolean forEncryption, CipherParameters params)
            throws IllegalArgumentException;

    /**
     * return the algorithm name and mode.
     * 
     * @return the name of the underlying algorithm.
     */
    public String getAlgorithmName();

    /**
     * return the underlying cipher for the AEADBlockCipher.
     * 
     * @return the underlying cipher for the AEADBlockCipher.
     */
    public BlockCipher getUnderlyingCipher();

    /**
     * encrypt/decrypt a single byte.
     * 
     * @param in the byte to be processed.
     * @param out the output buffer the processed byte goes into.
     * @param outOff the offset into the output byte array the processed data
     *            starts at.
     * @return the number of bytes written to out.
     * @exception DataLengthException if the output buffer is too small.
     */
    public int processByte(byte in, byte[] out, int outOff)
            throws DataLengthException;

    /**
     * process a block of bytes from in putting the result into out.
     * 
     * @param in the input byte array.
     * @param inOff the offset into the in array where the data to be processed
     *            starts.
     * @param len the number of bytes to be processed.
     * @param out the output buffer the processed bytes go into.
     * @param outOff the offset into the output byte array the processed data
     *            starts at.
     * @return the number of bytes written to out.
     * @exception DataLengthException if the output buffer is too small.
     */
    public int processBytes(byte[] in, int inOff, int len, byte[] out,
            int outOff) throws DataLengthException;

    /**
     * Process the last block in the buffer.
     * 
     * @param out the array the block currently being held is copied into.
     * @param outOff the offset into out the bytes will be copied.
     * @return the number of bytes written to out.
     * @exception IllegalStateException if the cipher is not appropriately set
     *                up.
     * @exception InvalidCipherTextException if the cipher text is invalid (fails
     *                the MAC).
     */
    public int doFinal(byte[] out, int outOff) throws IllegalStateException,
            InvalidCipherTextException;

    /**
     * return the value of the mac associated with the last stream processed.
     * 
     * @return the last MAC output.
     */
    public byte[] getMac();

    /**
     * return the size of the output buffer required for an update an input of
     * len bytes.
     * 
     * @param len the length of the input.
     * @return the space required to accommodate a call to update
     *         processing len bytes of data.
     */
    public int getUpdateOutputSize(int len);

    /**
     * return the size of the output buffer required for an update plus a
     * doFinal with an input of len bytes.
     * 
     * @param len the length of the input.
     * @return the space required to accommodate a call to update and doFinal
     *         with len bytes of input.
     */
    public int getOutputSize(int len);

    /**
     * Reset the cipher. After resetting the cipher is in the same state as it
     * was after the last init (if there was one).
     */
    public void reset();
}
