/*
 * Implements the sync use cases by handing folder transfers to the executor port, gated by a
 * shared paused flag. startSync pushes a folder and then also pulls it when it is bidirectional,
 * unless paused. Pause and stop both set the flag and cancel pending debounced work, resume clears
 * it, and each fires the optional state-change callback afterwards. forceSyncAll runs the same
 * push-then-pull for every configured folder on a small pool without checking the flag, and
 * syncPath passes straight through.
 */
package com.welralix.domain.service;

import com.welralix.domain.model.FolderMapping;
import com.welralix.domain.model.SyncConfig;
import com.welralix.domain.port.in.SyncUseCase;
import com.welralix.domain.port.out.SyncExecutorPort;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncOrchestrator implements SyncUseCase {

    private static final Logger log = LoggerFactory.getLogger(SyncOrchestrator.class);

    private final SyncConfig syncConfig;
    private final SyncExecutorPort syncExecutor;
    private final Debouncer debouncer;
    /**
     * Atomic so that a pause set on one thread is seen by startSync calls on other threads.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Optional; when null, state changes run no callback.
     */
    private Runnable onPauseStateChanged;

    public SyncOrchestrator(SyncConfig syncConfig, SyncExecutorPort syncExecutor, Debouncer debouncer) {
        this.syncConfig = syncConfig;
        this.syncExecutor = syncExecutor;
        this.debouncer = debouncer;
    }

    public void setOnPauseStateChanged(Runnable callback) {
        this.onPauseStateChanged = callback;
    }

    @Override
    public void startSync(FolderMapping folder) {
        if (paused.get()) {
            log.debug("Sync is paused, ignoring startSync for {}", folder.getLocalPath());
            return;
        }
        syncExecutor.push(folder);
        // The pull runs after the push on the same thread, and the push's boolean result is
        // ignored, so a failed push still leads to a pull.
        if (folder.isBidirectional()) {
            syncExecutor.pull(folder);
        }
    }

    @Override
    public void pauseSync() {
        paused.set(true);
        debouncer.cancelAll();
        log.info("Sync paused");
        if (onPauseStateChanged != null) onPauseStateChanged.run();
    }

    @Override
    public void resumeSync() {
        paused.set(false);
        log.info("Sync resumed");
        if (onPauseStateChanged != null) onPauseStateChanged.run();
    }

    @Override
    public void stopAllSync() {
        // Same effect as pauseSync; only resumeSync clears the flag again.
        paused.set(true);
        debouncer.cancelAll();
        log.info("All sync stopped");
        if (onPauseStateChanged != null) onPauseStateChanged.run();
    }

    @Override
    public void forceSyncAll() {
        log.info("Force sync triggered for all folders");
        // At most 4 threads, but at least one so an empty folder list is accepted
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.max(1, Math.min(syncConfig.getFolders().size(), 4)),
                r -> {
                    Thread t = new Thread(r, "force-sync");
                    // Daemon threads, so unfinished force-sync work does not keep the JVM alive at
                    // exit.
                    t.setDaemon(true);
                    return t;
                }
        );
        // With ten folders the pool has four threads and the other six tasks wait in its queue;
        // with two folders it has two threads.
        for (FolderMapping folder : syncConfig.getFolders()) {
            pool.submit(() -> {
                syncExecutor.push(folder);
                if (folder.isBidirectional()) {
                    syncExecutor.pull(folder);
                }
            });
        }
        // Shutdown lets queued tasks finish but does not wait for them, so this method returns
        // before the syncs are done.
        pool.shutdown();
    }

    @Override
    public boolean syncPath(FolderMapping folder, String relativePath, boolean isDirectory) {
        return syncExecutor.syncPath(folder, relativePath, isDirectory);
    }

    public boolean isPaused() {
        return paused.get();
    }
}
