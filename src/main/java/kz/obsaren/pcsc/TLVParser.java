/*
 * Extracts a file length from a card's FCP template response bytes.
 */
package kz.obsaren.pcsc;

import java.nio.ByteBuffer;

public class TLVParser
{

    private short fileLen = -1;

    public TLVParser(byte[] tlv)
    {
        // Requires tag 0x62, a total length of tlv[1] + 2 and a first tag of 0x80; bytes 4 and 5
        // are read big-endian, so 01 2C gives 300.
        if (tlv != null && tlv.length > 2 && tlv[0] == 0x62 && tlv.length == tlv[1] + 2 && tlv[2] == (byte) 0x80)
        {
            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.put(tlv[4]);
            bb.put(tlv[5]);
            fileLen = bb.getShort(0);
        }

    }

    public short getFileLen()
    {
        return fileLen;
    }
}
