// Stand-in for the OkHttp 2 fork's OkHttpClient (not served): only the members this app calls. Each call runs through an okhttp3
// client made from these settings and the request's own ones (timeouts, fixed host address, no retry); TLS uses okhttp3's
// default socket factory and trust manager (the JVM's, so javax.net.ssl.trustStore applies). The app's network interceptors run
// as okhttp3 network interceptors.
package com.squareup.okhttp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.connection.Exchange;
import okhttp3.internal.http.RealInterceptorChain;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public class OkHttpClient {
    /** Shared so that every client uses one dispatcher, socket factory and trust manager. */
    private static final okhttp3.OkHttpClient BASE = new okhttp3.OkHttpClient();
    /** Connect timeout, and read and write timeouts for requests that set none of their own. */
    private static final long DEFAULT_TIMEOUT_MS = 10_000;

    private final List<Interceptor> networkInterceptors = new ArrayList<>();
    private ConnectionPool connectionPool;
    private long connectTimeoutMs = DEFAULT_TIMEOUT_MS;
    private List<okhttp3.Protocol> protocols = Arrays.asList(okhttp3.Protocol.HTTP_2, okhttp3.Protocol.HTTP_1_1);

    public OkHttpClient() {
    }

    /** The live list of network interceptors; add to it before making calls. */
    public List<Interceptor> networkInterceptors() {
        return networkInterceptors;
    }

    public void setConnectionPool(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    public ConnectionPool getConnectionPool() {
        return connectionPool != null ? connectionPool : ConnectionPool.getDefault();
    }

    public void setConnectTimeout(long timeout, TimeUnit unit) {
        this.connectTimeoutMs = unit.toMillis(timeout);
    }

    /** SPDY/3 is offered as HTTP/2; HTTP/1.1 is always kept as the fallback okhttp3 requires. */
    public void setProtocols(List<Protocol> protocols) {
        List<okhttp3.Protocol> ok = new ArrayList<>();
        for (Protocol p : protocols) {
            if (p != Protocol.HTTP_1_0 && !ok.contains(p.okProtocol)) ok.add(p.okProtocol);
        }
        if (!ok.contains(okhttp3.Protocol.HTTP_1_1)) ok.add(okhttp3.Protocol.HTTP_1_1);
        this.protocols = Collections.unmodifiableList(ok);
    }

    public Call newCall(Request request) {
        return new Call(this, request);
    }

    /** Cancels this client's calls in flight whose request carries this tag. */
    public void cancel(Object tag) {
        List<okhttp3.Call> calls = new ArrayList<>(BASE.dispatcher().runningCalls());
        calls.addAll(BASE.dispatcher().queuedCalls());
        for (okhttp3.Call okCall : calls) {
            Call call = okCall.request().tag(Call.class);
            if (call != null && call.client() == this && Objects.equals(tag, call.request().tag())) okCall.cancel();
        }
    }

    okhttp3.OkHttpClient okHttpClientFor(Request request) {
        ConnectionPool pool = getConnectionPool();
        okhttp3.OkHttpClient.Builder b = BASE.newBuilder()
                .connectionPool(pool.delegate)
                .protocols(protocols)
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(clamp(request.readTimeoutMs >= 0 ? request.readTimeoutMs : DEFAULT_TIMEOUT_MS), TimeUnit.MILLISECONDS)
                .writeTimeout(clamp(request.writeTimeoutMs >= 0 ? request.writeTimeoutMs : DEFAULT_TIMEOUT_MS), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(!request.dontRetry);
        if (request.hostIP != null) b.dns(new FixedAddressDns(request.hostIP));
        for (Interceptor interceptor : new ArrayList<>(networkInterceptors)) {
            b.addNetworkInterceptor(new InterceptorAdapter(interceptor));
        }
        b.addNetworkInterceptor(new ExchangeWatcher(pool));
        return b.build();
    }

    private static long clamp(long ms) {
        return Math.min(ms, Integer.MAX_VALUE);
    }

    /** Resolves every host to one address. Equal for equal addresses, so okhttp3 can reuse pooled connections. */
    private static final class FixedAddressDns implements okhttp3.Dns {
        private final InetAddress address;

        FixedAddressDns(InetAddress address) {
            this.address = address;
        }

        @Override public List<InetAddress> lookup(String hostname) {
            return Collections.singletonList(address);
        }

        @Override public boolean equals(Object o) {
            return o instanceof FixedAddressDns && ((FixedAddressDns) o).address.equals(address);
        }

        @Override public int hashCode() {
            return address.hashCode();
        }
    }

    /** Runs one of the app's interceptors inside okhttp3's network chain. */
    private static final class InterceptorAdapter implements okhttp3.Interceptor {
        private final Interceptor interceptor;

        InterceptorAdapter(Interceptor interceptor) {
            this.interceptor = interceptor;
        }

        @Override public okhttp3.Response intercept(final okhttp3.Interceptor.Chain chain) throws IOException {
            final Call call = chain.request().tag(Call.class);
            if (call == null) throw new IllegalStateException("request was not made by a com.squareup.okhttp.Call");
            final Request request = call.request().withNetworkForm(chain.request());
            Response response = interceptor.intercept(new Interceptor.Chain() {
                @Override public Request request() {
                    return request;
                }

                @Override public Response proceed(Request next) throws IOException {
                    return new Response(next, chain.proceed(next.toOkHttp3(call)));
                }

                @Override public Connection connection() {
                    okhttp3.Connection c = chain.connection();
                    return c == null ? null : new Connection(c);
                }
            });
            if (response == null) throw new NullPointerException("interceptor " + interceptor + " returned null");
            return response.toOkHttp3(chain.request());
        }
    }

    /**
     * Innermost network interceptor: hands the exchange codec to the Call (for request trailers) and records when bytes
     * last arrived on each connection (ConnectionPool.getListofLastFrameTsInMsOnAllConnections).
     */
    private static final class ExchangeWatcher implements okhttp3.Interceptor {
        private final ConnectionPool pool;

        ExchangeWatcher(ConnectionPool pool) {
            this.pool = pool;
        }

        @Override public okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
            Call call = chain.request().tag(Call.class);
            if (call != null) call.onExchange(codecOf(chain));
            final okhttp3.Connection connection = chain.connection();
            okhttp3.Response response = chain.proceed(chain.request());
            pool.touch(connection);
            okhttp3.ResponseBody body = response.body();
            if (body == null || connection == null) return response;
            BufferedSource watched = Okio.buffer(new ForwardingSource(body.source()) {
                @Override public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    if (read > 0) pool.touch(connection);
                    return read;
                }
            });
            return response.newBuilder()
                    .body(okhttp3.ResponseBody.create(watched, body.contentType(), body.contentLength()))
                    .build();
        }

        private static Object codecOf(okhttp3.Interceptor.Chain chain) {
            if (!(chain instanceof RealInterceptorChain)) return null;
            try {
                Exchange exchange = ((RealInterceptorChain) chain).getExchange$okhttp();
                if (exchange == null) return null;
                Field f = Exchange.class.getDeclaredField("codec");
                f.setAccessible(true);
                return f.get(exchange);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
    }
}
