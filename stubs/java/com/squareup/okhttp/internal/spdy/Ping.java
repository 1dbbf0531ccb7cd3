// Stand-in for the OkHttp 2 fork's internal.spdy.Ping (not served): one PING round trip on an HTTP/2 connection.
package com.squareup.okhttp.internal.spdy;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class Ping {
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile long sentNs = -1;
    private volatile long receivedNs = -1;

    public Ping() {
    }

    public void send() {
        if (sentNs != -1) throw new IllegalStateException("already sent");
        sentNs = System.nanoTime();
    }

    public void receive() {
        if (receivedNs != -1 || sentNs == -1) throw new IllegalStateException();
        receivedNs = System.nanoTime();
        latch.countDown();
    }

    public void cancel() {
        if (receivedNs != -1 || sentNs == -1) throw new IllegalStateException();
        receivedNs = sentNs - 1;
        latch.countDown();
    }

    /**
     * Waits up to the timeout for the PONG. Returns the round trip in nanoseconds, -1 if the ping
     * was cancelled (its connection failed), or -2 if no PONG came in time.
     */
    public long roundTripTime(long timeout, TimeUnit unit) throws InterruptedException {
        if (latch.await(timeout, unit)) {
            return receivedNs - sentNs;
        }
        return -2;
    }
}
