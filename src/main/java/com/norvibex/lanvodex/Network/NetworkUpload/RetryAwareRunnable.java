package com.norvibex.lanvodex.Network.NetworkUpload;

/**
 * Extension for tasks that can retry without occupying a pool thread to sleep.
 */
public interface RetryAwareRunnable extends Runnable {
    /** Terminal success/failure; dequeue and advance the lane. */
    long NO_RETRY = -1L;
    
    /**
     * Runs one attempt.
     *
     * @return {@link #NO_RETRY}, or the number of milliseconds to wait before retrying.
     */
    long runAttempt();
}
