/*
 * Delays work per key on one shared scheduler thread: each debounce call cancels the key's waiting
 * task and schedules a new one delayMs later, so only the last task in a burst runs. The pending
 * map is shared between callers and that thread. An entry is added under compute and removed by
 * the task itself when it finishes, and isDirty reads that map.
 */
package com.welralix.domain.service;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a task once per key, delayMs after the last debounce call for that key.
 * A new call for the same key replaces the pending task; different keys are independent.
 */
public class Debouncer {

    private static final Logger log = LoggerFactory.getLogger(Debouncer.class);

    private final long delayMs;
    private final ScheduledExecutorService scheduler;
    /** Keys with a task that has not finished running yet. */
    private final ConcurrentHashMap<String, Pending> pending = new ConcurrentHashMap<>();

    public Debouncer(long delayMs) {
        this.delayMs = delayMs;
        // One daemon thread runs every task in turn, so tasks never overlap, and an idle scheduler
        // does not keep the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "debouncer");
            t.setDaemon(true);
            return t;
        });
    }

    public void debounce(String key, Runnable task) {
        // compute runs atomically for the key, so two concurrent calls cannot both schedule.
        // Example with delayMs 500: calls at 0 ms and 300 ms leave one task, which runs at 800 ms.
        // cancel(false) does not interrupt a task that is already running.
        pending.compute(key, (k, previous) -> {
            if (previous != null) previous.future.cancel(false);
            Pending next = new Pending(k, task);
            next.future = scheduler.schedule(next, delayMs, TimeUnit.MILLISECONDS);
            return next;
        });
    }

    /** True from a debounce call for the key until its task has run. */
    public boolean isDirty(String key) {
        return pending.containsKey(key);
    }

    public void cancelAll() {
        // remove(key, p) succeeds only if the entry is still p, so an entry that a new debounce
        // call replaced meanwhile is neither removed nor cancelled.
        pending.forEach((key, p) -> {
            if (pending.remove(key, p)) p.future.cancel(false);
        });
    }

    public void shutdown() {
        cancelAll();
        scheduler.shutdownNow();
    }

    private final class Pending implements Runnable {
        private final String key;
        private final Runnable task;
        private volatile ScheduledFuture<?> future;

        Pending(String key, Runnable task) {
            this.key = key;
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (RuntimeException e) {
                // Caught so that one failing task does not hide the error or affect later ones.
                log.error("Debounced task for {} failed: {}", key, e.getMessage(), e);
            } finally {
                // Only this task's own entry is cleared; a newer call for the key stays dirty.
                pending.remove(key, this);
            }
        }
    }
}
