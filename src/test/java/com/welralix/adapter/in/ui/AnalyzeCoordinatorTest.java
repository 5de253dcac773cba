/*
 * Drives AnalyzeCoordinator against a real rclone listing of a local-backend remote and reads the
 * results back from SyncTreeTableModel. A job is shown by a local scan first. A remote scan is
 * then merged in and compared by finishAnalysis, and watcher and sync events then add, update or
 * drop rows. Because the model changes on the Swing event thread, each check first waits for that
 * thread.
 */
package com.welralix.adapter.in.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welralix.TestRclone;
import com.welralix.adapter.out.rclone.RcloneExecutor;
import com.welralix.domain.model.FileState;
import com.welralix.domain.model.FileStateMap;
import com.welralix.domain.model.FolderMapping;
import com.welralix.domain.model.SyncConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The comparison table, joined as MainWindow joins it: the coordinator lists through RcloneExecutor. */
class AnalyzeCoordinatorTest {

    @TempDir
    Path dir;

    private Path local;
    private Path remote;
    private FolderMapping folder;
    /**
     * The model and the executor get separate empty FileStateMaps, so nothing the executor records
     * reaches the model through a shared map.
     */
    private final SyncTreeTableModel model = new SyncTreeTableModel(new FileStateMap());
    private AnalyzeCoordinator coordinator;

    @BeforeEach
    void setUp() throws Exception {
        local = Files.createDirectories(dir.resolve("local"));
        remote = Files.createDirectories(dir.resolve("remote"));
        folder = TestRclone.folder(local, "nas", remote, false);
        RcloneExecutor executor = new RcloneExecutor(TestRclone.binary(), dir.resolve("rclone.conf"),
                new SyncConfig(), new FileStateMap(), TestRclone.localRemote("nas"));
        // The lambda passes the coordinator's three arguments straight to listRemoteFiles, so the
        // remote side is real rclone output over the local backend.
        coordinator = new AnalyzeCoordinator(model, (f, totalBytes, listener) ->
                executor.listRemoteFiles(f, totalBytes, listener));
    }

    @Test
    void analysisComparesLocalAndRemoteFilesAndAggregatesFolders() throws Exception {
        write(local, "same.txt", "abc");
        write(remote, "same.txt", "abc");
        write(local, "docs/changed.txt", "local");
        // The sizes differ, 5 bytes against 11, so this file must come out PENDING.
        write(remote, "docs/changed.txt", "remote copy");
        write(remote, "only-remote.txt", "r");
        write(remote, "archive/old.txt", "o");

        showFolder();
        CountDownLatch done = new CountDownLatch(1);
        coordinator.startRemoteScan(folder, -1, new AnalyzeCoordinator.ProgressHandler() {
            @Override public void onProgress(int fileCount, long scannedBytes, long totalBytes) {}
            // finishAnalysis is called before the latch is released, so the comparison has been
            // requested by the time await returns.
            @Override public void onComplete(int totalFiles, long totalBytes) { coordinator.finishAnalysis(); done.countDown(); }
            @Override public void onError(String message) {}
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // An empty task run with invokeAndWait waits until every update already posted to the
        // event thread has run.
        SwingUtilities.invokeAndWait(() -> {});

        assertEquals(FileState.SYNCED, stateOf("same.txt"));
        assertEquals(FileState.PENDING, stateOf("changed.txt"));
        // The folder takes PENDING from its changed child.
        assertEquals(FileState.PENDING, stateOf("docs"));
        assertEquals(FileState.PENDING, stateOf("only-remote.txt"));
        // A remote-only folder starts collapsed and still takes the state of its hidden file.
        assertEquals(FileState.PENDING, stateOf("archive"));

        // Selecting the job again keeps the remote side of the last analysis.
        showFolder();
        assertEquals(FileState.SYNCED, stateOf("same.txt"));
        assertEquals(FileState.PENDING, stateOf("only-remote.txt"));
    }

    @Test
    void watcherAndSyncEventsUpdateTheRowsOfTheFolderOnShow() throws Exception {
        showFolder();
        Path created = write(local, "new.txt", "fresh");
        coordinator.onLocalFileCreated(local.toString(), created, false);
        // This event names another root, so it must not add a row; the table keeps only new.txt.
        coordinator.onLocalFileCreated(dir.resolve("other").toString(), dir.resolve("other/x.txt"), false);
        SwingUtilities.invokeAndWait(() -> {});
        assertEquals(FileState.UNKNOWN, stateOf("new.txt"));
        assertEquals(1, model.getRowCount());

        coordinator.onFileSynced(local.toString(), "new.txt");
        SwingUtilities.invokeAndWait(() -> {});
        assertEquals(FileState.SYNCED, stateOf("new.txt"));

        Files.delete(created);
        coordinator.onFileDeletedBySync(local.toString(), "new.txt");
        SwingUtilities.invokeAndWait(() -> {});
        assertNull(stateOf("new.txt"));
    }

    /** Selects the job as MainWindow does and waits for the local scan to reach the table. */
    private void showFolder() throws Exception {
        coordinator.startLocalScan(folder);
        long deadline = System.currentTimeMillis() + 5000;
        int[] rows = {0};
        try (var files = Files.walk(local)) {
            long expected = files.count() - 1;
            while (System.currentTimeMillis() < deadline) {
                // The node count is read on the event thread, and the one-element array lets the
                // lambda hand it back.
                SwingUtilities.invokeAndWait(() -> rows[0] = model.getNodeCount());
                if (rows[0] >= expected) break;
                Thread.sleep(20);
            }
        }
        SwingUtilities.invokeAndWait(() -> {});
    }

    private FileState stateOf(String name) {
        for (int row = 0; row < model.getRowCount(); row++) {
            // Matches by name alone, over visible rows only, and returns the first hit. It gives
            // null when no row has the name. Column 3 holds the state.
            if (model.getNodeAt(row).getName().equals(name)) return (FileState) model.getValueAt(row, 3);
        }
        return null;
    }

    private static Path write(Path base, String relative, String content) throws Exception {
        Path file = base.resolve(relative);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }
}
