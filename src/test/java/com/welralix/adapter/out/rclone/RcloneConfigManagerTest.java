/*
 * Runs RcloneConfigManager against the real rclone binary. An SFTP password placed in environment
 * variables must come back from rclone reveal. A connection test to a port that never answers must
 * stop with a timeout message. A crypt remote must hide names and contents on disk, yet be
 * readable after new secrets are set up from the same master password.
 */
package com.welralix.adapter.out.rclone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welralix.TestRclone;
import com.welralix.domain.model.FileStateMap;
import com.welralix.domain.model.FolderMapping;
import com.welralix.domain.model.RemoteConfig;
import com.welralix.domain.model.SyncConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RcloneConfigManagerTest {

    @TempDir
    Path dir;

    @Test
    void sftpPasswordEnvVarIsObscuredSoThatRcloneRevealsIt() throws Exception {
        SyncConfig config = new SyncConfig();
        RemoteConfig sftp = new RemoteConfig();
        // The hyphen in app-vps becomes an underscore, and the name is upper-cased in the variable
        // names asserted below.
        sftp.setName("app-vps");
        sftp.setHost("localhost");
        sftp.setUser("u");
        // A space, an @ and a non-ASCII letter check that the value survives encoding in both
        // directions.
        sftp.setPass("p@ss wörd");
        config.getRemotes().add(sftp);

        Map<String, String> env = RcloneConfigManager.buildRemoteEnvVars(config);
        assertEquals("sftp", env.get("RCLONE_CONFIG_APP_VPS_TYPE"));
        String obscured = env.get("RCLONE_CONFIG_APP_VPS_PASS");
        assertNotEquals("p@ss wörd", obscured);

        Process reveal = new ProcessBuilder(TestRclone.binary().toString(), "reveal", obscured).start();
        // The output is read as UTF-8 and trimmed of its trailing newline before the comparison.
        assertEquals("p@ss wörd", new String(reveal.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
        assertEquals(0, reveal.waitFor());
    }

    @Test
    void connectionTestGivesUpAfterTwentySecondsOnAHostThatNeverAnswers() throws Exception {
        // Port 0 lets the system pick a free port. The socket never accepts, so connections wait
        // in its backlog and the SSH handshake gets no reply.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            RemoteConfig sftp = new RemoteConfig();
            sftp.setName("stalled");
            sftp.setHost("127.0.0.1");
            sftp.setPort(silent.getLocalPort());
            sftp.setUser("u");
            sftp.setPass("p");
            RcloneConfigManager manager = new RcloneConfigManager(TestRclone.binary(), dir.resolve("rclone.conf"), new SyncConfig());

            // The 40-second preemptive limit fails the test if the manager's own 20-second timeout
            // does not fire.
            String result = assertTimeoutPreemptively(Duration.ofSeconds(40), () -> manager.testSftpConnection(sftp, Map.of()));
            assertEquals("Connection timed out after 20 seconds", result);
        }
    }

    @Test
    void cryptRemoteEncryptsNamesAndReopensWithTheSameMasterPassword() throws Exception {
        Path local = Files.createDirectories(dir.resolve("local"));
        Path remote = Files.createDirectories(dir.resolve("remote"));
        Files.writeString(local.resolve("secret-name.txt"), "hello");
        Path rcloneConf = dir.resolve("rclone.conf");
        SyncConfig config = new SyncConfig();
        FolderMapping folder = TestRclone.folder(local, "vault", remote, false);
        folder.setEncryptAtRest(true);
        config.getFolders().add(folder);

        // A mutable copy, because the map from localRemote is immutable and the crypt variables
        // are added to it.
        Map<String, String> env = new HashMap<>(TestRclone.localRemote("vault"));
        env.putAll(new RcloneConfigManager(TestRclone.binary(), rcloneConf, config)
                .setupCryptRemotes("master".toCharArray()));
        assertTrue(Files.readString(rcloneConf).contains("[vault_crypt]"));
        assertTrue(new RcloneExecutor(TestRclone.binary(), rcloneConf, config, new FileStateMap(), env).push(folder));
        try (Stream<Path> stored = Files.list(remote)) {
            // Only one entry is expected: the stored form of secret-name.txt.
            Path only = stored.findFirst().orElseThrow();
            assertFalse(only.getFileName().toString().contains("secret"));
            assertFalse(Files.readString(only, StandardCharsets.ISO_8859_1).contains("hello"));
        }

        // A later run derives the same crypt secrets and reads the data back.
        Path restored = Files.createDirectories(dir.resolve("restored"));
        // The same mapping now points at an empty directory, so pull has to decrypt the remote
        // copy to fill it.
        folder.setLocalPath(restored.toString());
        Map<String, String> laterEnv = new HashMap<>(TestRclone.localRemote("vault"));
        laterEnv.putAll(new RcloneConfigManager(TestRclone.binary(), rcloneConf, config)
                .setupCryptRemotes("master".toCharArray()));
        assertTrue(new RcloneExecutor(TestRclone.binary(), rcloneConf, config, new FileStateMap(), laterEnv).pull(folder));
        assertEquals("hello", Files.readString(restored.resolve("secret-name.txt")));
    }
}
