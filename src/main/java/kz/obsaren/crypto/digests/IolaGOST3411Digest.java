/*
 * Buffers every input byte in memory and hashes the whole message in one native call when doFinal
 * runs. Both update overloads append to digestData. doFinal calls finish, which turns the buffer
 * into an array and passes it to GetHash from the native "iola" library. It then copies as many
 * bytes as that call reports into the caller's array and clears the buffer. If the array
 * conversion or the native call fails, doFinal returns -1 and the buffered bytes stay in place.
 */
package kz.obsaren.crypto.digests;

import java.io.IOException;
import java.util.Vector;

import org.bouncycastle.crypto.ExtendedDigest;
import kz.obsaren.util.Arrays;

/**
 * implementation of GOST R 34.11-94
 */
public class IolaGOST3411Digest implements ExtendedDigest {
    static { System.loadLibrary("iola"); }

    private static final int DIGEST_LENGTH = 32;

    /**
     * Holds the whole pending message, one boxed Byte per input byte, so memory grows with message
     * length until doFinal or reset.
     */
    private Vector<Byte> digestData = new Vector();

    /*
     * Ф-я для хэширования данных по алгоритму ГОСТ Р 34.11-94
     * В случае успешного хэширования в hashBuf возвращается 
     * полученное значение хэша
     * hashBufSize - размер hashBuf
     * dataLen - длина хэшируемых данных
     * 
     * возврат:
     * 0 - если удалось хэшировать
     */
    private native int GetHash(byte[] data, int dataLen,
            byte[] hashBuf, int[] hashBufSize);

    /**
     * Standard constructor
     */
    public IolaGOST3411Digest() {
    }

    public IolaGOST3411Digest(IolaGOST3411Digest t) {
        reset();

        // Replaces the vector just cleared with a copy of the source's pending bytes, so the two
        // digests can go on with separate buffers.
        digestData = (Vector) t.digestData.clone();
    }

    public String getAlgorithmName() {
        return "GOST3411";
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
        return 32;
    }

    private byte[] finish() {
        // Only element 0 is read. It gives the native call the 128-byte output capacity, and
        // afterwards it sets how many bytes are copied into the result.
        int hashBufLen[] = new int[16];
        hashBufLen[0] = 128;

        byte[] hashBuf = new byte[hashBufLen[0]];

        byte[] data = null;
        try {
            data = Arrays.ByteVectorToArray(digestData);
        } catch (IOException e) {
            e.toString();
            return null;
        }

        int result = GetHash(data, data.length, hashBuf, hashBufLen);

        if (result != 0) {
            return null;
        } else {
            byte[] tmp = new byte[hashBufLen[0]];

            System.arraycopy(hashBuf, 0, tmp, 0, hashBufLen[0]);

            return tmp;
        }
    }

}
