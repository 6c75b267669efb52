package kz.obsaren.jce.interfaces;

import java.util.Enumeration;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * a holding class for a PKCS12 bag attribute carrier.
 */
public interface PKCS12BagAttributeCarrier
{
    /**
     * set the bag attribute keyed by the passed in oid
     */
    void setBagAttribute(DERObjectIdentifier oid, DEREncodable attribute);
    
    /**
     * return the currently used attribute for the oid
     */
    DEREncodable getBagAttribute(DERObjectIdentifier oid);
    
    /**
     * return an Enumeration of the attributes keyed in the ASN.1 OID
     */
    Enumeration getBagAttributeKeys();
}
