/*
 * Wraps one Cipher set up for encryption with a UTF-8 key and IV for the given transformation. The
 * key and IV byte lengths must suit that transformation, or the constructor throws.
 */
package com.zentero.qcoinpay;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密
 */
final class AesCipher {

    final Cipher cipher;

    AesCipher(String key, String iv, String transform) throws GeneralSecurityException {

        cipher = Cipher.getInstance(transform);

        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Utf8Encoder.toBytes(key), "AES"),
                new IvParameterSpec(Utf8Encoder.toBytes(iv)));

    }

    /**
     * doFinal returns the cipher to its initialized state, so encrypt can be called repeatedly
     * with the same key and IV.
     */
    byte[] encrypt(byte[] data) throws GeneralSecurityException {

        return cipher.doFinal(data);

    }

}
