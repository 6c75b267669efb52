package kz.obsaren.pcsc;

import java.util.HashMap;

/**
 * Parses a map file: a 4-byte header, then records of one id byte and a name ended by a zero byte.
 * It builds id-to-name and name-to-id maps and proposes the next id.
 */
public class MapFileParser {

    private HashMap<Byte, String> mapFile = null;
    private HashMap<String, Byte> revMapFile = null;
    private byte lastId = -1;
    private byte newId = 0;
    private short size = 0;
    private String newFname = null;
    private byte[] mapData = null;

    public MapFileParser(byte[] map) {
        mapFile = null;
        revMapFile = null;
        lastId = 0;
        newId = 0;
        size = 0;
        mapData = null;
        int offset = 0x0004;

        mapFile = new HashMap<Byte, String>();
        revMapFile = new HashMap<String, Byte>();
        // A null map becomes a header with no records, so lastId stays 0 and newId is 1.
        if (map == null) {
            map = new byte[]{0x01, (byte) 0x00, (byte) 0x00, (byte) 0x10};
        }
        mapData = map;
        size = (short) map.length;
        for (int i = 0x0004; i < map.length; i++) {
            if (map[i] == 0) {
                // The record runs from offset to the terminator, for example id 5 then "ab\0"
                // gives 5 -> "ab". Duplicate ids or names keep the last record. Trailing bytes
                // without a zero are ignored.
                mapFile.put(map[offset], new String(map, offset + 0x0001, i - offset - 0x0001));
                revMapFile.put(new String(map, offset + 0x0001, i - offset - 0x0001), map[offset]);
                lastId = map[offset];
                offset = i + 0x0001;
            }
        }
        // The byte arithmetic wraps, so a lastId of 127 gives a newId of -128.
        newId = (byte) (lastId + 0x0001);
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

    public byte[] getMapData() {
        return mapData;
    }

    public HashMap<Byte, String> getMapFile() {
        return mapFile;
    }

    public HashMap<String, Byte> getRevMapFile() {
        return revMapFile;
    }
}
