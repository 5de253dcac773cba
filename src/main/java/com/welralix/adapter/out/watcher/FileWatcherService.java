/*
 * Watches local folder trees through the platform WatchService and turns each create, delete or
 * modify event under a registered folder into three effects. The child path is set PENDING in the
 * shared FileStateMap (or IGNORED if excluded), each registered listener is called, and a sync of
 * the owning FolderMapping is passed to the Debouncer keyed by the folder's local path.
 * registerFolder must run before a folder's events can arrive, and it registers each non-excluded
 * directory because a watch key reports only the direct entries of its own directory. run is the
 * blocking loop; stop ends it by clearing the flag and closing the service, which makes a blocked
 * take throw.
 */
package com.welralix.adapter.out.watcher;

import com.welralix.domain.model.FileState;
import com.welralix.domain.model.FileStateMap;
import com.welralix.domain.model.FolderMapping;
import com.welralix.domain.service.Debouncer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local file watcher using native OS events via Java NIO WatchService.
 *
 * When a local change is detected:
 * 1. Marks the file as PENDING in FileStateMap
 * 2. Notifies registered change listeners
 * 3. Triggers a debounced sync for the owning folder mapping
 */
public class FileWatcherService implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(FileWatcherService.class);

    /**
     * Created from the default file system in the constructor and closed only by stop.
     */
    private final WatchService watchService;
    /**
     * Links each watch key to the directory it watches, so run can resolve event contexts; a key's
     * entry is dropped once reset reports it invalid.
     */
    private final Map<WatchKey, Path> keyToPath = new HashMap<>();
    /**
     * Holds each folder root and each registered directory; resolveFolder reads it to find which
     * mapping an event belongs to.
     */
    private final Map<Path, FolderMapping> pathToFolder = new HashMap<>();
    private final FileStateMap fileStateMap;
    private final Debouncer debouncer;
    private final List<String> excludePatterns;
    /**
     * Read only at the top of each loop pass, so clearing it alone cannot wake a blocked take;
     * stop also closes the service for that reason.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Listener for real-time file change events.
     */
    public interface FileChangeListener {
        void onFileCreated(FolderMapping folder, Path path, boolean isDirectory);
        void onFileModified(FolderMapping folder, Path path);
        void onFileDeleted(FolderMapping folder, Path path);
    }

    /**
     * A copy-on-write list lets listeners be added or removed while run is iterating, since each
     * loop works on a snapshot.
     */
    private final List<FileChangeListener> changeListeners = new CopyOnWriteArrayList<>();

    public void addFileChangeListener(FileChangeListener listener) { changeListeners.add(listener); }
    public void removeFileChangeListener(FileChangeListener listener) { changeListeners.remove(listener); }

    /**
     * Receives the folder whenever the debouncer runs a queued sync task.
     */
    private final Consumer<FolderMapping> folderSyncTrigger;

    public FileWatcherService(FileStateMap fileStateMap, Debouncer debouncer,
                               Consumer<FolderMapping> syncTrigger, List<String> excludePatterns) throws IOException {
        this.watchService = FileSystems.getDefault().newWatchService();
        this.fileStateMap = fileStateMap;
        this.debouncer = debouncer;
        this.excludePatterns = excludePatterns;
        this.folderSyncTrigger = syncTrigger;
    }

    /**
     * Registers a folder for native watching.
     * Recursively registers all subdirectories; skips the folder if it is not a directory.
     *
     * @param folder The folder mapping to watch
     * @throws IOException if the directory tree can't be walked
     */
    public void registerFolder(FolderMapping folder) throws IOException {
        Path root = Paths.get(folder.getLocalPath());
        if (!Files.isDirectory(root)) {
            log.warn("Skipping non-existent directory: {}", folder.getLocalPath());
            return;
        }
        // The root is stored with put, so registering the same root again replaces its mapping,
        // while subdirectories use putIfAbsent and keep the first one.
        pathToFolder.put(root, folder);

        // Recursively register all subdirectories
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // An excluded directory is not registered, and neither is anything below it.
                if (isExcluded(root, dir)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // A failure on one directory is logged and the walk goes on, so part of a tree can
                // stay unwatched.
                try {
                    registerDirectory(dir, folder);
                } catch (IOException e) {
                    log.error("Failed to register directory: {}", dir, e);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                // Unreadable entries are logged and skipped instead of aborting the whole walk.
                log.warn("Cannot access: {}", file);
                return FileVisitResult.CONTINUE;
            }
        });

        // The count is the size of keyToPath, so it covers every folder registered so far, not
        // only this one.
        log.info("Registered native watcher for: {} ({} directories)", folder.getLocalPath(), keyToPath.size());
    }

    /**
     * Registers a single directory with the WatchService.
     */
    private void registerDirectory(Path dir, FolderMapping folder) throws IOException {
        WatchKey key = dir.register(watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY);
        // Registering a directory that is already registered returns the same key, so this put
        // just writes the same pair again.
        keyToPath.put(key, dir);
        pathToFolder.putIfAbsent(dir, folder);
    }

    /**
     * Main watcher loop.
     */
    @Override
    public void run() {
        log.info("Native file watcher started");

        while (running.get()) {
            WatchKey key;
            try {
                key = watchService.take();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving the loop, so the thread's owner can
                // still see the interrupt.
                Thread.currentThread().interrupt();
                break;
            } catch (ClosedWatchServiceException e) {
                // Reached after stop closes the service, whether take was already waiting or is
                // called afterwards.
                break;
            }

            Path directory = keyToPath.get(key);
            // A key with no known directory is cancelled so it stops being queued.
            if (directory == null) {
                key.cancel();
                continue;
            }

            FolderMapping folder = resolveFolder(directory);
            // Without a folder no events are handled; the key is only reset.
            if (folder == null) {
                key.reset();
                continue;
            }

            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind<?> kind = event.kind();

                // OVERFLOW means events were lost and carries no usable path, so the whole folder
                // is queued for sync instead of a single file.
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                    log.warn("WatchService overflow for: {} — forcing full sync", directory);
                    // Debounced sync for the entire folder
                    debouncer.debounce(folder.getLocalPath(), () -> folderSyncTrigger.accept(folder));
                    continue;
                }

                // For the three registered kinds the context is a Path relative to the watched
                // directory, which makes this cast hold.
                @SuppressWarnings("unchecked")
                WatchEvent<Path> pathEvent = (WatchEvent<Path>) event;
                // E.g. directory /data/docs with context a.txt gives /data/docs/a.txt.
                Path child = directory.resolve(pathEvent.context());

                // Check exclusions
                Path root = Paths.get(folder.getLocalPath());
                // E.g. root /data/docs, child /data/docs/build/x.o and pattern "*.o": the relative
                // path "build/x.o" ends in ".o", so it is marked IGNORED and gets no listener call
                // or sync.
                if (isExcluded(root, child)) {
                    fileStateMap.setState(child.toString(), FileState.IGNORED);
                    continue;
                }

                // If a new directory was created, register it for watching
                if (kind == StandardWatchEventKinds.ENTRY_CREATE &&
                    Files.isDirectory(child)) {
                    // Files.walk includes the new directory itself, and try-with-resources closes
                    // the stream; UncheckedIOException is what the stream throws when an entry
                    // cannot be read.
                    try (Stream<Path> tree = Files.walk(child)) {
                        // The new directory and every directory already inside it (a tree moved
                        // in) get their own registration so that changes inside them are reported.
                        for (Path dir : (Iterable<Path>) tree.filter(Files::isDirectory)::iterator) {
                            if (!isExcluded(root, dir)) registerDirectory(dir, folder);
                        }
                        log.debug("Registered new subdirectory: {}", child);
                    } catch (IOException | UncheckedIOException e) {
                        log.error("Failed to register new directory: {}", child, e);
                    }
                }

                // Mark as pending
                fileStateMap.setState(child.toString(), FileState.PENDING);
                // The action label is used only in the log line.
                String action = kind == StandardWatchEventKinds.ENTRY_CREATE ? "CREATED" :
                               kind == StandardWatchEventKinds.ENTRY_DELETE ? "DELETED" : "MODIFIED";
                log.info("Local change: {} {}", action, child);

                // Notify real-time change listeners
                for (FileChangeListener l : changeListeners) {
                    // A listener that throws is logged at debug level and does not stop the
                    // remaining listeners or the sync.
                    try {
                        if (kind == StandardWatchEventKinds.ENTRY_CREATE)
                            l.onFileCreated(folder, child, Files.isDirectory(child));
                        else if (kind == StandardWatchEventKinds.ENTRY_DELETE)
                            l.onFileDeleted(folder, child);
                        else
                            l.onFileModified(folder, child);
                    } catch (Exception ex) {
                        log.debug("FileChangeListener error: {}", ex.getMessage());
                    }
                }

                // Trigger debounced sync for the owning folder
                debouncer.debounce(folder.getLocalPath(), () -> folderSyncTrigger.accept(folder));
            }

            // reset re-arms the key; false means the key is no longer valid, and then only its
            // keyToPath entry is removed.
            boolean valid = key.reset();
            if (!valid) {
                keyToPath.remove(key);
                log.warn("Watch key invalidated for: {}", directory);
            }
        }

        log.info("Native file watcher stopped");
    }

    /**
     * Finds the FolderMapping that contains the given directory.
     */
    private FolderMapping resolveFolder(Path directory) {
        // Check exact match first
        FolderMapping folder = pathToFolder.get(directory);
        if (folder != null) return folder;

        // Walk up the tree
        Path parent = directory.getParent();
        // Walks up from the directory to the nearest registered ancestor, e.g. /data/docs/a/b,
        // then /data/docs/a, then /data/docs; it returns null if none matches up to the
        // file-system root.
        while (parent != null) {
            folder = pathToFolder.get(parent);
            if (folder != null) return folder;
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Patterns are matched against the path relative to the folder root, with backslashes turned
     * into '/'. "*.ext" is a suffix test, "name/" matches a directory of that name anywhere, and a
     * plain name matches the file name or any path segment.
     */
    private boolean isExcluded(Path root, Path path) {
        String relative = root.relativize(path).toString().replace('\\', '/');
        for (String pattern : excludePatterns) {
            if (pattern.startsWith("*.")) {
                // E.g. "*.log" becomes ".log" and matches "logs/app.log".
                if (relative.endsWith(pattern.substring(1))) return true;
            } else if (pattern.endsWith("/")) {
                String dirName = pattern.substring(0, pattern.length() - 1);
                if (relative.contains(dirName + "/") || relative.equals(dirName)) return true;
            } else {
                String fileName = path.getFileName().toString();
                if (fileName.equals(pattern) || relative.contains(pattern + "/")) return true;
            }
        }
        return false;
    }

    /**
     * The flag is set before closing, so the loop ends either on its next check or when take
     * throws.
     */
    public void stop() {
        running.set(false);
        try {
            watchService.close();
        } catch (IOException e) {
            log.warn("Error closing WatchService: {}", e.getMessage());
        }
    }
}
