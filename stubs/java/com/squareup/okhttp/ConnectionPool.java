// Stand-in for the OkHttp 2 fork's ConnectionPool (not served): only the members this app calls, over an okhttp3 ConnectionPool.
// The per-connection views (HTTP/2 or not, PING) read okhttp3 4.12's pooled RealConnections.
package com.squareup.okhttp;

import com.squareup.okhttp.internal.spdy.Ping;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.RealConnectionPool;
import okhttp3.internal.http2.Http2Connection;

public final class ConnectionPool {
    private static final ConnectionPool DEFAULT = new ConnectionPool(new okhttp3.ConnectionPool());
    /** A PING worker still waiting after this long is interrupted (its connection is dead). */
    private static final long PING_GIVE_UP_SECONDS = 60;
    private static final ScheduledExecutorService PING_WATCHDOG = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "OkHttp ping watchdog");
        t.setDaemon(true);
        return t;
    });

    final okhttp3.ConnectionPool delegate;
    /** Wall-clock time (ms) at which bytes last arrived on each connection. */
    private final Map<okhttp3.Connection, Long> lastFrameMs = Collections.synchronizedMap(new WeakHashMap<>());

    private ConnectionPool(okhttp3.ConnectionPool delegate) {
        this.delegate = delegate;
    }

    public static ConnectionPool getDefault() {
        return DEFAULT;
    }

    public int getConnectionCount() {
        return delegate.connectionCount();
    }

    public int getHttpConnectionCount() {
        int n = 0;
        for (RealConnection c : connections()) if (!c.isMultiplexed$okhttp()) n++;
        return n;
    }

    /** HTTP/2 connections (the fork's SPDY connections). */
    public int getSpdyConnectionCount() {
        return getMultiplexedConnectionCount();
    }

    public int getMultiplexedConnectionCount() {
        int n = 0;
        for (RealConnection c : connections()) if (c.isMultiplexed$okhttp()) n++;
        return n;
    }

    public boolean hasActiveConnections() {
        return delegate.connectionCount() > 0;
    }

    /** Closes and removes the idle connections; connections carrying a call are closed when it ends. */
    public void evictAll() {
        delegate.evictAll();
    }

    /** Sends a PING on each open HTTP/2 connection; each Ping reports its own round trip. HTTP/1.1 connections have no PING. */
    public List<Ping> executePingOnAllConnections() {
        List<Ping> pings = new ArrayList<>();
        for (final RealConnection c : connections()) {
            final Http2Connection http2 = http2ConnectionOf(c);
            if (http2 == null || c.getNoNewExchanges()) continue;
            final Ping ping = new Ping();
            ping.send();
            final Thread worker = new Thread(() -> {
                try {
                    http2.writePingAndAwaitPong();
                    ping.receive();
                    touch(c);
                } catch (InterruptedException | RuntimeException e) {
                    ping.cancel();
                }
            }, "OkHttp ping " + c.route().socketAddress());
            worker.setDaemon(true);
            worker.start();
            PING_WATCHDOG.schedule(worker::interrupt, PING_GIVE_UP_SECONDS, TimeUnit.SECONDS);
            pings.add(ping);
        }
        return pings;
    }

    /** For each pooled connection, the time (ms since the epoch) at which bytes last arrived on it. */
    public List<Long> getListofLastFrameTsInMsOnAllConnections() {
        List<Long> result = new ArrayList<>();
        for (RealConnection c : connections()) {
            Long ts = lastFrameMs.get(c);
            if (ts != null) result.add(ts);
        }
        return result;
    }

    void touch(okhttp3.Connection connection) {
        if (connection != null) lastFrameMs.put(connection, System.currentTimeMillis());
    }

    @SuppressWarnings("unchecked")
    private List<RealConnection> connections() {
        try {
            RealConnectionPool real = delegate.getDelegate$okhttp();
            Field f = RealConnectionPool.class.getDeclaredField("connections");
            f.setAccessible(true);
            return new ArrayList<>((Collection<RealConnection>) f.get(real));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Collections.emptyList();
        }
    }

    private static Http2Connection http2ConnectionOf(RealConnection c) {
        try {
            Field f = RealConnection.class.getDeclaredField("http2Connection");
            f.setAccessible(true);
            return (Http2Connection) f.get(c);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @Override public String toString() {
        return "ConnectionPool{connections=" + delegate.connectionCount() + ", idle=" + delegate.idleConnectionCount() + '}';
    }
}
