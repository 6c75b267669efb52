/*
 * Buffers every input byte in memory and hashes the whole message with the native GetHashSha1 from
 * the "iola" library when doFinal runs. Both update overloads append to digestData. doFinal calls
 * finish to build an array, hash it, and copy as many bytes as the native call reports into the
 * caller's array, then clears the buffer. A failed conversion or a nonzero native status makes
 * doFinal return -1 and keeps the buffered bytes.
 */
package kz.obsaren.crypto.digests;

import java.io.IOException;
import java.util.Vector;

import org.bouncycastle.crypto.ExtendedDigest;
import kz.obsaren.util.Arrays;

/**
 * implementation IOLA SHA-1
 */
public class IolaSha1Digest implements ExtendedDigest {
    static { System.loadLibrary("iola"); }

    private static final int DIGEST_LENGTH = 20;
    
    /**
     * Holds every byte since the last reset as a boxed Byte, so memory grows with message length.
     */
    private Vector<Byte> digestData = new Vector();

    /*
     *  Ф-я для хэширования данных по алгоритму SHA-1
     *  В случае успешного хэширования в hashBuf возвращается 
     *  полученное значение хэша
     *  hashBufSize - размер hashBuf
     *  dataLen - длина хэшируемых данных
     * 
     *  возврат:
     *  0 - если удалось хэшировать
     */
    private native int GetHashSha1(byte[] data, int dataLen,
            byte[] hashBuf, int[] hashBufSize);

    /**
     * Standard constructor
     */
    public IolaSha1Digest() {
    }

    public IolaSha1Digest(IolaSha1Digest t) {
        reset();

        // Swaps the freshly cleared vector for a copy of the source's pending bytes, so each
        // instance keeps its own buffer.
        digestData = (Vector) t.digestData.clone();
    }

    public String getAlgorithmName() {
        return "SHA-1";
    }

    public int getDigestSize() {
        return DIGEST_LENGTH;
    }

    public void update(byte in) {
        digestData.add(in);
    }

    public void update(byte[] in, int inOff, int len) {
        while (len > 0) {
            update(in[inOff]);
            inOff++;
            len--;
        }
    }

    public int doFinal(byte[] out, int outOff) {
        byte[] digestResult = finish();

        if (digestResult != null) {
            System.arraycopy(digestResult, 0, out, outOff, digestResult.length);

            reset();

            return digestResult.length;
        } else {
            return -1;
        }
    }

    public void reset() {
        digestData.clear();
    }

    public int getByteLength() {
        return 64;
    }

    private byte[] finish() {
        // Only element 0 is used: it passes the 80-byte buffer capacity in, and after the call it
        // gives the number of bytes copied out.
        int hashBufLen[] = new int[16];
        hashBufLen[0] = 80;

        byte[] hashBuf = new byte[hashBufLen[0]];

        byte[] data = null;
        try {
            data = Arrays.ByteVectorToArray(digestData);
        } catch (IOException e) {
            e.toString();
            return null;
        }

        int result = GetHashSha1(data, data.length, hashBuf, hashBufLen);

        if (result != 0) {
            return null;
        } else {
            byte[] tmp = new byte[hashBufLen[0]];

            System.arraycopy(hashBuf, 0, tmp, 0, hashBufLen[0]);

            return tmp;
        }
    }

}
