package kz.obsaren.jce.interfaces;

import org.bouncycastle.jce.spec.GOST3410PublicKeyParameterSetSpec;

public interface GOST3410Params
{
    /**
     * Return the OID representing the public key parameter set. 
     */
    String getPublicKeyParamSetOID();
    
    /**
     * Return the OID representing the digest parameter set. 
     */
    String getDigestParamSetOID();

    /**
     * Return the OID representing the encryption parameter set. 
     */
    String getEncryptionParamSetOID();
    
    /**
     * Returns the public key parameter values themselves, unlike the OID strings returned above.
     */
    public GOST3410PublicKeyParameterSetSpec getPublicKeyParameters();
}
