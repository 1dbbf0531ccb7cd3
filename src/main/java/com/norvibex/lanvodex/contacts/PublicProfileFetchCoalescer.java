package com.norvibex.lanvodex.contacts;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Batching / debounce / rate-governance logic for public profile fetches.
 * Holds the pending-user-id set, the debounced flush scheduler, and a
 * one-minute sliding window of submissions, and submits chunks of user ids
 * to a {@link Sink} once a flush fires.
 *
 * <p>Thread safety: {@link #enqueue} and the debounce/flush bookkeeping
 * are mutually synchronized on {@code this}; the {@link Sink} is invoked
 * <em>outside</em> that lock so a slow / blocking sink cannot stall
 * {@code enqueue} or a subsequent flush. Every
 * {@link #scheduleFlushLocked(long)} bumps a monotonic
 * {@code flushGeneration} under the lock and each flush re-checks it, so a
 * flush task that was cancelled or superseded does nothing.
 */
final class PublicProfileFetchCoalescer {

    /** Minimal clock seam so tests can drive time deterministically. */
    interface Clock {
        long nowMs();
    }

    /** Downstream consumer of a flushed batch. */
    interface Sink {
        /**
         * Submit one batch of user ids for fetching.
         *
         * <p>Called <em>outside</em> the coalescer's intrinsic lock (on the
         * flush thread), so an implementation may block without stalling
         * concurrent {@link #enqueue} calls. A {@link RuntimeException} thrown
         * here is caught in {@link #flush}: it is reported and the batch is
         * re-queued for the next flush cycle.
         */
        void submit(@NonNull List<String> userIds);
    }

    private static final RVLog logger = new RVLog(PublicProfileFetchCoalescer.class.getSimpleName());
    private static final long RATE_WINDOW_MS = TimeUnit.MINUTES.toMillis(1L);

    private final ScheduledExecutorService scheduler;
    private final Clock clock;
    private final Sink sink;
    private final long windowMs;
    private final int maxPerMinute;
    private final int batchSize;

    @GuardedBy("this")
    private final LinkedHashSet<String> pending = new LinkedHashSet<>();
    @GuardedBy("this")
    private final ArrayDeque<Long> recentSubmissions = new ArrayDeque<>();
    @GuardedBy("this")
    private long flushGeneration;
    @GuardedBy("this")
    private boolean flushScheduled;
    @GuardedBy("this")
    private long flushDueAtMs;
    @GuardedBy("this")
    private ScheduledFuture<?> scheduledFlush;

    PublicProfileFetchCoalescer(
            @NonNull ScheduledExecutorService scheduler,
            @NonNull Clock clock,
            @NonNull Sink sink,
            long windowMs,
            int maxPerMinute,
            int batchSize
    ) {
        this.scheduler = scheduler;
        this.clock = clock;
        this.sink = sink;
        // Clamped so a negative window means flushing now, and the rate limit and batch size are
        // always at least 1.
        this.windowMs = Math.max(0L, windowMs);
        this.maxPerMinute = Math.max(1, maxPerMinute);
        this.batchSize = Math.max(1, batchSize);
    }

    /** Enqueue a collection of user ids for a debounced public-profile fetch. */
    void enqueue(@NonNull Collection<String> userIds) {
        synchronized (this) {
            for (String userId : userIds) {
                // Null and empty ids are dropped. Duplicates collapse, and first-insertion order
                // is kept.
                if (userId != null && !userId.isEmpty()) {
                    pending.add(userId);
                }
            }

            if (pending.isEmpty()) {
                return;
            }

            // A full batch flushes at once. Otherwise the flush waits windowMs to collect more
            // ids.
            long delayMs = pending.size() >= batchSize ? 0L : windowMs;
            scheduleFlushLocked(delayMs);
        }
    }

    /** @return the current pending-set size (test/observability seam). */
    @VisibleForTesting
    int pendingCount() {
        synchronized (this) {
            return pending.size();
        }
    }

    @GuardedBy("this")
    private void scheduleFlushLocked(long delayMs) {
        long nowMs = clock.nowMs();
        long requestedDueAt = nowMs + delayMs;
        // An already scheduled flush is only moved earlier, never later. For example, a flush due
        // at 1000 stays put for a request due at 1200 but moves to 800.
        if (flushScheduled && requestedDueAt >= flushDueAtMs) {
            return;
        }

        final long generation = ++flushGeneration;

        Future<?> previousFlush = scheduledFlush;
        if (previousFlush != null) {
            // cancel(false) does not interrupt a running flush. The generation bump above makes
            // any stale task return early.
            previousFlush.cancel(false);
            scheduledFlush = null;
        }

        try {
            scheduledFlush = scheduler.schedule(
                    () -> {
                        flush(generation);
                    },
                    delayMs,
                    TimeUnit.MILLISECONDS
            );
            flushScheduled = true;
            flushDueAtMs = requestedDueAt;
        } catch (RejectedExecutionException e) {
            // Pending ids are kept. The next enqueue or requeue tries to schedule again.
            flushScheduled = false;
        }
    }

    private void flush(long generation) {
        List<List<String>> batchesToSubmit = new ArrayList<>();

        synchronized (this) {
            if (generation != flushGeneration) {
                return;
            }

            // Cleared before any reschedule below, so scheduleFlushLocked does not skip it.
            flushScheduled = false;
            scheduledFlush = null;

            if (pending.isEmpty()) {
                return;
            }

            long flushAtMs = clock.nowMs();
            // Drop submissions that have left the rate window.
            while (!recentSubmissions.isEmpty() && recentSubmissions.peekFirst() <= flushAtMs - RATE_WINDOW_MS) {
                recentSubmissions.pollFirst();
            }

            int availableSlots = maxPerMinute - recentSubmissions.size();
            if (availableSlots <= 0) {
                // Never empty here, because maxPerMinute is at least 1. The +1 lands strictly past
                // the window edge. With the oldest entry at 10000 and now at 40000, the wait is
                // 30001 ms.
                long nextSlotAtMs = recentSubmissions.peekFirst() + RATE_WINDOW_MS;
                scheduleFlushLocked(Math.max(1L, nextSlotAtMs - flushAtMs + 1L));
                return;
            }

            Iterator<String> iterator = pending.iterator();
            // Each batch uses one slot. With batchSize 50, 120 pending ids and 2 slots, two
            // batches of 50 go out and 20 ids wait.
            while (availableSlots > 0 && iterator.hasNext()) {
                List<String> batch = new ArrayList<>(Math.min(batchSize, pending.size()));
                while (batch.size() < batchSize && iterator.hasNext()) {
                    batch.add(iterator.next());
                    iterator.remove();
                }
                batchesToSubmit.add(batch);
                recentSubmissions.addLast(flushAtMs);
                availableSlots--;
            }

            if (!pending.isEmpty()) {
                // At least one submission was just recorded, so peekFirst is non-null.
                long nextSlotAtMs = recentSubmissions.peekFirst() + RATE_WINDOW_MS;
                scheduleFlushLocked(Math.max(1L, nextSlotAtMs - flushAtMs + 1L));
            }
        }

        for (List<String> batch : batchesToSubmit) {
            try {
                sink.submit(batch);
            } catch (RuntimeException e) {
                // The failed batch still counts against the rate window.
                ErrorReporter.report(e);
                requeue(batch);
            }
        }
    }

    private void requeue(@NonNull List<String> userIds) {
        synchronized (this) {
            // Ids already pending keep their position. The others go to the end of the order.
            pending.addAll(userIds);
            scheduleFlushLocked(windowMs);
        }
    }

    /** Reset all coalescer state and cancel any scheduled flush. */
    void clear() {
        synchronized (this) {
            pending.clear();
            recentSubmissions.clear();
            flushScheduled = false;
            flushDueAtMs = 0L;
            // Makes any queued or running flush return without submitting.
            ++flushGeneration;
            Future<?> previousFlush = scheduledFlush;
            if (previousFlush != null) {
                previousFlush.cancel(false);
                scheduledFlush = null;
            }
        }
    }
}
