package com.welralix.adapter.out.rclone;

import com.welralix.adapter.out.crypto.KeyDerivation;
import com.welralix.adapter.out.crypto.RcloneObscure;
import com.welralix.domain.model.FolderMapping;
import com.welralix.domain.model.RemoteConfig;
import com.welralix.domain.model.SyncConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configures rclone remotes (SFTP, S3, WebDAV) through
 * RCLONE_CONFIG_<NAME>_* environment variables, and creates per-folder
 * crypt remotes in rclone.conf.
 *
 * Each remote is configured via:
 *   {@code RCLONE_CONFIG_<REMOTE_NAME>_<KEY>=value}
 *
 * For example:
 *   RCLONE_CONFIG_APP_VPS_TYPE=sftp
 *   RCLONE_CONFIG_APP_VPS_HOST=192.168.1.100
 *   RCLONE_CONFIG_APP_VPS_PORT=22
 *   RCLONE_CONFIG_APP_VPS_USER=root
 *   RCLONE_CONFIG_APP_VPS_PASS=obscured_password
 *
 * This class translates the strongly-typed {@link RemoteConfig} into env vars
 * that are passed to rclone process calls.
 */
public class RcloneConfigManager {

    private static final Logger log = LoggerFactory.getLogger(RcloneConfigManager.class);

    private final Path rcloneBinary;
    private final Path rcloneConfig;
    private final SyncConfig syncConfig;

    public RcloneConfigManager(Path rcloneBinary, Path rcloneConfig, SyncConfig syncConfig) {
        this.rcloneBinary = rcloneBinary;
        this.rcloneConfig = rcloneConfig;
        this.syncConfig = syncConfig;
    }

    /**
     * Returns the default rclone.conf path: {@code %LOCALAPPDATA%\SyncDaemon\rclone.conf},
     * falling back to the user's home directory when LOCALAPPDATA is not set.
     */
    public static Path getDefaultRcloneConfigPath() {
        // An empty LOCALAPPDATA is treated the same as an unset one.
        String appData = System.getenv("LOCALAPPDATA");
        if (appData == null || appData.isEmpty()) {
            appData = System.getProperty("user.home");
        }
        // For example, C:\Users\x\AppData\Local\SyncDaemon\rclone.conf.
        return Paths.get(appData, "WelraLix", "rclone.conf");
    }

    /**
     * Sets up rclone crypt remotes for folders that have encryption at rest
     * enabled. For each such folder, creates (if missing) a crypt remote that wraps
     * the underlying real remote, and returns env vars with the encryption passwords.
     *
     * @param masterPassword the master password (char[] — caller must clear after use)
     * @return map of RCLONE_CONFIG_* env vars to pass to every rclone process
     */
    public Map<String, String> setupCryptRemotes(char[] masterPassword) throws Exception {
        Map<String, String> envVars = new HashMap<>();
        // rclone reads RCLONE_CONFIG_PASS to open an encrypted rclone.conf without prompting.
        envVars.put("RCLONE_CONFIG_PASS", new String(masterPassword));

        for (FolderMapping folder : syncConfig.getFolders()) {
            // Decided per folder, given the global encrypt-at-rest flag.
            if (folder.isEffectiveEncryptAtRest(syncConfig.isEncryptAtRest())) {
                setupCryptRemote(folder, masterPassword, envVars);
            }
        }
        return envVars;
    }

    private void setupCryptRemote(FolderMapping folder, char[] masterPassword, Map<String, String> envVars) throws Exception {
        String cryptName = folder.getCryptRemoteName();
        // The salt is keyed on the remote name, not the crypt name or local path, so folders that
        // share a remote name get the same crypt password.
        byte[] folderSalt = deriveFolderSalt(folder.getRemoteName());
        String cryptPassword = KeyDerivation.deriveRcloneCryptPassword(masterPassword, folderSalt);

        // Unlike envSafe, only hyphens are replaced here; spaces in the crypt name are kept. For
        // example, "docs-crypt" gives RCLONE_CONFIG_DOCS_CRYPT_PASSWORD.
        String envKey = "RCLONE_CONFIG_" + cryptName.toUpperCase().replace('-', '_') + "_PASSWORD";
        envVars.put(envKey, cryptPassword);

        // The salt (password2) must also be set
        String saltEnvKey = "RCLONE_CONFIG_" + cryptName.toUpperCase().replace('-', '_') + "_PASSWORD2";
        // PASSWORD2 is derived like PASSWORD but from the remote name plus "_salt", so the two crypt
        // secrets always differ. Both stay the same for the same master password and remote name,
        // which keeps existing encrypted data readable from run to run.
        byte[] saltSalt = deriveFolderSalt(folder.getRemoteName() + "_salt");
        String saltPassword = KeyDerivation.deriveRcloneCryptPassword(masterPassword, saltSalt);
        envVars.put(saltEnvKey, saltPassword);

        // Check if crypt remote already exists in rclone.conf
        if (cryptRemoteExists(cryptName, envVars)) {
            log.debug("Crypt remote '{}' already configured", cryptName);
            return;
        }

        // Create crypt remote via rclone config create
        List<String> args = new ArrayList<>();
        args.add(rcloneBinary.toString());
        args.add("config");
        args.add("create");
        args.add(cryptName);
        args.add("crypt");
        args.add("remote=" + folder.getRcloneRemote());
        args.add("filename_encryption=standard");
        args.add("directory_name_encryption=true");
        args.add("--config");
        args.add(rcloneConfig.toString());

        ProcessBuilder pb = new ProcessBuilder(args);
        // The create arguments carry no password, so PASSWORD and PASSWORD2 reach rclone only
        // through these env vars. Every later rclone process needs the map returned by
        // setupCryptRemotes.
        pb.environment().putAll(envVars);
        pb.redirectErrorStream(true);

        Process process = pb.start();
        int exitCode = process.waitFor();

        if (exitCode == 0) {
            log.info("Created crypt remote '{}' for folder: {}", cryptName, folder.getLocalPath());
            Arrays.fill(cryptPassword.toCharArray(), '\0');
            Arrays.fill(saltPassword.toCharArray(), '\0');
        } else {
            String output = new String(process.getInputStream().readAllBytes());
            log.error("Failed to create crypt remote '{}': {}", cryptName, output);
            throw new IOException("rclone config create failed with exit code " + exitCode);
        }
    }

    private boolean cryptRemoteExists(String remoteName, Map<String, String> envVars) throws IOException, InterruptedException {
        List<String> args = new ArrayList<>();
        args.add(rcloneBinary.toString());
        args.add("config");
        args.add("dump");
        args.add("--config");
        args.add(rcloneConfig.toString());

        ProcessBuilder pb = new ProcessBuilder(args);
        pb.environment().putAll(envVars);
        pb.redirectErrorStream(true);

        Process process = pb.start();
        // Output is drained before waitFor so rclone cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        int exitCode = process.waitFor();

        if (exitCode != 0) return false;
        // The name is matched as a quoted string anywhere in the JSON dump, so a value equal to
        // the name also counts. A failed dump counts as absent, and creation is then attempted.
        return output.contains("\"" + remoteName + "\"");
    }

    /**
     * Derives a folder-specific salt from the remote name.
     * Uses a namespaced derivation to ensure the same remote always gets the same salt,
     * but different remotes get different salts.
     */
    private byte[] deriveFolderSalt(String remoteName) throws Exception {
        // This prefix and the platform default charset both feed the derived crypt passwords.
        // Changing either gives different passwords for existing remotes.
        byte[] contextSalt = ("WelraLix-crypt-salt-" + remoteName).getBytes();
        byte[] salt = new byte[16];
        // Use SHA-256 to derive a deterministic salt from the remote name
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] hash = md.digest(contextSalt);
        // Keeps the first 16 of the 32 SHA-256 bytes.
        System.arraycopy(hash, 0, salt, 0, salt.length);
        return salt;
    }

    /**
     * Builds all RCLONE_CONFIG_* environment variables from the configured remotes.
     *
     * @param config the sync configuration (contains remotes list)
     * @return a map of RCLONE_CONFIG_* env var names to values
     */
    public static Map<String, String> buildRemoteEnvVars(SyncConfig config) {
        Map<String, String> envVars = new HashMap<>();

        for (RemoteConfig remote : config.getRemotes()) {
            // For example, "app-vps" gives the prefix RCLONE_CONFIG_APP_VPS_.
            String prefix = "RCLONE_CONFIG_" + envSafe(remote.getName()) + "_";

            // The type match is case-sensitive; any other type yields no vars for that remote.
            switch (remote.getType()) {
                case "sftp" -> {
                    envVars.put(prefix + "TYPE", "sftp");
                    if (remote.getHost() != null) envVars.put(prefix + "HOST", remote.getHost());
                    // PORT is always written, even when host is null.
                    envVars.put(prefix + "PORT", String.valueOf(remote.getPort()));
                    if (remote.getUser() != null) envVars.put(prefix + "USER", remote.getUser());
                    // Log password length and status for debugging
                    log.info("[PASS-DEBUG] Remote '{}' pass is {} (length={})",
                        remote.getName(),
                        remote.getPass() == null ? "NULL" : "SET",
                        remote.getPass() == null ? 0 : remote.getPass().length());
                    // An empty password is treated as unset, and no PASS var is written.
                    if (remote.getPass() != null && !remote.getPass().isEmpty()) {
                        String obscured = RcloneObscure.obscure(remote.getPass());
                        log.info("[PASS-DEBUG] Obscured pass for '{}' length={}", remote.getName(), obscured.length());
                        envVars.put(prefix + "PASS", obscured);
                    } else {
                        log.warn("[PASS-DEBUG] Password is NULL or EMPTY for remote '{}'!", remote.getName());
                    }
                    if (remote.getKeyFilePath() != null && !remote.getKeyFilePath().isEmpty()) {
                        envVars.put(prefix + "KEY_FILE", remote.getKeyFilePath());
                    }
                    // Agent lookup is disabled, so only the key file or password is tried.
                    // Keyboard-interactive covers servers that ask for the password that way.
                    envVars.put(prefix + "KEY_USE_AGENT", "false");
                    envVars.put(prefix + "KEYBOARD_INTERACTIVE", "true");
                }
                case "s3" -> {
                    envVars.put(prefix + "TYPE", "s3");
                    if (remote.getS3Provider() != null) envVars.put(prefix + "PROVIDER", remote.getS3Provider());
                    if (remote.getS3Endpoint() != null) envVars.put(prefix + "ENDPOINT", remote.getS3Endpoint());
                    if (remote.getS3AccessKeyId() != null) envVars.put(prefix + "ACCESS_KEY_ID", remote.getS3AccessKeyId());
                    // S3 credentials are passed as given; only PASS values are obscured.
                    if (remote.getS3SecretAccessKey() != null) envVars.put(prefix + "SECRET_ACCESS_KEY", remote.getS3SecretAccessKey());
                    if (remote.getS3Region() != null) envVars.put(prefix + "REGION", remote.getS3Region());
                }
                case "webdav" -> {
                    envVars.put(prefix + "TYPE", "webdav");
                    if (remote.getWebdavUrl() != null) envVars.put(prefix + "URL", remote.getWebdavUrl());
                    if (remote.getWebdavVendor() != null) envVars.put(prefix + "VENDOR", remote.getWebdavVendor());
                    if (remote.getUser() != null) envVars.put(prefix + "USER", remote.getUser());
                    if (remote.getPass() != null && !remote.getPass().isEmpty()) {
                        envVars.put(prefix + "PASS", RcloneObscure.obscure(remote.getPass()));
                    }
                }
                default -> {
                    log.warn("Unknown remote type '{}' for remote '{}' — skipping env var setup",
                        remote.getType(), remote.getName());
                }
            }

            log.debug("Configured env vars for remote '{}'", remote.getName());
        }

        return envVars;
    }

    /**
     * Converts a remote name to an environment-variable-safe form:
     * upper case, with hyphens and spaces replaced by underscores.
     */
    private static String envSafe(String name) {
        return name.toUpperCase().replace('-', '_').replace(' ', '_');
    }

    /**
     * Tests connectivity to an SFTP remote by running {@code rclone lsd <name>:/}
     * with a 15-second connect timeout, waiting at most 20 seconds for it to finish.
     * The password is obscured with {@code rclone obscure}, falling back to the
     * local implementation.
     *
     * @param remote the remote configuration to test
     * @param existingEnvVars existing env vars (from setupCryptRemotes, etc.)
     * @return null if connection succeeded, or an error message string if it failed
     */
    public String testSftpConnection(RemoteConfig remote, Map<String, String> existingEnvVars) {
        try {
            // Create env map with proper RCLONE_CONFIG_* vars for this remote
            Map<String, String> testEnv = new HashMap<>(existingEnvVars);
            String prefix = "RCLONE_CONFIG_" + envSafe(remote.getName()) + "_";
            // TYPE is always sftp here, whatever remote.getType() says.
            testEnv.put(prefix + "TYPE", "sftp");
            // ProcessBuilder's environment rejects null values, so a null host or user ends up in
            // the catch below as an error message.
            testEnv.put(prefix + "HOST", remote.getHost());
            testEnv.put(prefix + "PORT", String.valueOf(remote.getPort()));
            testEnv.put(prefix + "USER", remote.getUser());

            // Prefer rclone's own obscure, falling back to the local implementation
            if (remote.getPass() != null && !remote.getPass().isEmpty()) {
                String obscured = obscureViaRcloneCli(remote.getPass());
                log.info("[TEST-DEBUG] Using rclone CLI obscured password (length={})",
                    obscured != null ? obscured.length() : "null");
                // Falls back to the local obscure when the rclone call returned null.
                testEnv.put(prefix + "PASS", obscured != null ? obscured : RcloneObscure.obscure(remote.getPass()));
            }

            if (remote.getKeyFilePath() != null && !remote.getKeyFilePath().isEmpty()) {
                testEnv.put(prefix + "KEY_FILE", remote.getKeyFilePath());
            }
            testEnv.put(prefix + "KEY_USE_AGENT", "false");
            testEnv.put(prefix + "KEYBOARD_INTERACTIVE", "true");

            // Debug: log all env vars to verify the password is present (mask secret values)
            for (Map.Entry<String, String> entry : testEnv.entrySet()) {
                String val = (entry.getKey().contains("PASS") || entry.getKey().contains("SECRET"))
                    ? "***(" + (entry.getValue() == null ? 0 : entry.getValue().length()) + " chars)" : entry.getValue();
                log.info("[TEST-DEBUG] env: {} = {}", entry.getKey(), val);
            }
            log.info("[TEST-DEBUG] remote.getPass() is {} (length={})",
                remote.getPass() == null ? "null" : "set",
                remote.getPass() == null ? 0 : remote.getPass().length());

            // Use lsd with directory path to avoid ambiguity
            List<String> args = new ArrayList<>();
            args.add(rcloneBinary.toString());
            args.add("lsd");
            args.add(remote.getName() + ":/");
            args.add("--config");
            args.add(rcloneConfig.toString());
            // The 15 s connect timeout is kept under the 20 s process wait.
            args.add("--contimeout");
            args.add("15s");
            args.add("--retries");
            args.add("1");
            args.add("--low-level-retries");
            args.add("3");
            args.add("-vv");

            ProcessBuilder pb = new ProcessBuilder(args);
            pb.environment().putAll(testEnv);
            pb.redirectErrorStream(true);

            Process process = pb.start();
            // The output is read on another thread, so a stalled rclone cannot hold off the 20 s
            // wait below.
            CompletableFuture<String> outputReader = CompletableFuture.supplyAsync(() -> {
                try {
                    return new String(process.getInputStream().readAllBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            boolean finished = process.waitFor(20, TimeUnit.SECONDS);

            if (!finished) {
                process.destroyForcibly();
                return "Connection timed out after 20 seconds";
            }
            String output = outputReader.get();
            log.info("[TEST-DEBUG] rclone output: {}", output);

            int exitCode = process.exitValue();
            if (exitCode == 0) {
                return null;
            } else {
                // Sanitize output — remove anything that looks like a credential
                String sanitized = output
                    .replaceAll("(?i)(pass|password|key|secret|token)\\s*=\\s*\\S+", "$1=***");
                return "Connection failed (exit " + exitCode + "): " + sanitized.trim();
            }
        } catch (Exception e) {
            // Failures are reported as a message, never thrown, matching the null-on-success
            // contract.
            return "Connection test error: " + e.getMessage();
        }
    }

    /** Ask the rclone binary to obscure a plaintext password for RCLONE_CONFIG_* env vars. */
    private String obscureViaRcloneCli(String plaintext) {
        try {
            // With "-", rclone reads the plaintext from stdin, so the password never appears on
            // the command line.
            ProcessBuilder pb = new ProcessBuilder(rcloneBinary.toString(), "obscure", "-");
            pb.redirectErrorStream(true);
            Process process = pb.start();
            // Closing stdin marks the end of input; rclone waits for it before printing.
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write(plaintext.getBytes(StandardCharsets.UTF_8));
                stdin.flush();
            }
            // trim drops the trailing newline. Because stderr is merged, any warnings would be
            // mixed into a successful result.
            String output = new String(process.getInputStream().readAllBytes()).trim();
            int exitCode = process.waitFor();
            if (exitCode == 0) return output;
            log.warn("rclone obscure failed: {}", output);
        } catch (Exception e) {
            log.warn("rclone obscure error: {}", e.getMessage());
        }
        return null;
    }
}
