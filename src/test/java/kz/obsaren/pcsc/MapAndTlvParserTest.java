/*
 * Tests two map-file parsers, this package's and the kz.fentabex.iola.pcsc one, plus their TLV
 * parsers, against hand-built byte images. The map helper builds an image of four fixed header
 * bytes followed by entries of one id byte, the name bytes and a zero terminator. The tests then
 * compare lookups, proposed ids, sizes and rebuilt data. The last test checks that a file length
 * is read only from a record of the expected shape.
 */
package kz.obsaren.pcsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MapAndTlvParserTest
{
    /**
     * Entries alternate an Integer id and a String name; out.write(int) keeps only the low eight
     * bits, so an id of -1 is written as byte 0xFF.
     */
    static byte[] map(Object... entries) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The deletion test compares a rebuilt image byte for byte with one made here, so the
        // parser must write back these same header bytes.
        out.write(new byte[]{0x01, 0x00, 0x00, 0x10});
        for (int i = 0; i < entries.length; i += 2) {
            out.write((Integer) entries[i]);
            out.write(((String) entries[i + 1]).getBytes());
            out.write(0);
        }
        return out.toByteArray();
    }

    @Test
    public void tokenMapFindsEntriesByNameOrEitherPart() throws Exception
    {
        MapFileParser parser = new MapFileParser(map(1, "RSA=key1", 3, "GOST=key2"));
        // With ids 1 and 3 present, the last id is 3 and the proposed new id is 4.
        assertEquals(3, parser.getLastId());
        assertEquals(4, parser.getNewId());
        assertEquals(Byte.valueOf((byte) 1), parser.getRevMapFile().get("RSA=key1"));
        // Lookups ignore case and match either side of the '=': KEY2 finds GOST=key2, and rsa
        // gives id 1. A missing name gives id 0, and an unknown id gives an empty name.
        assertTrue(parser.containsKey("KEY2"));
        assertEquals(1, parser.getKeyId("rsa"));
        assertEquals(0, parser.getKeyId("none"));
        assertEquals("GOST=key2", parser.getKeyName((byte) 3));
        assertEquals("", parser.getKeyName((byte) 9));
    }

    @Test
    public void deletingAKeyRebuildsTheMapData() throws Exception
    {
        MapFileParser parser = new MapFileParser(map(1, "RSA=key1", 3, "GOST=key2"));
        assertTrue(parser.deleteKey("key2"));
        // The second delete finds nothing and returns false, so the result tells whether an entry
        // was removed.
        assertFalse(parser.deleteKey("key2"));
        assertArrayEquals(map(1, "RSA=key1"), parser.getMapData());
        // Worked size: 4 header bytes + 1 id byte + 8 name bytes for RSA=key1 + 1 terminator = 14.
        assertEquals(14, parser.getSize());
        assertEquals(2, parser.getNewId());
        assertFalse(parser.getAliases().contains("GOST=key2"));
        // A null image gives an empty map, whose proposed id is 1.
        assertEquals(1, new MapFileParser(null).getNewId());
    }

    @Test
    public void anEntryWithIdZeroIsReadLikeAnyOther() throws Exception
    {
        // This image holds ids 0xFF (written as -1) and 0; the entry with id 0 must still be
        // readable, and the proposed id is expected to be 1.
        byte[] wrapped = map(-1, "a", 0, "b");
        MapFileParser parser = new MapFileParser(wrapped);
        assertEquals("b", parser.getKeyName((byte) 0));
        assertEquals(1, parser.getNewId());
        assertEquals("b", new kz.fentabex.iola.pcsc.MapFileParser(wrapped).getMapFile().get((byte) 0));
    }

    @Test
    public void kaztokenMapProposesTheNextIdAndKeyId() throws Exception
    {
        kz.fentabex.iola.pcsc.MapFileParser parser = new kz.fentabex.iola.pcsc.MapFileParser(map(1, "a", 2, "bc"));
        assertEquals(2, parser.getLastId());
        assertEquals(3, parser.getNewId());
        assertEquals("bc", parser.getMapFile().get((byte) 2));
        // Worked size: 4 header bytes + (1+1+1) for "a" + (1+2+1) for "bc" = 11.
        assertEquals(11, parser.getSize());
        // The proposed public key id is the new id 3, an underscore, then the 12-character new
        // file name.
        assertEquals("3_" + parser.getNewFname(), parser.getNewPubKeyId());
        assertEquals(12, parser.getNewFname().length());
    }

    @Test
    public void fileLengthIsReadFromTheFcpTemplateOnly()
    {
        // Tag 0x62 with length 6 wraps tag 0x80 of length 2 holding 0x012C = 300, then an empty
        // tag 0x82; both parsers must read 300.
        byte[] fcp = {0x62, 0x06, (byte) 0x80, 0x02, 0x01, 0x2C, (byte) 0x82, 0x00};
        assertEquals(300, new TLVParser(fcp).getFileLen());
        assertEquals(300, new kz.fentabex.iola.pcsc.TLVParser(fcp).getFileLen());
        byte[] otherTag = fcp.clone();
        otherTag[2] = (byte) 0x82;
        byte[] wrongLength = fcp.clone();
        wrongLength[1] = 0x07;
        // Each malformed input must give -1 from both parsers: the inner tag changed to 0x82, an
        // outer length of 7 with only 6 bytes after it, an outer tag of 0x6F, and null.
        for (byte[] bad : new byte[][]{otherTag, wrongLength, {0x6F, 0x00, 0x00}, null}) {
            assertEquals(-1, new TLVParser(bad).getFileLen());
            assertEquals(-1, new kz.fentabex.iola.pcsc.TLVParser(bad).getFileLen());
        }
    }
}
