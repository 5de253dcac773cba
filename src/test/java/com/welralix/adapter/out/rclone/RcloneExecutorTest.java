/*
 * Exercises RcloneExecutor with the real rclone binary and a local-backend remote named nas, with
 * both sides in a temporary directory. Each test writes files and runs push, pull, check, a scan,
 * a path sync or a listing. It then checks the remote directory, the shared FileStateMap, and the
 * relative paths the sync listener collected. Asynchronous calls report through listener classes
 * that release a latch when they finish, and the tests wait on that latch.
 */
package com.welralix.adapter.out.rclone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welralix.TestRclone;
import com.welralix.domain.model.FileState;
import com.welralix.domain.model.FileStateMap;
import com.welralix.domain.model.FolderMapping;
import com.welralix.domain.model.SyncConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RcloneExecutorTest {

    @TempDir
    Path dir;

    private Path local;
    private Path remote;
    private final FileStateMap states = new FileStateMap();
    /**
     * Thread-safe lists, since the executor may call the listener from a thread other than the
     * test's.
     */
    private final List<String> synced = new CopyOnWriteArrayList<>();
    private final List<String> deleted = new CopyOnWriteArrayList<>();
    private RcloneExecutor executor;

    @BeforeEach
    void setUp() throws Exception {
        local = Files.createDirectories(dir.resolve("local"));
        remote = Files.createDirectories(dir.resolve("remote"));
        executor = new RcloneExecutor(TestRclone.binary(), dir.resolve("rclone.conf"), new SyncConfig(), states,
                TestRclone.localRemote("nas"));
        executor.addSyncEventListener(new RcloneExecutor.SyncEventListener() {
            @Override public void onFileSynced(String root, String rel) { synced.add(rel); }
            @Override public void onFileDeletedBySync(String root, String rel) { deleted.add(rel); }
        });
    }

    @Test
    void oneWayPushMirrorsTheFolderWithoutExcludedFilesAndReportsEachFile() throws Exception {
        Path a = write(local, "a.txt", "aaa");
        write(local, "sub/b.txt", "bb");
        // The class file and the node_modules and target directories are written only to show that
        // push leaves them out.
        write(local, "Main.class", "x");
        write(local, "node_modules/m.js", "x");
        write(local, "target/out.bin", "x");
        // This file exists only on the remote, so a one-way push deletes it and reports it through
        // onFileDeletedBySync.
        write(remote, "stale.txt", "old");
        states.setState(a.toString(), FileState.PENDING);
        Path unchanged = local.resolve("unchanged.txt");
        // unchanged.txt is never written, yet the test expects a successful push to mark this
        // PENDING entry SYNCED.
        states.setState(unchanged.toString(), FileState.PENDING);

        assertTrue(executor.push(folder(false)));

        assertEquals("aaa", Files.readString(remote.resolve("a.txt")));
        assertTrue(Files.exists(remote.resolve("sub/b.txt")));
        assertFalse(Files.exists(remote.resolve("stale.txt")));
        assertFalse(Files.exists(remote.resolve("Main.class")));
        assertFalse(Files.exists(remote.resolve("node_modules")));
        assertFalse(Files.exists(remote.resolve("target")));
        // Compared as a set, since the order of reported files is not fixed here.
        assertEquals(Set.of("a.txt", "sub/b.txt"), new HashSet<>(synced));
        assertEquals(List.of("stale.txt"), deleted);
        assertEquals(FileState.SYNCED, states.getState(a.toString()));
        assertFalse(states.isDefault(a.toString()));
        assertEquals(FileState.SYNCED, states.getState(unchanged.toString()));
    }

    @Test
    void bidirectionalPushKeepsRemoteOnlyFilesAndPullBringsThemDown() throws Exception {
        write(local, "mine.txt", "local");
        write(remote, "theirs.txt", "remote");
        FolderMapping folder = folder(true);

        // In bidirectional mode, push copies mine.txt up without deleting theirs.txt.
        assertTrue(executor.push(folder));
        assertTrue(Files.exists(remote.resolve("mine.txt")));
        assertTrue(Files.exists(remote.resolve("theirs.txt")));

        assertTrue(executor.pull(folder));
        assertEquals("remote", Files.readString(local.resolve("theirs.txt")));
        // Files fetched by pull are also reported through onFileSynced.
        assertTrue(synced.contains("theirs.txt"));
    }

    @Test
    void checkIsTrueWhenInSyncAndFalseAfterALocalChange() throws Exception {
        write(local, "a.txt", "one");
        FolderMapping folder = folder(false);
        executor.push(folder);
        assertTrue(executor.check(folder));
        write(local, "a.txt", "changed");
        // The local file now differs in content and size, so check reports false.
        assertFalse(executor.check(folder));
    }

    @Test
    void scanRemoteReportsProgressAndCountsDifferences() throws Exception {
        write(local, "a.txt", "one");
        // "one" and "two" are both three bytes, so the difference the scan must find is not in
        // size.
        write(remote, "a.txt", "two");
        write(local, "same.txt", "same");
        write(remote, "same.txt", "same");
        Scan differing = scan(folder(false));
        assertTrue(differing.lastTotal > 0);
        assertFalse(differing.success);
        assertEquals(1, differing.differences);
        // The summary is passed as the failure message, so a mismatch shows the actual text.
        assertTrue(differing.summary.contains("1 differences found"), differing.summary);

        // The contents are now equal, although the remote copy was written later, and the scan
        // must succeed with no differences.
        write(remote, "a.txt", "one");
        Scan equal = scan(folder(false));
        assertTrue(equal.success);
        assertEquals(0, equal.differences);
    }

    @Test
    void syncAndListOfOnePathStayWithinThatPath() throws Exception {
        write(local, "a.txt", "a");
        write(local, "c.txt", "c");
        write(local, "sub/b.txt", "bbb");
        FolderMapping folder = folder(false);

        // One directory and one file are synced on their own. c.txt is never named, so it must
        // stay off the remote.
        assertTrue(executor.syncPath(folder, "sub", true));
        assertTrue(executor.syncPath(folder, "a.txt", false));
        assertTrue(Files.exists(remote.resolve("sub/b.txt")));
        assertTrue(Files.exists(remote.resolve("a.txt")));
        assertFalse(Files.exists(remote.resolve("c.txt")));
        // The order is exact: the two calls run one after the other, and paths are reported
        // relative to the folder root, not to the synced path.
        assertEquals(List.of("sub/b.txt", "a.txt"), synced);

        Listing listing = new Listing();
        // The entries are checked without waiting on the latch, so the test expects listRemotePath
        // to report everything before it returns.
        executor.listRemotePath(folder, "sub", true, listing);
        assertEquals(Map.of("sub/b.txt", 3L), listing.entries);
        assertEquals(1, listing.totalFiles);
    }

    @Test
    void listRemoteFilesReportsFilesAndDirectoriesWithSizes() throws Exception {
        write(remote, "a.txt", "12345");
        write(remote, "docs/b.txt", "123");

        Listing listing = new Listing();
        assertNotNull(executor.listRemoteFiles(folder(false), -1, listing));
        assertTrue(listing.done.await(10, TimeUnit.SECONDS));
        // Directories come with a trailing slash and size 0. The totals count files only: 2 files,
        // and 5 plus 3 is 8 bytes.
        assertEquals(Map.of("a.txt", 5L, "docs/", 0L, "docs/b.txt", 3L), listing.entries);
        assertEquals(2, listing.totalFiles);
        assertEquals(8, listing.totalBytes);
    }

    @Test
    void aRemoteThatFailsGivesFalseErrorStatesAndOnError() throws Exception {
        Path a = write(local, "a.txt", "a");
        states.setState(a.toString(), FileState.PENDING);
        FolderMapping folder = folder(false);
        // No environment variable defines a remote named missing, so rclone fails.
        folder.setRemoteName("missing");

        assertFalse(executor.push(folder));
        // The failed push turns the PENDING state into ERROR.
        assertEquals(FileState.ERROR, states.getState(a.toString()));

        Listing listing = new Listing();
        executor.listRemoteFiles(folder, -1, listing);
        assertTrue(listing.done.await(10, TimeUnit.SECONDS));
        // The listing ends through onError, which releases the latch just as onComplete would.
        assertNotNull(listing.error);
    }

    private FolderMapping folder(boolean bidirectional) {
        return TestRclone.folder(local, "nas", remote, bidirectional);
    }

    private static Path write(Path base, String relative, String content) throws Exception {
        Path file = base.resolve(relative);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    /**
     * Waits up to ten seconds for onComplete before handing the recorded values back.
     */
    private Scan scan(FolderMapping folder) throws Exception {
        Scan scan = new Scan();
        assertNotNull(executor.scanRemote(folder, scan));
        assertTrue(scan.done.await(10, TimeUnit.SECONDS));
        return scan;
    }

    private static class Scan implements RcloneExecutor.ScanProgressListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile int lastTotal;
        volatile boolean success;
        volatile int differences;
        volatile String summary;

        @Override public void onProgress(int checked, int total, String statusLine) { lastTotal = total; }
        @Override public void onComplete(boolean ok, int diffs, String text) {
            success = ok; differences = diffs; summary = text; done.countDown();
        }
    }

    /**
     * Keeps each reported path with its size; the modification time and progress reports are
     * ignored.
     */
    private static class Listing implements RcloneExecutor.RemoteFileListListener {
        final Map<String, Long> entries = new ConcurrentHashMap<>();
        final CountDownLatch done = new CountDownLatch(1);
        volatile int totalFiles;
        volatile long totalBytes;
        volatile String error;

        @Override public void onFile(String relativePath, long size, long modTimeEpoch) { entries.put(relativePath, size); }
        @Override public void onProgress(long scannedBytes, long total, int fileCount) {}
        @Override public void onComplete(int files, long bytes) { totalFiles = files; totalBytes = bytes; done.countDown(); }
        @Override public void onError(String message) { error = message; done.countDown(); }
    }
}
