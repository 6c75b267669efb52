/*
 * Wraps raw private key bytes as an encoded key spec whose format is reported as "PLAIN".
 */
package kz.obsaren.jce.spec;

import java.security.spec.EncodedKeySpec;

public class ECIolaPrivateKeySpec extends EncodedKeySpec {

    private static final String keyFormat = "PLAIN";
    
    public ECIolaPrivateKeySpec(byte[] encoded) {
        super(encoded);
    }
    @Override
    public String getFormat() {
        return keyFormat; 
    }
    
}
