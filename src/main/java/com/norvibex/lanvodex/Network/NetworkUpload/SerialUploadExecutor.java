/*
 * Runs upload tasks for one key strictly one at a time, in arrival order, on a shared scheduled
 * pool. execute adds a task and, if nothing is in flight, schedules the queue head. LaneRun runs
 * that head and, once it finishes, either reschedules itself after the retry delay the task
 * returns, leaving the head queued, or removes the head and schedules the next one. When the queue
 * drains, the executor marks itself retired and notifies the idle listener, after which execute
 * refuses new tasks. The fields queue, isRunning and retired are guarded by this object's monitor.
 */
package com.norvibex.lanvodex.Network.NetworkUpload;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.ArrayDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Lane-local FIFO with single in-flight execution.
 *
 * <p>
 * Each instance owns exactly one key and never runs tasks concurrently.
 */
final class SerialUploadExecutor {
    private static final RVLog logger =
            new RVLog("SerialUploadExecutor");

    interface PoolProvider {
        @NonNull
        ScheduledExecutorService get();
    }
    
    interface IdleListener {
        void onIdle(@NonNull SerialUploadExecutor executor);
    }
    
    @NonNull
    private final String key;
    @NonNull
    private final PoolProvider pool;
    @NonNull
    private final IdleListener idleListener;
    private final ArrayDeque<TaskWrapper> queue;
    private boolean isRunning;
    /**
     * Set once the queue drains and never cleared, so a retired instance accepts no further tasks.
     */
    private boolean retired;

    SerialUploadExecutor(@NonNull String key,
                         @NonNull PoolProvider pool,
                         @NonNull IdleListener idleListener) {
        this.queue = new ArrayDeque<>();
        this.key = key;
        this.pool = pool;
        this.idleListener = idleListener;
    }
    
    @NonNull
    String key() {
        return key;
    }
    
    /**
     * Returns false only for a retired lane. The delay applies to the first attempt of this task
     * and counts from when the task reaches the head, not from when it is enqueued.
     */
    boolean execute(@NonNull Runnable task, long immediateDelayMs) {
        synchronized (this) {
            if (retired) {
                return false;
            }
            queue.add(new TaskWrapper(task, immediateDelayMs));
            if (!isRunning) {
                scheduleNextLocked();
            }
            return true;
        }
    }
    
    boolean isIdle() {
        synchronized (this) {
            return queue.isEmpty() && !isRunning;
        }
    }
    
    @VisibleForTesting
    int queuedCount() {
        synchronized (this) {
            return queue.size();
        }
    }
    
    private void scheduleNextLocked() {
        TaskWrapper next = queue.peek();
        if (next == null) {
            isRunning = false;
            retired = true;
            // Called while this monitor is still held, so the listener runs inside the lock.
            idleListener.onIdle(this);
            return;
        }
        isRunning = true;
        scheduleLocked(new LaneRun(next), next.delayMs);
    }

    private void scheduleLocked(@NonNull LaneRun runnable, long delayMs) {
        if (submit(runnable, delayMs)) {
            return;
        }
        logger.info("SerialUploadExecutor lane "
                + key + " retrying schedule against a fresh pool");
        // Calls pool.get() again, so a provider that has replaced its pool can supply a different
        // one.
        if (submit(runnable, delayMs)) {
            return;
        }
        // After both submits fail, the head stays queued with nothing in flight; the next execute
        // call sees isRunning false and tries to schedule it again.
        isRunning = false;
        logger.error("SerialUploadExecutor: failed scheduling task key="
                + key + " delayMs=" + delayMs + " after retry");
        ErrorReporter.report(new Exception(
                "SerialUploadExecutor: failed scheduling task key="
                        + key + " delayMs=" + delayMs));
    }

    private boolean submit(@NonNull LaneRun runnable, long delayMs) {
        try {
            // A delay of zero or less runs the task as soon as a pool thread is free; for example,
            // delayMs -5 goes to execute.
            if (delayMs > 0) {
                pool.get().schedule(runnable, delayMs,
                        TimeUnit.MILLISECONDS);
            } else {
                pool.get().execute(runnable);
            }
            return true;
        } catch (Throwable throwable) {
            logger.error("SerialUploadExecutor: schedule attempt failed key="
                            + key
                            + " delayMs="
                            + delayMs
                            + " reason="
                            + throwable);
            return false;
        }
    }
    
    private static final class TaskWrapper {
        private final Runnable task;
        private final long delayMs;
        
        private TaskWrapper(@NonNull Runnable task, long delayMs) {
            this.task = task;
            this.delayMs = delayMs;
        }
    }

    private final class LaneRun implements Runnable {
        private final TaskWrapper wrapper;

        LaneRun(@NonNull TaskWrapper wrapper) {
            this.wrapper = wrapper;
        }

        @Override
        public void run() {
            // Stays NO_RETRY for a plain Runnable or when the task throws, so both cases dequeue
            // the head.
            long retryDelayMs = RetryAwareRunnable.NO_RETRY;
            try {
                if (wrapper.task instanceof RetryAwareRunnable) {
                    retryDelayMs =
                            ((RetryAwareRunnable) wrapper.task)
                                    .runAttempt();
                } else {
                    wrapper.task.run();
                }
            } catch (Throwable throwable) {
                logger.error("SerialUploadExecutor: task threw key=" + key + " reason=" + throwable);
                ErrorReporter.report(
                        new Exception("SerialUploadExecutor: task threw key=" + key, throwable));
            } finally {
                synchronized (SerialUploadExecutor.this) {
                    // Any non-negative value retries. A runAttempt result of 5000 reschedules this
                    // same LaneRun in 5 s with the head still queued, 0 reruns it at once, and -1
                    // polls it off and moves on.
                    if (retryDelayMs >= 0) {
                        logger.info("SerialUploadExecutor lane " + key + " head retries in " + retryDelayMs + "ms without holding a pool thread");
                        scheduleLocked(this, retryDelayMs);
                    } else {
                        queue.poll();
                        scheduleNextLocked();
                    }
                }
            }
        }
    }
}
