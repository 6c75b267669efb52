/*
 * Maps content encryption algorithm OIDs to key sizes in bits, through one shared instance over a
 * static table that is filled once at class load and only read afterwards.
 */
package kz.obsaren.jce.provider.cms;

import java.util.HashMap;
import java.util.Map;

/**
 * Key sizes in bits of the content encryption algorithms, by OID.
 */
class CMSEnvelopedHelper
{
    static final CMSEnvelopedHelper INSTANCE = new CMSEnvelopedHelper();

    private static final Map<String, Integer> KEYSIZES = new HashMap<String, Integer>();

    static
    {
        KEYSIZES.put("1.2.840.113549.3.7", 192);       // DES-EDE3-CBC
        KEYSIZES.put("1.2.840.113549.3.2", 128);       // RC2-CBC
        KEYSIZES.put("2.16.840.1.101.3.4.1.2", 128);   // AES128-CBC
        KEYSIZES.put("2.16.840.1.101.3.4.1.22", 192);  // AES192-CBC
        KEYSIZES.put("2.16.840.1.101.3.4.1.42", 256);  // AES256-CBC
        KEYSIZES.put("1.2.410.200004.1.4", 128);       // SEED-CBC
    }

    int getKeySize(String algorithmOid)
    {
        Integer keySize = KEYSIZES.get(algorithmOid);
        // An OID missing from the table is an error, not a default size. For example,
        // "1.2.840.113549.3.7" gives 192, and any other unknown string throws.
        if (keySize == null)
            throw new IllegalArgumentException("no keysize for " + algorithmOid);
        return keySize;
    }
}
