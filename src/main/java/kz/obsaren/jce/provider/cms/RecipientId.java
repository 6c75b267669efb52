package kz.obsaren.jce.provider.cms;

import java.math.BigInteger;
import java.security.cert.X509CertSelector;

import kz.obsaren.util.Arrays;

/**
 * Recipient keys identificator
 * 
 */
public class RecipientId extends X509CertSelector
{
    /**
     * OctetString with RecipientKeyIdentifier of the issuer
     */
    byte[] keyIdentifier = null;

    /**
     * setting key ID bytes
     * 
     * @param keyIdentifier
     *            Byte block with key ID
     */
    public void setKeyIdentifier(byte[] keyIdentifier)
    {
        // The array is stored as given, not copied, so later changes by the caller affect
        // matching, equals and hashCode.
        this.keyIdentifier = keyIdentifier;
    }

    /**
     * Getting KeyIdentifier of target key
     * 
     * @return Key ID bytes
     */
    public byte[] getKeyIdentifier()
    {
        // Returns the stored array itself; modifying it changes this identifier.
        return keyIdentifier;
    }

    /**
     * @return the hashCode
     */
    public int hashCode()
    {
        // serialNumber and issuerName field can be null
        int hashCode = Arrays.hashCode(keyIdentifier)
                ^ Arrays.hashCode(getSubjectKeyIdentifier());
        // Serial number and issuer enter the hash only when set, in line with equals, where two
        // nulls count as equal.
        BigInteger snr = this.getSerialNumber();
        if (snr != null)
            hashCode ^= snr.hashCode();
        String name = this.getIssuerAsString();
        if (name != null)
            hashCode ^= name.hashCode();

        // The same four fields are compared in equals, so equal objects give equal hashes.
        return hashCode;
    }

    /**
     * @return true if the given object identifies the same recipient
     */
    public boolean equals(Object obj)
    {
        // Only another RecipientId can be equal; a null argument fails this test and gives false.
        if (!(obj instanceof RecipientId))
            return false;
        RecipientId rid = (RecipientId) obj;
        // serialNumber and issuerName can be null
        return Arrays.areEqual(this.keyIdentifier, rid.keyIdentifier)
                && Arrays.areEqual(getSubjectKeyIdentifier(), rid
                        .getSubjectKeyIdentifier())
                && equalsObj(getSerialNumber(), rid.getSerialNumber())
                && equalsObj(getIssuerAsString(), rid.getIssuerAsString());
    }

    /**
     * Compare two objects, like obj1.equals(obj2), but support nulls
     */
    private boolean equalsObj(Object obj1, Object obj2)
    {
        // Two nulls are equal; a null and a non-null are not.
        return obj1 != null ? obj1.equals(obj2) : obj2 == null;
    }
}
