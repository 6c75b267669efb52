package kz.obsaren.crypto.generators;

import kz.obsaren.crypto.AsymmetricCipherKeyPair;
import kz.obsaren.crypto.AsymmetricCipherKeyPairGenerator;
import kz.obsaren.crypto.KeyGenerationParameters;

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
