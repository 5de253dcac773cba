package com.welralix.domain.model;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local file state map.
 *
 * Thread-safe: all access goes through ConcurrentHashMap.
 */
public class FileStateMap {

    private static final Logger log = LoggerFactory.getLogger(FileStateMap.class);

    private final ConcurrentHashMap<String, FileState> stateMap = new ConcurrentHashMap<>();

    public FileState getState(String absolutePath) {
        // Unknown paths read as SYNCED without being added; isDefault tells absent entries from
        // explicit ones.
        return stateMap.getOrDefault(normalize(absolutePath), FileState.SYNCED);
    }

    public void setState(String absolutePath, FileState state) {
        stateMap.put(normalize(absolutePath), state);
    }

    /** Marks ALL files under a directory with the given state. */
    public void setDirectoryState(String directoryPath, FileState state) {
        String prefix = normalize(directoryPath);
        // The trailing slash keeps "/data/a" from matching "/data/ab/x".
        if (!prefix.endsWith("/")) prefix += "/";
        final String finalPrefix = prefix;
        // Entries added while this runs may or may not be updated, since ConcurrentHashMap
        // iteration is weakly consistent.
        stateMap.forEach((path, currentState) -> {
            if (path.startsWith(finalPrefix)) {
                stateMap.put(path, state);
            }
        });
    }

    /** Returns true if the path has the default state. */
    public boolean isDefault(String absolutePath) {
        return !stateMap.containsKey(normalize(absolutePath));
    }

    public void remove(String absolutePath) {
        stateMap.remove(normalize(absolutePath));
    }

    /** Marks ALL previously PENDING files under a directory as SYNCED. */
    public void markSynced(String directoryPath) {
        String prefix = normalize(directoryPath);
        if (!prefix.endsWith("/")) prefix += "/";
        final String finalPrefix = prefix;
        int[] count = {0};
        stateMap.forEach((path, state) -> {
            // Only PENDING entries change; ERROR, IGNORED and SYNCED entries keep their state.
            if (path.startsWith(finalPrefix) && state == FileState.PENDING) {
                stateMap.put(path, FileState.SYNCED);
                count[0]++;
            }
        });
        log.info("markSynced('{}') — changed {} entries from PENDING to SYNCED (map size: {})",
                finalPrefix, count[0], stateMap.size());
    }

    /** Marks ALL previously PENDING files under a directory as ERROR. */
    public void markError(String directoryPath) {
        String prefix = normalize(directoryPath);
        if (!prefix.endsWith("/")) prefix += "/";
        final String finalPrefix = prefix;
        stateMap.forEach((path, state) -> {
            if (path.startsWith(finalPrefix) && state == FileState.PENDING) {
                stateMap.put(path, FileState.ERROR);
            }
        });
    }

    /** Returns true if there are files in ERROR state. */
    public boolean hasErrors() {
        return stateMap.containsValue(FileState.ERROR);
    }

    /** Returns true if there are files in PENDING state. */
    public boolean hasPending() {
        return stateMap.containsValue(FileState.PENDING);
    }

    /** State snapshot for UI rendering. */
    public Map<String, FileState> snapshot() {
        // A copy, so later state changes do not show in a snapshot already handed out.
        return Collections.unmodifiableMap(new ConcurrentHashMap<>(stateMap));
    }

    public int size() {
        return stateMap.size();
    }

    /**
     * Normalizes a path for case-insensitive matching:
     * forward slashes and lowercase, so the same file registered
     * with different case or separators maps to one entry.
     */
    private String normalize(String path) {
        // Example: "C:\Data\A.txt" becomes "c:/data/a.txt".
        return path.replace('\\', '/').toLowerCase();
    }
}
