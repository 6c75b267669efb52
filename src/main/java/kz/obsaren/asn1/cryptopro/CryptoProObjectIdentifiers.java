/*
 * Extends Bouncy Castle's CryptoPro identifiers with object identifiers built under one arc, so
 * both sets are reachable through a single interface.
 */
package kz.obsaren.asn1.cryptopro;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Bouncy Castle's CryptoPro identifiers plus those of GOST 34.310-2004 (arc 1.3.6.1.4.1.6801.1).
 */
public interface CryptoProObjectIdentifiers extends org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers
{
    /**
     * Each identifier below appends its own suffix to this arc.
     */
    String GOST_34310_id = "1.3.6.1.4.1.6801.1";

    DERObjectIdentifier gostR3411_GT = new DERObjectIdentifier(GOST_34310_id + ".1.1");
    DERObjectIdentifier gostR34310_2004 = new DERObjectIdentifier(GOST_34310_id + ".2.2");
    DERObjectIdentifier gostR3411_94_with_gostR34310_2004 = new DERObjectIdentifier(GOST_34310_id + ".5.8");
}
