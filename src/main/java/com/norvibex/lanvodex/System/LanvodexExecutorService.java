package com.norvibex.lanvodex.System;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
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

    /** Tasks waiting per key; a key is present while a worker is running that key's tasks. */
    private final Map<String, ArrayDeque<Runnable>> keyedTasks = new HashMap<>();

    public LanvodexExecutorService() {
        super(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new WorkerThreadFactory());
    }

    /**
     * Runs task on the pool after every task submitted earlier under the same key: tasks that share
     * a key run one at a time in submission order, tasks under different keys run in parallel.
     */
    public Future<?> processTask(String key, Runnable task) {
        FutureTask<Object> future = new FutureTask<>(task, null);
        boolean startWorker;
        synchronized (keyedTasks) {
            ArrayDeque<Runnable> pending = keyedTasks.get(key);
            startWorker = pending == null;
            if (startWorker) {
                pending = new ArrayDeque<>();
                keyedTasks.put(key, pending);
            }
            pending.add(future);
        }
        if (startWorker) {
            execute(() -> runKeyedTasks(key));
        }
        return future;
    }

    private void runKeyedTasks(String key) {
        while (true) {
            Runnable next;
            synchronized (keyedTasks) {
                next = keyedTasks.get(key).poll();
                if (next == null) {
                    keyedTasks.remove(key);
                    return;
                }
            }
            next.run();
        }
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
