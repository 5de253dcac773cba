/*
 * Helpers the rclone tests share: find the rclone executable on PATH, describe a local-backend
 * remote through environment variables, build a FolderMapping, and poll a condition until a
 * timeout.
 */
package com.welralix;

import com.welralix.domain.model.FolderMapping;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared test setup: Debian's rclone from PATH and local-backend remotes set by env vars. */
public final class TestRclone {

    private TestRclone() {}

    public static Path binary() {
        // Directories are tried in PATH order, and the first executable named rclone wins.
        for (String dir : System.getenv("PATH").split(java.io.File.pathSeparator)) {
            Path candidate = Paths.get(dir, "rclone");
            if (Files.isExecutable(candidate)) return candidate;
        }
        throw new IllegalStateException("rclone not found on PATH");
    }

    /** A remote of rclone's local backend, configured the way RcloneConfigManager configures real ones. */
    public static Map<String, String> localRemote(String name) {
        // Example: name "nas" gives RCLONE_CONFIG_NAS_TYPE=local. The map is immutable, so callers
        // that add entries copy it first.
        return Map.of("RCLONE_CONFIG_" + name.toUpperCase() + "_TYPE", "local");
    }

    public static FolderMapping folder(Path local, String remoteName, Path remotePath, boolean bidirectional) {
        FolderMapping folder = new FolderMapping();
        folder.setLocalPath(local.toString());
        folder.setRemoteName(remoteName);
        folder.setRemotePath(remotePath.toString());
        folder.setBidirectional(bidirectional);
        return folder;
    }

    public static void awaitTrue(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before any sleep, so one that is already true returns at once.
        // Polls are 50 ms apart, and the failure can come up to one poll after the timeout.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            Thread.sleep(50);
        }
    }
}
