/*
 * Tests the poll-mode watcher, which compares a local folder with a remote through RcloneExecutor.
 * The remote is a local directory exposed as "nas". Every second the poller checks the folder.
 * When it finds a difference, it marks the folder's known files PENDING and fires the trigger.
 * When rclone cannot run, it marks them ERROR and fires nothing.
 */
package com.welralix.adapter.out.watcher;

import static com.welralix.TestRclone.awaitTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welralix.TestRclone;
import com.welralix.adapter.out.rclone.RcloneExecutor;
import com.welralix.domain.model.FileState;
import com.welralix.domain.model.FileStateMap;
import com.welralix.domain.model.FolderMapping;
import com.welralix.domain.model.SyncConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PollingWatcherServiceTest {

    @TempDir
    Path dir;

    private final FileStateMap states = new FileStateMap();
    private final List<FolderMapping> triggers = new CopyOnWriteArrayList<>();

    @Test
    void pollMarksKnownFilesPendingAndPushesWhenRcloneCheckFindsDifferences() throws Exception {
        Path local = Files.createDirectories(dir.resolve("local"));
        Path file = Files.writeString(local.resolve("a.txt"), "one");
        FolderMapping folder = polled(local);
        RcloneExecutor executor = executor(TestRclone.binary());
        // Pushing first makes the remote match, so early polls find no differences.
        executor.push(folder);
        // Starting from SYNCED makes the later change to PENDING or ERROR observable.
        states.setState(file.toString(), FileState.SYNCED);

        PollingWatcherService poller = new PollingWatcherService(executor, states, triggers::add);
        poller.registerFolder(folder);
        // 2.5 s covers about two polls at the 1 s interval, and none may trigger.
        Thread.sleep(2500);
        assertTrue(triggers.isEmpty());

        Files.writeString(file, "changed");
        awaitTrue(() -> !triggers.isEmpty(), 5000);
        assertEquals(FileState.PENDING, states.getState(file.toString()));
        poller.shutdown();
    }

    @Test
    void pollMarksErrorWhenRcloneCannotRun() throws Exception {
        Path local = Files.createDirectories(dir.resolve("local"));
        Path file = Files.writeString(local.resolve("a.txt"), "one");
        states.setState(file.toString(), FileState.SYNCED);

        // The binary path is never created in the temp dir, so every check fails to start.
        PollingWatcherService poller = new PollingWatcherService(executor(dir.resolve("no-rclone")), states, triggers::add);
        poller.registerFolder(polled(local));
        awaitTrue(() -> states.getState(file.toString()) == FileState.ERROR, 5000);
        assertTrue(triggers.isEmpty());
        poller.shutdown();
    }

    /**
     * Builds a folder mapping in poll mode with a one-second interval against the remote directory
     * under the temp dir.
     */
    private FolderMapping polled(Path local) {
        FolderMapping folder = TestRclone.folder(local, "nas", dir.resolve("remote"), false);
        folder.setWatchMode("poll");
        folder.setPollIntervalSeconds(1);
        return folder;
    }

    /**
     * Shares this test's state map, so states the executor sets are visible to the assertions.
     */
    private RcloneExecutor executor(Path binary) {
        return new RcloneExecutor(binary, dir.resolve("rclone.conf"), new SyncConfig(), states,
                TestRclone.localRemote("nas"));
    }
}
