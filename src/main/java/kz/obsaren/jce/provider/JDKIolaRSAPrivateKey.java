/*
 * Presents an IolaRSAPrivateKeySpec as a JCA PrivateKey with algorithm "RSA". Format and encoding
 * are taken from the spec, and both are null when no spec is set.
 */
package kz.obsaren.jce.provider;

import java.security.PrivateKey;

import kz.obsaren.jce.spec.IolaRSAPrivateKeySpec;

/**
 * Wrapper around IolaRSAPrivateKeySpec.
 */
public class JDKIolaRSAPrivateKey implements PrivateKey
{

        private final static String keyAlgorithm = "RSA";

        private IolaRSAPrivateKeySpec keySpec = null;

        /** Constructor for JDKIolaRSAPrivateKey */
        public JDKIolaRSAPrivateKey() {

        }

        public JDKIolaRSAPrivateKey(JDKIolaRSAPrivateKey k) {

                // Shares the other key's spec object rather than copying it.
                keySpec = k.keySpec;

        }

        public JDKIolaRSAPrivateKey(IolaRSAPrivateKeySpec keySpec){
                this.keySpec = keySpec;
        }

        /**
         * Returns keyAlgorithm field.
         */
        public String getAlgorithm() {

                return keyAlgorithm;

        }

        public String getFormat() {

                return keySpec == null ? null : keySpec.getFormat();

        }

        public byte[] getEncoded() {

            return keySpec == null ? null : keySpec.getEncoded();

        }

}
