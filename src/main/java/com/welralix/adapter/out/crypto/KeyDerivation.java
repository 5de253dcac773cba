/*
 * Stretches a password with PBKDF2 into 32 bytes, which become either an AES key or rclone's
 * obscured text. Results depend only on the password, the salt and the constants below. The caller
 * must therefore keep the salt from generateSalt to derive the same value again. Changing
 * ITERATIONS, KEY_BITS or ALGORITHM changes every derived value, so data protected under the old
 * values can no longer be opened.
 */
package com.welralix.adapter.out.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based key derivation (PBKDF2WithHmacSHA256) for the config file key and the
 * rclone crypt secrets. The same password and salt always give the same result.
 */
public final class KeyDerivation {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 310_000;
    private static final int KEY_BITS = 256;
    private static final int SALT_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private KeyDerivation() {}

    public static byte[] generateSalt() {
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        return salt;
    }

    public static SecretKey deriveKey(char[] password, byte[] salt) throws GeneralSecurityException {
        byte[] keyBytes = pbkdf2(password, salt);
        try {
            return new SecretKeySpec(keyBytes, "AES");
        } finally {
            // The temporary key bytes are zeroed once the key object has been built from them.
            Arrays.fill(keyBytes, (byte) 0);
        }
    }

    /**
     * Derives a crypt remote secret and returns it obscured, the form rclone reads password
     * options in.
     */
    public static String deriveRcloneCryptPassword(char[] masterPassword, byte[] salt)
            throws GeneralSecurityException {
        byte[] secret = pbkdf2(masterPassword, salt);
        try {
            // The 32 secret bytes become a 43-character unpadded base64url string, which obscure
            // then encodes.
            return RcloneObscure.obscure(Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
        } finally {
            Arrays.fill(secret, (byte) 0);
        }
    }

    private static byte[] pbkdf2(char[] password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } finally {
            // The password copy held by the spec is cleared on success and on failure alike.
            spec.clearPassword();
        }
    }
}
