/*
 * Stateless static helpers. encrypt draws a random IV, encrypts and puts the IV in front; decrypt
 * splits that layout apart and verifies the tag. The output is always 28 bytes longer than the
 * input: 100 bytes of plaintext give 12 + 100 + 16 = 128.
 */
package com.welralix.adapter.out.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-256-GCM encryption of whole byte arrays.
 *
 * Output format: [IV 12B][ciphertext + 16B authentication tag].
 * A wrong key fails tag verification with {@link javax.crypto.AEADBadTagException}.
 */
public final class AesGcmCipher {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private AesGcmCipher() {}

    public static byte[] encrypt(byte[] plaintext, SecretKey key) throws GeneralSecurityException {
        // A fresh IV for every call: GCM must never reuse an IV under the same key.
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        // A new Cipher is created per call because a Cipher instance holds state and these static
        // methods may be called from several threads.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] ciphertext = cipher.doFinal(plaintext);

        byte[] out = new byte[IV_LENGTH + ciphertext.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(ciphertext, 0, out, IV_LENGTH, ciphertext.length);
        return out;
    }

    public static byte[] decrypt(byte[] data, SecretKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is taken from the first 12 bytes; input too short to hold both the IV and the tag
        // throws instead of returning plaintext.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        // Everything after the IV, tag included, is decrypted, and doFinal returns nothing unless
        // the tag verifies.
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
