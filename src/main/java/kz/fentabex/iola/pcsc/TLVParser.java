/*
 * Extracts a file length from a 0x62-tagged response; fileLen stays -1 when the layout does not
 * match.
 */
package kz.fentabex.iola.pcsc;

import java.nio.ByteBuffer;

public class TLVParser
{
    /**
    * tag: 0x62
    * T(1): 0x80   V(2): file len
    **/
    private short fileLen = (short)-1;


    public TLVParser(byte[] tlv)
    {
        if(tlv != null && tlv.length > 2 && tlv[0] == (byte)0x62) {
            // E.g. 62 04 80 02 01 00 passes (length 6 = 4 + 2) and yields 0x0100 = 256.
            if(tlv.length == (short)(tlv[1] + 2) && tlv[2] == (byte)0x80) {
                ByteBuffer bb = ByteBuffer.allocate(2);
                bb.put(tlv[4]);
                bb.put(tlv[5]);
                fileLen = bb.getShort(0);
            }
        }
    }

    public short getFileLen() {
        return fileLen;
    }
}
