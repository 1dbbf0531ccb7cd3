package com.norvibex.lanvodex.System;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application's internal background pool (LanvodexApplication.getInternalService()): a fixed
 * set of worker threads over an unbounded FIFO queue. Logout shuts it down; the next
 * getInternalService() call builds a new one.
 */
public class LanvodexExecutorService extends ThreadPoolExecutor {

    private static final int POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());
    private static final long KEEP_ALIVE_SECONDS = 60L;

    public LanvodexExecutorService() {
        super(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new WorkerThreadFactory());
    }

    /** Number of tasks waiting in the queue for a free worker. */
    public int getActiveQueueSize() {
        return getQueue().size();
    }

    private static final class WorkerThreadFactory implements ThreadFactory {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "LanvodexExecutorService-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
