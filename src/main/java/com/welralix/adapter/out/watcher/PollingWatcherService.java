package com.welralix.adapter.out.watcher;

import com.welralix.adapter.out.rclone.RcloneExecutor;
import com.welralix.domain.model.FileState;
import com.welralix.domain.model.FileStateMap;
import com.welralix.domain.model.FolderMapping;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polling watcher for remote file changes via rclone check.
 *
 * Runs rclone check at intervals configured per folder,
 * scheduled on a ScheduledExecutorService.
 */
public class PollingWatcherService {

    private static final Logger log = LoggerFactory.getLogger(PollingWatcherService.class);

    private final ScheduledExecutorService scheduler;
    private final RcloneExecutor rcloneExecutor;
    private final FileStateMap fileStateMap;
    private final Consumer<FolderMapping> syncTrigger;
    /**
     * Keyed by the local path string exactly as given; unregisterFolder and isPolling must pass
     * the same string.
     */
    private final ConcurrentHashMap<String, ScheduledFuture<?>> pollingTasks = new ConcurrentHashMap<>();

    public PollingWatcherService(RcloneExecutor rcloneExecutor, FileStateMap fileStateMap,
                                  Consumer<FolderMapping> syncTrigger) {
        this.rcloneExecutor = rcloneExecutor;
        this.fileStateMap = fileStateMap;
        this.syncTrigger = syncTrigger;
        // Two threads serve all folders, and they all carry the same name. They are daemon
        // threads, so they never keep the JVM alive.
        this.scheduler = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "poll-watcher");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Registers a folder for periodic polling via rclone check.
     *
     * @param folder The folder mapping (uses pollIntervalSeconds from config)
     */
    public void registerFolder(FolderMapping folder) {
        int intervalSeconds = folder.getPollIntervalSeconds();
        // Fixed delay starts each poll one interval after the previous one finishes, so a slow
        // check for a folder never overlaps itself. The first poll also waits one interval. An
        // interval of zero or below makes this call throw IllegalArgumentException.
        ScheduledFuture<?> future = scheduler.scheduleWithFixedDelay(
                () -> pollFolder(folder),
                intervalSeconds,
                intervalSeconds,
                TimeUnit.SECONDS
        );
        // A second registration of the same path replaces the first, whose task is cancelled.
        ScheduledFuture<?> previous = pollingTasks.put(folder.getLocalPath(), future);
        if (previous != null) previous.cancel(false);
        log.info("Registered polling watcher for: {} (interval: {}s)",
                folder.getLocalPath(), intervalSeconds);
    }

    /**
     * Single polling cycle for a folder.
     */
    private void pollFolder(FolderMapping folder) {
        // Every exception is caught because one escaping a scheduleWithFixedDelay task would
        // cancel all its later runs.
        try {
            log.debug("Polling: {}", folder.getLocalPath());
            boolean inSync = rcloneExecutor.check(folder);
            if (!inSync) {
                log.info("Differences detected by poll for: {}", folder.getLocalPath());
                // Only paths already in the map are changed; files the map has never seen get no
                // entry.
                fileStateMap.setDirectoryState(folder.getLocalPath(), FileState.PENDING);
                syncTrigger.accept(folder);
            } else {
                log.debug("No changes detected for: {}", folder.getLocalPath());
            }
        } catch (Exception e) {
            log.error("Poll failed for {}: {}", folder.getLocalPath(), e.getMessage());
            // Every known entry under the folder becomes ERROR, including entries that were
            // SYNCED.
            fileStateMap.setDirectoryState(folder.getLocalPath(), FileState.ERROR);
        }
    }

    /**
     * Unregisters a folder from polling.
     *
     * @param localPath Absolute path of the local folder
     */
    public void unregisterFolder(String localPath) {
        ScheduledFuture<?> future = pollingTasks.remove(localPath);
        if (future != null) {
            // cancel(false) lets a poll that is already running finish.
            future.cancel(false);
            log.info("Unregistered polling watcher for: {}", localPath);
        }
    }

    /**
     * Stops all polling tasks and shuts down the scheduler.
     */
    public void shutdown() {
        pollingTasks.forEach((path, future) -> future.cancel(false));
        pollingTasks.clear();
        scheduler.shutdown();
        try {
            // Running polls get up to 5 seconds to finish before they are interrupted.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        log.info("Polling watcher service stopped");
    }

    /**
     * Returns whether a folder is registered and polling.
     *
     * @param localPath Absolute path of the local folder
     * @return true if polling task exists and is running
     */
    public boolean isPolling(String localPath) {
        ScheduledFuture<?> future = pollingTasks.get(localPath);
        return future != null && !future.isDone();
    }
}
