package com.norvibex.lanvodex.Network

import android.os.Looper

import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.internal.StabilityInferred

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Gate that holds reconnect attempts until it is opened.
 *
 * All operations are thread-safe via ReentrantLock.
 */
@StabilityInferred(parameters = 0)
class ReconnectHoldGate @JvmOverloads constructor(
    private val isMainThread: () -> Boolean = { Looper.getMainLooper().isCurrentThread },
) {

    private val lock = ReentrantLock()
    // Waiters park on this condition and are woken by open().
    private val opened = lock.newCondition()

    // Volatile so isOpen and the fast path in awaitOpen can read it without the lock.
    @Volatile
    private var open: Boolean = true

    fun isOpen(): Boolean = open

    fun close() = lock.withLock {
        open = false
    }

    fun open() = lock.withLock {
        open = true
        // Wakes every blocked waiter, not just one.
        opened.signalAll()
    }

    /**
     * Wait for the gate to open, up to [timeoutMs] milliseconds.
     * Returns immediately if already open. Returns false on timeout.
     * Never blocks the main thread.
     * Handles spurious wakeups via a deadline loop.
     *
     * @param timeoutMs Maximum wait time in milliseconds.
     * @param nowNanos Clock used for the wait deadline. Defaults to monotonic time.
     */
    @JvmOverloads
    @Throws(InterruptedException::class)
    fun awaitOpen(
        timeoutMs: Long,
        nowNanos: () -> Long = { System.nanoTime() },
    ): Boolean {
        if (open) return true          // fast-path: already open
        if (timeoutMs <= 0L) return false
        // On the main thread this returns false rather than waiting.
        if (isMainThread()) return false  // never block the main thread

        val timeoutNs = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        // This is the start of the wait; remaining = timeout − elapsed. Example: 500 ms is
        // 500,000,000 ns, and after 200 ms, 300,000,000 ns remain.
        val startNs = nowNanos()

        lock.withLock {
            // Rechecked under the lock, so a spurious wakeup or an open() before the lock was
            // taken is handled.
            while (!open) {
                val remainingNs = timeoutNs - (nowNanos() - startNs)
                if (remainingNs <= 0L) return false
                opened.awaitNanos(remainingNs)
            }
            return true
        }
    }

    @VisibleForTesting
    fun waitersForTest(): Int = lock.withLock {
        if (lock.hasWaiters(opened)) lock.getWaitQueueLength(opened) else 0
    }
}
