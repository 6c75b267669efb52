/*
 * Keeps an in-memory index of named key slots read from a card map file and can rebuild that
 * file's bytes. The layout is a 4-byte header followed by entries of one id byte, the name bytes
 * and a 0x00 terminator. The constructor parses the bytes into an id-to-name map and a name-to-id
 * map; name lookups search the id map. deleteKey removes an entry and calls updateMapData, which
 * regenerates mapData, lastId and newId from the id map, so getMapData and getSize then give the
 * bytes to write back.
 */
package kz.obsaren.pcsc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class MapFileParser
{

    /**
     * Id to name, iterated in ascending signed Byte order, so negative ids come first;
     * updateMapData and every lookup by name or id read it.
     */
    private TreeMap<Byte, String> mapFile = null;
    /**
     * Name to id, read by getAliases; within this class only the constructor adds to it and only
     * deleteKey removes from it.
     */
    private HashMap<String, Byte> revMapFile = null;
    /**
     * lastId is the id of the last parsed or rebuilt entry and newId is lastId + 1, wrapping from
     * 127 to -128 as a byte.
     */
    private byte lastId = -1;
    private byte newId = 0;
    /**
     * After construction this is the caller's own array; after updateMapData it is a newly built
     * array.
     */
    private byte[] mapData = null;

    public MapFileParser(byte[] map)
    {
        System.out.println("start MapFileParser(byte map[])");
        newId = 0;
        lastId = 0;
        // Index of the current entry's id byte; its name starts at s + 1.
        int s = 4;
        mapFile = new TreeMap<Byte, String>();
        revMapFile = new HashMap<String, Byte>();
        // A null map is treated as a bare header with no entries, giving lastId 0 and newId 1.
        if (map == null)
            map = new byte[]
                    {
                        (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x10
                    };
        mapData = map;
        // entries after the 4-byte header: id byte, name, 0x00 terminator; the id byte itself may
        // be 0x00
        for (int i = 4; i < map.length; i++)
        {
            // Example body after the header, 05 41 42 00 06 43 00: the 0x00 at index 7 closes "AB"
            // with id 5, s moves to 8, and the 0x00 at index 10 closes "C" with id 6, giving
            // lastId 6 and newId 7. Bytes after the last terminator are ignored.
            if (map[i] == 0x00 && i > s)
            {
                // Names are decoded with the platform default charset; a repeated id or name
                // overwrites the earlier entry in its map, and lastId follows file order rather
                // than the largest id.
                String keyName = new String(map, s + 1, i - s - 1);
                System.out.println("for i=" + i + " keyName=" + keyName);
                mapFile.put(map[s], keyName);
                revMapFile.put(keyName, map[s]);
                lastId = map[s];
                s = i + 1;
            }
        }
        newId = (byte) (lastId + 1);
    }

    /**
     * Rebuilds mapData as the fixed header plus every entry in ascending id order, so lastId ends
     * as the largest id and newId as one above it; with no entries lastId is 0 and newId is 1.
     * Example: {5:"AB", 6:"C"} gives 4 + (2+2) + (1+2) = 11 bytes. revMapFile is left unchanged.
     */
    public void updateMapData()
    {
        System.out.println("start updateMapData(byte map[])");
        newId = 0;
        lastId = 0;
        mapData = null;
        int mapSize = 4;
        Set keySet = mapFile.entrySet();
        Iterator keyEntrySet = keySet.iterator();
        while (keyEntrySet.hasNext())
        {
            Map.Entry<Byte, String> keyEntry = (Map.Entry<Byte, String>) keyEntrySet.next();
            String checkName = keyEntry.getValue();
            // Each entry costs its name bytes plus one id byte and one terminator.
            mapSize += checkName.getBytes().length + 1 + 1;
        }
        byte[] mapHeader = new byte[]
        {
            (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x10
        };
        mapData = new byte[mapSize];
        System.arraycopy(mapHeader, 0, mapData, 0, mapHeader.length);
        keySet = mapFile.entrySet();
        keyEntrySet = keySet.iterator();
        int index = 4;
        while (keyEntrySet.hasNext())
        {
            Map.Entry<Byte, String> keyEntry = (Map.Entry<Byte, String>) keyEntrySet.next();
            lastId = keyEntry.getKey();
            mapData[index] = lastId;
            index += 1;
            String checkName = keyEntry.getValue();
            // getBytes uses the default charset, matching how the constructor decodes names.
            byte[] nameBytes = checkName.getBytes();
            System.arraycopy(nameBytes, 0, mapData, index, nameBytes.length);
            index += nameBytes.length;
            mapData[index] = 0x00;
            index += 1;
        }
        newId = (byte) (lastId + 1);
    }

    public byte getLastId()
    {
        return lastId;
    }

    public byte getNewId()
    {
        return newId;
    }

    public short getSize()
    {
        if (mapData == null)
            return 0;
        return (short) mapData.length;
    }

    public byte[] getMapData()
    {
        return mapData;
    }

    /**
     * Returns the live map, so changes made by the caller show up in getAliases.
     */
    public HashMap<String, Byte> getRevMapFile()
    {
        return revMapFile;
    }

    /**
     * Live key set view of revMapFile.
     */
    public Set getAliases()
    {
        return revMapFile.keySet();
    }

    /**
     * Matches ident case-insensitively against each stored name as a whole, against its part
     * before the first '=' and against the part between the first and second '='. Example: a
     * stored "SIGN=Test" matches "sign=test", "SIGN" and "test". A name with no '=' has an empty
     * second part, so an empty ident matches it.
     */
    public boolean containsKey(String ident)
    {
        Set keySet = mapFile.entrySet();
        Iterator keyEntrySet = keySet.iterator();
        while (keyEntrySet.hasNext())
        {
            Map.Entry<Byte, String> keyEntry = (Map.Entry<Byte, String>) keyEntrySet.next();
            String cn = "";
            String cd = "";
            String checkName = keyEntry.getValue();
            String fl[] = checkName.split(Pattern.quote("="));
            // split drops trailing empty strings, so fl is empty only for a name made entirely of
            // '=' characters; cd then falls back to the whole name.
            if (fl.length > 0)
                cd = fl[0];
            else
                cd = checkName;
            if (fl.length > 1)
                cn = fl[1];

            if (ident.equalsIgnoreCase(checkName) || ident.equalsIgnoreCase(cn) || ident.equalsIgnoreCase(cd))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same matching as containsKey and removes only the first match in id order; the name
     * is then dropped from revMapFile and mapData is rebuilt, so getMapData reflects the deletion.
     */
    public boolean deleteKey(String ident)
    {
        Set keySet = mapFile.entrySet();
        Iterator keyEntrySet = keySet.iterator();
        while (keyEntrySet.hasNext())
        {
            Map.Entry<Byte, String> keyEntry = (Map.Entry<Byte, String>) keyEntrySet.next();
            String cn = "";
            String cd = "";
            String checkName = keyEntry.getValue();
            String fl[] = checkName.split(Pattern.quote("="));
            if (fl.length > 0)
                cd = fl[0];
            else
                cd = checkName;
            if (fl.length > 1)
                cn = fl[1];

            if (ident.equalsIgnoreCase(checkName) || ident.equalsIgnoreCase(cn) || ident.equalsIgnoreCase(cd))
            {
                // Removing through the iterator avoids ConcurrentModificationException during the
                // loop.
                keyEntrySet.remove();
                revMapFile.remove(checkName);
                updateMapData();
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same matching and returns the first match in id order; it returns 0 when nothing
     * matches, and since 0 can also be a stored id, containsKey tells the two cases apart.
     */
    public byte getKeyId(String ident)
    {
        Set keySet = mapFile.entrySet();
        Iterator keyEntrySet = keySet.iterator();
        while (keyEntrySet.hasNext())
        {
            Map.Entry<Byte, String> keyEntry = (Map.Entry<Byte, String>) keyEntrySet.next();
            String cn = "";
            String cd = "";
            String checkName = keyEntry.getValue();
            String fl[] = checkName.split(Pattern.quote("="));
            if (fl.length > 0)
                cd = fl[0];
            else
                cd = checkName;
            if (fl.length > 1)
                cn = fl[1];

            if (ident.equalsIgnoreCase(checkName) || ident.equalsIgnoreCase(cn) || ident.equalsIgnoreCase(cd))
            {
                return keyEntry.getKey();
            }
        }
        return 0;
    }

    /**
     * Linear scan comparing the unboxed id; returns the empty string when the id is absent.
     */
    public String getKeyName(byte id)
    {
        Set keySet = mapFile.entrySet();
        Iterator keyEntrySet = keySet.iterator();
        while (keyEntrySet.hasNext())
        {
            Map.Entry<Byte, String> keyEntry = (Map.Entry<Byte, String>) keyEntrySet.next();
            if (keyEntry.getKey() == id)
            {
                return keyEntry.getValue();
            }
        }
        return "";
    }
}
