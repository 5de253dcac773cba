/*
 * obscure draws a fresh IV, encrypts the UTF-8 bytes of the text in CTR mode, puts the IV in front
 * and base64url-encodes the result. CTR needs no padding, so the output length depends only on the
 * input length: a 43-byte text gives 16 + 43 = 59 bytes, or 79 characters.
 */
package com.welralix.adapter.out.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Produces rclone's "obscured" form of a password, the form rclone expects for password
 * options (RCLONE_CONFIG_*_PASS and the like): AES-256-CTR under rclone's fixed, public key
 * with a random 16-byte IV, written as unpadded base64url of [IV][ciphertext].
 * This is an encoding rclone's config format requires, not protection: {@code rclone reveal}
 * gives the plaintext back.
 */
public final class RcloneObscure {

    private static final byte[] RCLONE_KEY = HexFormat.of()
            .parseHex("9c935b48730a554d6bfd7c63c886a92bd390198eb8128afbf4de162b8b95f638");
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private RcloneObscure() {}

    public static String obscure(String plaintext) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A random IV per call means the same text obscures to a different string each time,
            // so two obscured values cannot be compared to test whether their plaintexts are
            // equal.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(RCLONE_KEY, "AES"), new IvParameterSpec(iv));
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));

            byte[] out = new byte[IV_LENGTH + ciphertext.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(ciphertext, 0, out, IV_LENGTH, ciphertext.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (GeneralSecurityException e) {
            // The checked exception is rethrown unchecked, so callers of obscure need no exception
            // handling.
            throw new IllegalStateException("AES/CTR not available", e);
        }
    }
}
