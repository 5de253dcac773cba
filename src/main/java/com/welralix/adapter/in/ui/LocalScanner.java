/*
 * Walks a directory tree and puts one record for every file and subdirectory below the root onto a
 * caller-supplied concurrent queue, leaving out the root itself. scan drives the JDK file-tree
 * walk, and its visitor passes each entry to offerEntry, which builds the record. Unreadable paths
 * and walk failures are only logged, so the walk finishes with whatever it reached. Each record is
 * an Object array holding the relative path with forward slashes, the absolute path string, the
 * size, the modification time in milliseconds and a directory flag.
 */
package com.welralix.adapter.in.ui;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalScanner {

    private static final Logger log = LoggerFactory.getLogger(LocalScanner.class);

    /**
     * Returns at once, queuing nothing, when rootPath is not a directory. Otherwise it returns
     * only after the whole walk ends.
     */
    public static void scan(String rootPath, ConcurrentLinkedQueue<Object[]> queue) {
        Path root = Paths.get(rootPath);
        if (!Files.isDirectory(root)) {
            log.warn("LocalScanner: rootPath is not a directory: {}", rootPath);
            return;
        }
        log.debug("LocalScanner: starting scan of {}", rootPath);
        // A one-element array, because the anonymous visitor can capture only effectively final
        // locals but still has to bump the count.
        int[] count = {0};
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // preVisitDirectory also fires for the root. Skipping it keeps the root out of
                    // the queue, so no record has an empty relative path.
                    if (dir.equals(root)) return FileVisitResult.CONTINUE;
                    offerEntry(dir, attrs, root, queue);
                    count[0]++;
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    offerEntry(file, attrs, root, queue);
                    count[0]++;
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    log.debug("LocalScanner: skipping inaccessible path {}: {}", file, exc.getMessage());
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    if (exc != null) {
                        log.debug("LocalScanner: error after visiting {}: {}", dir, exc.getMessage());
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            log.warn("LocalScanner: walk failed for {}: {}", rootPath, e.getMessage());
        }
        log.debug("LocalScanner: completed — {} entries queued from {}", count[0], rootPath);
    }

    private static void offerEntry(Path p, BasicFileAttributes attrs, Path root,
                                   ConcurrentLinkedQueue<Object[]> queue) {
        try {
            // For root C:\data and file C:\data\docs\a.txt, this gives docs/a.txt. The separator
            // is the same whichever platform the walk ran on.
            String rel = root.relativize(p).toString().replace('\\', '/');
            boolean isDir = attrs.isDirectory();
            long size = isDir ? 0 : attrs.size();
            long mtime = attrs.lastModifiedTime().toMillis();
            queue.offer(new Object[]{rel, p.toString(), size, mtime, isDir});
        } catch (Exception ignored) {
        }
    }
}
