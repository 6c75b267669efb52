/*
 * Wraps raw RSA private key bytes as an encoded key spec whose format is reported as "PLAIN".
 */
package kz.obsaren.jce.spec;

import java.security.spec.EncodedKeySpec;

public class IolaRSAPrivateKeySpec extends EncodedKeySpec {

    private static final String keyFormat = "PLAIN";
    
    public IolaRSAPrivateKeySpec(byte[] encoded) {
        super(encoded);
    }
    @Override
    public String getFormat() {
        return keyFormat; 
    }
    
}
