/*
 * Turns a byte map into a table from one-byte ids to names: the four-byte header is skipped, and
 * each entry is an id byte followed by name bytes ending in 0x00. The constructor parses the map,
 * keeps the last id it read, and then sets the next id and a time-based name, which getNewPubKeyId
 * joins.
 */
package kz.fentabex.iola.pcsc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class MapFileParser
{
    private HashMap<Byte, String> mapFile = null;
    private byte lastId = (byte)0x00;
    private byte newId = (byte)0x00;
    private short size = (short)0x0000;
    private String newFname = null;
    private byte[] mapData = null;

    /**
     * Constructor
     * @param map If map is NULL then default map data will be created
     */
    public MapFileParser(byte[] map)
    {
        mapFile = new HashMap<Byte, String>();

        if(map == null) {
            // With this default there are no entries, so lastId stays 0 and newId becomes 1.
            map = new byte[] {(byte)0x01, (byte)0x00, (byte)0x00, (byte)0x10};
        }

        mapData = map;
        size = (short)map.length;

        int i, offset = 4;    // the offset of file map data start
        for(i = 4; i < map.length; i++) {
            // Requiring i > offset lets an id byte of 0x00 count as an id rather than a
            // terminator. Example: 05 61 62 00 gives id 5 and name "ab". Trailing bytes that have
            // no terminator are dropped.
            if(map[i] == (byte)0x00 && i > offset) {
                mapFile.put(map[offset], new String(map, offset + 1, i - offset - 1));
                lastId = map[offset];
                offset = i + 1;
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        newFname = sdf.format(new Date());
        // Byte arithmetic wraps, so lastId 0x7F gives newId 0x80.
        newId = (byte)(lastId + 1);
    }

    public byte getLastId() {
        return lastId;
    }

    public byte getNewId() {
        return newId;
    }

    public short getSize() {
        return size;
    }

    public String getNewFname() {
        return newFname;
    }

    public String getNewPubKeyId() {
        // The mask makes the id unsigned, and hex drops leading zeros: newId 0x0A gives "a_"
        // followed by the timestamp.
        return Integer.toHexString(0x00FF & newId) + "_" + newFname;
    }

    public byte[] getMapData() {
        return mapData;
    }

    public HashMap<Byte, String> getMapFile() {
        return mapFile;
    }
}
