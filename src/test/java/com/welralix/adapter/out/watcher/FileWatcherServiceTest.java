/*
 * Tests the native file watcher joined to a Debouncer. The watcher runs on a daemon thread over a
 * temporary root folder. It marks changed paths in a shared FileStateMap and marks the root dirty
 * in the debouncer. Once the delay passes, the trigger callback appends the folder mapping to a
 * thread-safe list. Each test changes files on disk, then polls the file states, the dirty flag
 * and that list.
 */
package com.welralix.adapter.out.watcher;

import static com.welralix.TestRclone.awaitTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welralix.domain.model.FileState;
import com.welralix.domain.model.FileStateMap;
import com.welralix.domain.model.FolderMapping;
import com.welralix.domain.service.Debouncer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The native watcher with its Debouncer, joined as Application joins them. */
class FileWatcherServiceTest {

    /**
     * Debounce delay. Tests sleep twice this long, so an extra trigger would have fired before the
     * count is checked.
     */
    private static final long DELAY_MS = 600;

    @TempDir
    Path root;

    private final FileStateMap states = new FileStateMap();
    private final Debouncer debouncer = new Debouncer(DELAY_MS);
    /**
     * The callback adds from another thread while the test reads, hence a copy-on-write list.
     */
    private final List<FolderMapping> triggers = new CopyOnWriteArrayList<>();
    private FileWatcherService watcher;

    @BeforeEach
    void startWatcher() throws Exception {
        // Paths matching "*.tmp" are excluded, and every fired sync lands in triggers.
        watcher = new FileWatcherService(states, debouncer, triggers::add, List.of("*.tmp"));
        FolderMapping folder = new FolderMapping();
        folder.setLocalPath(root.toString());
        // The root is registered before the thread starts, so it is watched before any test
        // writes.
        watcher.registerFolder(folder);
        Thread thread = new Thread(watcher, "file-watcher");
        // A daemon thread cannot keep the JVM alive if stop leaves it blocked.
        thread.setDaemon(true);
        thread.start();
    }

    @AfterEach
    void stopWatcher() {
        watcher.stop();
        debouncer.shutdown();
    }

    @Test
    void quickWritesGiveOneSyncAfterTheDelayWithFilesPendingMeanwhile() throws Exception {
        Path a = root.resolve("a.txt");
        Files.writeString(a, "1");
        Path b = Files.writeString(root.resolve("b.txt"), "2");
        Files.writeString(a, "3");

        // The three writes, two of them to a, fall well inside the 600 ms window, so they should
        // fold into one debounced sync.
        awaitTrue(() -> debouncer.isDirty(root.toString()), 3000);
        awaitTrue(() -> states.getState(a.toString()) == FileState.PENDING
                && states.getState(b.toString()) == FileState.PENDING, 3000);
        // Nothing may have fired yet: the files are pending but the delay is still running.
        assertTrue(triggers.isEmpty());
        awaitTrue(() -> !triggers.isEmpty(), 5000);
        // Waiting two more delays gives time for a wrongly re-armed second sync to appear before
        // the count is checked.
        Thread.sleep(DELAY_MS * 2);
        assertEquals(1, triggers.size());
        assertEquals(root.toString(), triggers.get(0).getLocalPath());
        assertFalse(debouncer.isDirty(root.toString()));
    }

    @Test
    void aTreeMovedInIsWatchedDownToItsNestedFolders() throws Exception {
        // The tree is built outside root and moved in, so its nested folders never produce their
        // own create events under root.
        Path outside = Files.createTempDirectory("tree");
        Files.createDirectories(outside.resolve("n1/n2"));
        Path moved = Files.move(outside, root.resolve("tree"));
        awaitTrue(() -> states.getState(moved.toString()) == FileState.PENDING, 3000);
        // Gives the watcher time to register n1 and n2 before a file is written deep inside them.
        Thread.sleep(300);

        Path deep = Files.writeString(moved.resolve("n1/n2/deep.txt"), "x");
        awaitTrue(() -> states.getState(deep.toString()) == FileState.PENDING, 3000);
    }

    @Test
    void excludedFilesAreIgnoredAndCancelAllDropsAPendingSync() throws Exception {
        Path tmp = root.resolve("scratch.tmp");
        Files.writeString(tmp, "x");
        // An excluded file is recorded as IGNORED and must not mark the folder dirty.
        awaitTrue(() -> states.getState(tmp.toString()) == FileState.IGNORED, 3000);
        assertFalse(debouncer.isDirty(root.toString()));

        // An empty new file gives a single create event, so no later event can debounce again.
        Path doc = Files.createFile(root.resolve("doc.txt"));
        awaitTrue(() -> debouncer.isDirty(root.toString()), 3000);
        // Cancelling drops the scheduled sync but leaves the file state untouched, so doc stays
        // PENDING.
        debouncer.cancelAll();
        Thread.sleep(DELAY_MS * 2);
        assertTrue(triggers.isEmpty());
        assertEquals(FileState.PENDING, states.getState(doc.toString()));
    }
}
