/*
 * Checks ConfigManager's encrypted file round trip. The first load with a password creates the
 * file, and save writes changes. A new manager with the same password reads them back, and a wrong
 * password fails. A second test saves and reloads the password cache through separate managers.
 */
package com.welralix.adapter.out.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welralix.domain.model.FolderMapping;
import com.welralix.domain.model.SyncConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.AEADBadTagException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {

    @TempDir
    Path dir;

    @Test
    void firstLoadCreatesEncryptedConfigThatOnlyTheSamePasswordReopens() throws Exception {
        // The WelraLix directory does not exist yet, and configExists must be true right after the
        // first load.
        Path file = dir.resolve("WelraLix").resolve("config.enc");
        ConfigManager first = new ConfigManager(file);
        SyncConfig config = first.load("master".toCharArray());
        assertTrue(first.configExists());
        // ISO_8859_1 maps every byte to one character, so this searches the raw bytes for the
        // field name in plain text.
        assertFalse(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("debounceMs"));

        config.setDebounceMs(2500);
        config.getFolders().add(mapping("/data/docs"));
        // This path contains a .. segment, and load drops the mapping.
        config.getFolders().add(mapping("/data/../etc"));
        first.save();

        SyncConfig reloaded = new ConfigManager(file).load("master".toCharArray());
        assertEquals(2500, reloaded.getDebounceMs());
        // The mapping with a path traversal is dropped on load.
        assertEquals(1, reloaded.getFolders().size());
        assertEquals("/data/docs", reloaded.getFolders().get(0).getLocalPath());

        assertThrows(AEADBadTagException.class, () -> new ConfigManager(file).load("wrong".toCharArray()));
    }

    @Test
    void passwordCacheRoundTrip() {
        ConfigManager manager = new ConfigManager(dir.resolve("config.enc"));
        assertNull(manager.loadPasswordCache());
        manager.savePasswordCache("s3cret pw".toCharArray());
        // A new manager over the same path reads the value, so the cache outlives the instance
        // that wrote it.
        assertArrayEquals("s3cret pw".toCharArray(), new ConfigManager(dir.resolve("config.enc")).loadPasswordCache());
    }

    private static FolderMapping mapping(String localPath) {
        FolderMapping folder = new FolderMapping();
        folder.setLocalPath(localPath);
        folder.setRemoteName("nas");
        folder.setRemotePath("backup");
        return folder;
    }
}
