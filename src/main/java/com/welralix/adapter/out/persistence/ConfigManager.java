/*
 * Stores a SyncConfig as JSON encrypted with a key derived from a master password, in a file laid
 * out as a 16-byte salt followed by the AesGcmCipher output. load reads and decrypts the file,
 * checks its values and drops bad folder mappings, and keeps the derived key and salt. save with a
 * password writes a fresh salt and key; save without one reuses the cached pair, so it needs a
 * prior load or password save. Every method that takes a password zeroes the caller's array. A
 * second encrypted file in the same folder caches the password under a key hashed from the user
 * name.
 */
package com.welralix.adapter.out.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welralix.adapter.out.crypto.AesGcmCipher;
import com.welralix.adapter.out.crypto.KeyDerivation;
import com.welralix.domain.model.SyncConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages local configuration persistence with password protection.
 *
 * Config file storage format:
 * ┌──────────────────┬──────────────────────────────────┐
 * │ salt [16B]       │ encrypted payload [varies]       │
 * └──────────────────┴──────────────────────────────────┘
 *
 * File location: %LOCALAPPDATA%\SyncDaemon\config.enc
 *
 * The salt is stored in plaintext alongside the encrypted data —
 * the salt is not secret, it's just a unique value that ensures
 * different keys for the same password. Without the password, the
 * ciphertext cannot be decrypted.
 *
 * After loading with the password, the derived key is kept in memory
 * for re-saving the config without re-entering the password.
 */
public class ConfigManager {

    private static final Logger log = LoggerFactory.getLogger(ConfigManager.class);
    /**
     * Pretty printing only affects the JSON layout inside the encrypted payload.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path configPath;
    private SyncConfig config;
    /**
     * Set by load and by save(char[]), and read only by save().
     */
    private SecretKey derivedKey; // cached after first load for auto-saving
    /**
     * Always paired with derivedKey: it is the salt that key was derived from, written again as
     * the file header by save().
     */
    private byte[] currentSalt;   // cached salt from the loaded config file

    public ConfigManager(Path configPath) {
        this.configPath = configPath;
    }

    public ConfigManager() {
        this(getDefaultConfigPath());
    }

    /**
     * Gets the default config file path.
     */
    public static Path getDefaultConfigPath() {
        // Example: with LOCALAPPDATA unset or empty, the path becomes
        // <user.home>/WelraLix/config.enc.
        String appData = System.getenv("LOCALAPPDATA");
        if (appData == null || appData.isEmpty()) {
            appData = System.getProperty("user.home");
        }
        return Paths.get(appData, "WelraLix", "config.enc");
    }

    /**
     * Loads the encrypted configuration using the provided password.
     * If no config file exists, creates a default one.
     *
     * After loading, the derived key and salt are cached for subsequent
     * saves without requiring the password again.
     *
     * @param masterPassword the user's master password
     * @return the decrypted SyncConfig
     * @throws Exception if decryption fails (wrong password) or I/O error
     */
    public SyncConfig load(char[] masterPassword) throws Exception {
        // On first run, the default config is written under the given password; on this path save
        // is what zeroes the caller's array.
        if (!Files.exists(configPath)) {
            log.info("No config file found — creating default configuration");
            this.config = new SyncConfig();
            save(masterPassword);
            return this.config;
        }

        byte[] fileBytes = Files.readAllBytes(configPath);
        try {
            // Parse the custom file format: [salt 16B][encrypted payload]
            if (fileBytes.length < 16 + 12 + 16) {
                throw new IllegalStateException("Config file is corrupted (too short)");
            }

            // Extract salt
            byte[] salt = new byte[16];
            System.arraycopy(fileBytes, 0, salt, 0, salt.length);

            // The rest is the encrypted payload produced by AesGcmCipher.encrypt
            byte[] ciphertext = new byte[fileBytes.length - salt.length];
            System.arraycopy(fileBytes, salt.length, ciphertext, 0, ciphertext.length);

            // Cache derived key + salt for subsequent saves
            derivedKey = KeyDerivation.deriveKey(masterPassword, salt);
            currentSalt = salt.clone();

            // Decrypt
            byte[] plaintext = AesGcmCipher.decrypt(ciphertext, derivedKey);
            try {
                String json = new String(plaintext, StandardCharsets.UTF_8);
                this.config = GSON.fromJson(json, SyncConfig.class);

                // Validate config values after deserialization
                validateConfig(this.config);

                log.info("Configuration loaded successfully ({} folder mappings)",
                        config.getFolders().size());
                return this.config;
            } finally {
                // The decrypted bytes are zeroed whether parsing and validation succeed or throw.
                Arrays.fill(plaintext, (byte) 0);
            }
        } finally {
            Arrays.fill(fileBytes, (byte) 0);
            // The caller's password array is zeroed on every outcome, so a caller that needs the
            // password again must pass a copy.
            Arrays.fill(masterPassword, '\0');
        }
    }

    /**
     * Saves the current configuration with a NEW random salt.
     * Generates a fresh salt each time to ensure unique ciphertexts.
     *
     * @param masterPassword the user's master password
     * @throws Exception if the cipher or I/O fails
     */
    public void save(char[] masterPassword) throws Exception {
        // A config must exist before saving, either from load or from setConfig.
        if (config == null) {
            throw new IllegalStateException("No config loaded — call load() first or set config");
        }

        // Generate NEW random salt for this save operation
        byte[] salt = KeyDerivation.generateSalt();
        SecretKey key = KeyDerivation.deriveKey(masterPassword, salt);

        byte[] plaintext = GSON.toJson(config).getBytes(StandardCharsets.UTF_8);
        try {
            byte[] ciphertext = AesGcmCipher.encrypt(plaintext, key);

            // Write: [salt][ciphertext]
            byte[] fileBytes = new byte[salt.length + ciphertext.length];
            System.arraycopy(salt, 0, fileBytes, 0, salt.length);
            System.arraycopy(ciphertext, 0, fileBytes, salt.length, ciphertext.length);

            Files.createDirectories(configPath.getParent());
            // Files.write with no options creates or truncates the file, so the whole file is
            // replaced.
            Files.write(configPath, fileBytes);

            // Cache for future auto-saves
            derivedKey = key;
            currentSalt = salt.clone();

            log.info("Configuration saved to {}", configPath);
        } finally {
            Arrays.fill(plaintext, (byte) 0);
            Arrays.fill(masterPassword, '\0');
        }
    }

    /**
     * Saves the config using the cached derived key and salt.
     * Used for saves that happen after the initial load and
     * don't have the password available.
     *
     * @throws Exception if no key is cached or I/O fails
     */
    public void save() throws Exception {
        if (derivedKey == null || currentSalt == null) {
            throw new IllegalStateException(
                    "No derived key available — load config with password first");
        }

        byte[] plaintext = GSON.toJson(config).getBytes(StandardCharsets.UTF_8);
        try {
            // Reusing the cached salt and key keeps the file readable by load with the same
            // password, since load derives the same key from that salt.
            byte[] ciphertext = AesGcmCipher.encrypt(plaintext, derivedKey);

            // Write: [salt][ciphertext] (salt stays the same)
            byte[] fileBytes = new byte[currentSalt.length + ciphertext.length];
            System.arraycopy(currentSalt, 0, fileBytes, 0, currentSalt.length);
            System.arraycopy(ciphertext, 0, fileBytes, currentSalt.length, ciphertext.length);

            Files.createDirectories(configPath.getParent());
            Files.write(configPath, fileBytes);

            log.info("Configuration re-saved");
        } finally {
            Arrays.fill(plaintext, (byte) 0);
        }
    }

    /**
     * Validates config values and sanitizes folder mappings.
     * Invalid folder mappings are removed with a warning log.
     */
    private void validateConfig(SyncConfig cfg) {
        // Example: debounceMs 50 or pullIntervalSeconds 3 makes load throw, even though the file
        // decrypted correctly.
        if (cfg.getDebounceMs() < 100) {
            throw new IllegalArgumentException("debounceMs must be >= 100");
        }
        if (cfg.getPullIntervalSeconds() < 5) {
            throw new IllegalArgumentException("pullIntervalSeconds must be >= 5");
        }
        // Validate and sanitize each folder mapping
        cfg.getFolders().removeIf(folder -> {
            if (folder.getLocalPath() == null || folder.getLocalPath().trim().isEmpty()
                    || folder.getRemotePath() == null || folder.getRemotePath().trim().isEmpty()
                    || folder.getRemoteName() == null || folder.getRemoteName().trim().isEmpty()) {
                log.warn("Skipping incomplete folder mapping (missing localPath/remotePath/remoteName)");
                return true;
            }
            try {
                validatePath(folder.getLocalPath(), "localPath");
                validatePath(folder.getRemotePath(), "remotePath");
                validateRemoteName(folder.getRemoteName());
            } catch (IllegalArgumentException e) {
                log.warn("Skipping invalid folder mapping: {}", e.getMessage());
                return true;
            }
            // Validate watchMode
            String mode = folder.getWatchMode();
            // The check is case-sensitive, so "Poll" is reset to "auto".
            if (!"native".equals(mode) && !"poll".equals(mode) && !"auto".equals(mode)) {
                folder.setWatchMode("auto");
            }
            // Example: a mapping with pollIntervalSeconds 3 is kept, with its interval raised to
            // 30.
            if (folder.getPollIntervalSeconds() < 5) {
                folder.setPollIntervalSeconds(30);
            }
            return false;
        });
    }

    /**
     * Validates that a path does not contain path traversal patterns.
     */
    private void validatePath(String path, String fieldName) {
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " must not be empty");
        }
        // Normalize and check for traversal
        String normalized = path.replace('\\', '/');
        // Examples that are rejected: "../x", "a/../b" and "a/..".
        if (normalized.contains("/../") || normalized.startsWith("../") || normalized.endsWith("/..")) {
            throw new IllegalArgumentException(fieldName + " contains path traversal pattern: " + path);
        }
    }

    /**
     * Validates that a remote name contains only alphanumeric, hyphen, or underscore characters.
     */
    private void validateRemoteName(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("remoteName must not be empty");
        }
        // The whole name must match, so "my_remote-1" passes and "my remote" or "remote:" fail.
        if (!name.matches("[a-zA-Z0-9_-]+")) {
            throw new IllegalArgumentException(
                    "remoteName contains invalid characters: " + name);
        }
    }

    /**
     * Gets the currently loaded config.
     */
    public SyncConfig getConfig() {
        // Returns the stored instance itself, so changes made to it are what the next save writes.
        return config;
    }

    /**
     * Sets the config directly.
     */
    public void setConfig(SyncConfig config) {
        // Values set here skip validateConfig; they are checked only when the file is loaded
        // again.
        this.config = config;
    }

    /**
     * Gets the config file path.
     */
    public Path getConfigPath() {
        return configPath;
    }

    /**
     * Checks if a config file exists.
     */
    public boolean configExists() {
        return Files.exists(configPath);
    }

    // ==================== Password Cache ====================

    // Prefix of the seed the machine key is derived from
    private static final String MACHINE_SEED_PREFIX = "WelraLix-v1-";

    /**
     * Saves the master password to an encrypted cache file next to the config.
     * The cache is encrypted with a key derived from the username.
     *
     * @param password the master password to cache
     */
    public void savePasswordCache(char[] password) {
        try {
            // The cache file sits in the same folder as the config file.
            Path cachePath = configPath.getParent().resolve("pwcache.dat");
            byte[] machineKey = deriveMachineKey();
            SecretKey key = new SecretKeySpec(machineKey, "AES");
            // The caller's char array is left untouched here; only the UTF-8 byte copy is zeroed
            // below.
            byte[] pwBytes = new String(password).getBytes(StandardCharsets.UTF_8);
            try {
                byte[] encrypted = AesGcmCipher.encrypt(pwBytes, key);
                Files.createDirectories(cachePath.getParent());
                // Only the cipher output is written, with no salt header, because this key does
                // not depend on a salt.
                Files.write(cachePath, encrypted);
                log.info("Password cache saved");
            } finally {
                Arrays.fill(pwBytes, (byte) 0);
                Arrays.fill(machineKey, (byte) 0);
            }
        } catch (Exception e) {
            // Failures are only logged, so the caller gets no sign that the cache was not written.
            log.warn("Could not save password cache: {}", e.getMessage());
        }
    }

    /**
     * Loads the cached master password from the encrypted cache file.
     *
     * @return the cached password, or null if no cache exists or decryption fails
     */
    public char[] loadPasswordCache() {
        try {
            Path cachePath = configPath.getParent().resolve("pwcache.dat");
            // A missing cache returns null without deriving a key.
            if (!Files.exists(cachePath)) return null;
            byte[] machineKey = deriveMachineKey();
            SecretKey key = new SecretKeySpec(machineKey, "AES");
            byte[] encrypted = Files.readAllBytes(cachePath);
            // A changed user name, a damaged file or a failed decrypt all end in the catch and
            // return null.
            byte[] pwBytes = AesGcmCipher.decrypt(encrypted, key);
            try {
                // The caller owns the returned array; passing it to load or save zeroes it.
                char[] result = new String(pwBytes, StandardCharsets.UTF_8).toCharArray();
                log.info("Password loaded from cache");
                return result;
            } finally {
                Arrays.fill(pwBytes, (byte) 0);
                Arrays.fill(machineKey, (byte) 0);
            }
        } catch (Exception e) {
            log.debug("Password cache not available: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Derives the password cache key from a fixed prefix and the username.
     * This is NOT a replacement for knowing the password.
     *
     * WARNING: The key is derived from the username, so it changes if the
     * user account is renamed. In that case the cache must be
     * re-created by entering the password manually.
     *
     * @return a 32-byte key derived from the username
     */
    private byte[] deriveMachineKey() {
        // "default" is used as the name when the user.name property is absent.
        String username = System.getProperty("user.name", "default");
        String seed = MACHINE_SEED_PREFIX + username;

        // The key is the SHA-256 hash of the seed.
        // This is deterministic — same username → same key every time
        try {
            // SHA-256 always gives 32 bytes, which the callers use directly as an AES key.
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            return digest.digest(seed.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException("SHA-256 not available", e);
        }
    }
}
