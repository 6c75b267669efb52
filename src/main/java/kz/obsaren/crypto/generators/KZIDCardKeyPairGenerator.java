/*
 * Implements the Bouncy Castle key pair generator interface, but init and generateKeyPair both
 * throw UnsupportedOperationException, so any use fails at once.
 */
package kz.obsaren.crypto.generators;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;

/**
 * Генератор ключей для работы с картой ид. Не реализован.
 */
public class KZIDCardKeyPairGenerator
        implements AsymmetricCipherKeyPairGenerator {

    public void init(KeyGenerationParameters param) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public AsymmetricCipherKeyPair generateKeyPair() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
