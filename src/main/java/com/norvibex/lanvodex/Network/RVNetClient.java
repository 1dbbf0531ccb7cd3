/*
 * Sends requests to the server and reports their outcomes to SessionManager. A request runs on a
 * worker pool, or inline when it is synchronous and off the main thread. It goes either to an
 * OkHttp client speaking SPDY/3 or to the HTTP/2 transport. processInput then scans its response
 * body, emitting each CRLF-terminated JSON object or forwarding binary chunks. Server pushes
 * arriving on the SPDY connections are parsed the same way on a second pool. A scheduled keepalive
 * PINGs the pooled connections and tells SessionManager when they stop answering. initRVNetClient
 * must run before any request is built, since it creates both clients.
 */
package com.norvibex.lanvodex.Network;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.norvibex.lanvodex.Analytics.LanvodexMetrics;
import com.norvibex.lanvodex.AudioControl.AudioCache;
import com.norvibex.lanvodex.AudioControl.AudioMessageCache;
import com.norvibex.lanvodex.AudioControl.Record.HeaderPlusBodyUploadInputStream;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.http2.Http2NetClient;
import com.norvibex.lanvodex.Network.http2.Http2RequestBodies;
import com.norvibex.lanvodex.Network.http2.Http2Routing;
import com.norvibex.lanvodex.Network.http2.Http2Transport;
import com.norvibex.lanvodex.Network.http2.Http2UpdatesChannel;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.System.LanvodexApplicationInterface;
import com.norvibex.lanvodex.Utils.ByteArrayList;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.PushObserver;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.internal.spdy.Ping;
import com.squareup.okhttp.internal.spdy.SpdyStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Deflater;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RVNetClient {
    /**
     * Read and write timeouts of 30,000 ms apply to a request whose own socket timeout is zero or
     * negative; getRequestBuilder and the HTTP/2 paths fall back to them.
     */
    final private static long DEFAULT_READ_TIMEOUT = 30000;
    final private static long DEFAULT_WRITE_TIMEOUT = 30000;
    /**
     * The ERR_ codes are all negative, so they cannot clash with HTTP status codes passed through
     * the same didFailWithError code argument; descriptionFromErrorCode turns several of them into
     * text.
     */
    public final static int ERR_PUSH_OBSERVER_SOCKET_EXCEPTION = -12;


    /**
     * The SPDY client's connect timeout reuses the 30,000 ms default read timeout.
     */
    static final long JOIN_LANVODEX_CONNECT_TIMEOUT = DEFAULT_READ_TIMEOUT;
    final private static String SSL_KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
    /**
     * pingLanvodex waits up to this many seconds for each connection's PING, one connection after
     * another.
     */
    private static final int PING_TIMEOUT_IN_SECONDS = 5;
    /**
     * Handshake timeout in milliseconds for the SSL socket factory, 60 * 1000 = 60,000 ms.
     */
    public final static int SSL_HANDSHAKE_TIMEOUT = 60 * 1000; //60 seconds
    public final static int ERR_UNKNOWN = -1;
    public final static int ERR_SOCKET_TIMEOUT = -2;
    public final static int ERR_CONNECTION_TIMEOUT = -4;
    public final static int ERR_CONNECT_FAILED = -5;
    public final static int ERR_SOCKET_EXCEPTION = -7;
    public final static int ERR_SSL_EXCEPTION = -8;
    public final static int ERR_SSL_HANDSHAKE_EXCEPTION = -9;
    public final static int ERR_INPUT_STREAM_NOT_FOUND = -10;
    public final static int ERR_CACHE_CORRUPT = -11;
    public final static int ERR_STREAM_CANCEL_EXCEPTION = -13;
    /**
     * Scan modes read by processInput: JSON splits the body into CRLF-terminated objects, BINARY
     * forwards raw chunks, and JSON_THEN_BINARY starts as JSON and switches once the request's own
     * mode becomes BINARY.
     */
    public static final int SCAN_MODE_JSON = 0;
    public static final int SCAN_MODE_BINARY = 1;
    public static final int SCAN_MODE_JSON_THEN_BINARY = 2;
    /**
     * CRLF placed between the JSON header and the media bytes of an upload; the same two bytes end
     * each JSON object that lookForObjectBoundary looks for.
     */
    private static final byte[] BODY_SEPARATOR_BYTES = {(byte) '\r', (byte) '\n'};

    public static final int ERR_INCOMPLETE_BODY = -14;
    /**
     * The audio body writer compares elapsed time against half of this value, 500 ms.
     */
    private static final int BROADCAST_UPLOAD_STATUS_INTERVAL = 1000;
    /**
     * Posted as raw JSON, in the same way as join_lanvodex and the key endpoints, on both the SPDY
     * and HTTP/2 paths.
     */
    private static final String AGE_SIGNALS_URI = "/datadeletion/age_signals/1";

    static private RVLog logger = new RVLog("RVNetClient");
    /**
     * Five non-daemon worker threads for dispatched requests; the "name-N :  " pattern matters
     * because updateThreadName keeps everything up to ": " and replaces the rest.
     */
    private static ExecutorService dispatchExecutor = Executors.newFixedThreadPool(5, new ThreadFactory() {
        int num = 0;

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("RVNetClientThread-" + num++ + " :  ");
            t.setDaemon(false);
            return t;
        }
    });
    /**
     * Static and lazily created, so it is shared by whichever instance exists; destroy shuts it
     * down and nulls it, and the next startKeepalive or initRVNetClient builds a new one.
     */
    private static ScheduledExecutorService keepaliveExecutor;
    /**
     * Written by callers of start/stopKeepalive and read on the keepalive thread, hence volatile.
     */
    private volatile boolean keepaliveEnabled = false;
    /**
     * Handle of the next scheduled tick; each tick replaces it when it reschedules itself.
     */
    private volatile ScheduledFuture<?> keepaliveTask;
    /**
     * Counts the ALIVE and DEAD ticks since the last start; SKIP ticks are not counted, and the
     * max-pings cap is checked against it.
     */
    private volatile int keepalivePingCount = 0;
    /**
     * Bumped on every start; a tick captures the value it was scheduled with and acts only while
     * that still matches, so ticks left over from an earlier start do nothing.
     */
    private final AtomicInteger keepaliveGeneration = new AtomicInteger(0);
    /**
     * Upper bound of 60,000 ms on the first tick's delay; startKeepalive uses the smaller of this
     * and the interval.
     */
    private static final long KEEPALIVE_INITIAL_DELAY_MS = 60 * 1000L;

    /**
     * Read timeouts for pushed streams: both /2/updates values are 310,000 ms, so the foreground
     * check in onPush picks the same number either way; pushed timelines get 60,000 ms.
     */
    private static final long PUSHED_UPDATES_READ_TIMEOUT_FG = 310 * 1000;
    /**
     * Used only by the HTTP/2 path for join_lanvodex, 60,000 ms.
     */
    private static final long HTTP2_JOIN_LANVODEX_READ_TIMEOUT = 60 * 1000L;
    private static final long PUSHED_UPDATES_READ_TIMEOUT_BG = 310 * 1000;
    private static final long PUSHED_TIMELINE_READ_TIMEOUT = 60 * 1000L;
    /**
     * 10 * 60 * 60 * 1000 ms is ten hours; on the SPDY path it is the read timeout for
     * join_lanvodex and the two key endpoints.
     */
    private static final long JOIN_LANVODEX_READ_TIMEOUT = 10 * 60 * 60 * 1000;

    /**
     * Six lower-priority worker threads that parse server-pushed streams and run the HTTP/2
     * updates stream, keeping them off the dispatch pool.
     */
    private static ExecutorService pushStreamExecutor = Executors.newFixedThreadPool(6, new ThreadFactory() {
        private int num = 0;
        public Thread newThread(@NonNull Runnable r) {
            Thread t = new Thread(r);
            t.setName("PushedStream-" + num++ + " :  ");
            t.setPriority(Thread.MIN_PRIORITY + 3); // lower thread prio since we don't care as much
            t.setDaemon(false);
            return t;
        }
    });
    /**
     * Volatile because initOkHttp can replace it on a worker thread after a 500 on join_lanvodex
     * while other threads read it.
     */
    private volatile OkHttpClient spdyClient = null;

    /**
     * Builds "code : text" for logs. For example, -5 gives "-5 : Connection failed/refused", 0
     * gives "0 : " with no text, and a code not listed, such as 500, gives "500 : Unspecified
     * error code".
     */
    public static String descriptionFromErrorCode(int code) {
        StringBuilder retStr = new StringBuilder();
        retStr.append(Integer.toString(code)).append(" : ");
        switch (code) {
            case ERR_UNKNOWN:
                retStr.append("Unknown");
                break;
            case ERR_CONNECT_FAILED:
                retStr.append("Connection failed/refused");
                break;
            case 1:
                retStr.append("Success");
                break;
            case 0:
                // no description
                break;
            case SessionManagerRequest.STATUS_QUEUED:
                retStr.append("queued");
                break;
            case SessionManagerRequest.STATUS_QUEUED_NO_SESSION:
                retStr.append("queued(no session)");
                break;
            case SessionManagerRequest.STATUS_QUEUED_OFFLINE:
                retStr.append("queued(logged out)");
                break;
            case SessionManagerRequest.STATUS_QUEUED_NO_NETWORK:
                retStr.append("queued(no network)");
                break;
            case SessionManagerRequest.STATUS_EXECUTING:
                retStr.append("in progress");
                break;
            case ERR_INPUT_STREAM_NOT_FOUND:
                retStr.append("InputStream not found");
                break;
            case ERR_CACHE_CORRUPT:
                retStr.append("Cache corrupt");
                break;
            case ERR_SSL_HANDSHAKE_EXCEPTION:
                retStr.append("SSL Exception (~SSLHandshakeException)");
                break;
            case ERR_CONNECTION_TIMEOUT:
                retStr.append("Connect timeout");
                break;
            case ERR_SOCKET_TIMEOUT:
                retStr.append("Socket r/w timeout");
                break;
            case ERR_SOCKET_EXCEPTION:
                retStr.append("Socket exception");
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                retStr.append("missing/Not found");
                break;
            case HttpURLConnection.HTTP_PARTIAL:
                retStr.append("truncated");
                break;
            default:
                retStr.append("Unspecified error code");
                break;
        }

        return retStr.toString();
    }

    /**
     * Result of one request as passed to SessionManager: code holds an HTTP status or an ERR_
     * value, msg holds the status text or the collected response body, and error starts false and
     * is set only on failure.
     */
    private static class Status {
        int code;
        String msg;
        boolean error;

        private Status(String msg, int code) {
            this.msg = msg;
            this.code = code;
        }

        public String toString () {
            return msg + " " + code;
        }
    }

    // SSL socket factory with a shared session cache.
    private static SSLSocketFactory createLanvodexSSLSocketFactory() {
        return SSLCertificateSocketFactory.getDefault(SSL_HANDSHAKE_TIMEOUT, new SSLSessionCache(LanvodexApplication.getContext()));
    }

    /**
     * Set by initRVNetClient; onPush reads it to check whether the app is in the foreground.
     */
    private LanvodexApplicationInterface lanvodexApplication;

    /**
     * Second OkHttp client that prefers HTTP/2 and falls back to HTTP/1.1; buildHttpCall uses it.
     */
    private volatile OkHttpClient httpClient;

    /**
     * Initialize the keepalive executor.
     */
    private void initKeepalive() {
        // Creates the executor only when absent. Its single daemon thread runs ticks one at a time
        // and does not keep the process alive.
        if (keepaliveExecutor == null) {
            keepaliveExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setName("OkHttp-Keepalive");
                    t.setDaemon(true);
                    return t;
                }
            });
            logger.info("KEEP_ALIVE_PING: Keepalive executor initialized");
        }
    }

    /**
     * Keepalive PING interval based on network type (WiFi vs mobile).
     * Values come from Firebase Remote Config.
     */
    private static long currentKeepaliveIntervalMs() {
        // Passes true when not on Wi-Fi, so remote config returns the mobile interval in
        // milliseconds; it is read again for every reschedule, so a network change applies from
        // the next tick.
        return FirebaseRemoteConfigManager.getConnectionKeepaliveIntervalMs(!ConnectivityListener.getInstance().isOnWifiNetwork());
    }

    /**
     * Start keepalive PINGs. The first PING follows after at most KEEPALIVE_INITIAL_DELAY_MS,
     * then PINGs continue at the network-dependent interval while the user remains logged in.
     */
    public void startKeepalive() {
        // A null preferences object counts as enabled; only an explicit false for
        // "connection_keepalive_enabled" stops the start.
        final PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
        if (preferences != null && !preferences.readBoolean("connection_keepalive_enabled", true)) {
            return;
        }
        final String userId = SessionManager.getInstance().getUserId();
        if (userId == null || userId.isEmpty()) {
            logger.info("KEEP_ALIVE_PING: No logged-in user, not starting keepalive");
            return;
        }
        if (!FirebaseRemoteConfigManager.INSTANCE.isConnectionKeepaliveEnabledForUser(userId)) {
            logger.info("KEEP_ALIVE_PING: Keepalive disabled for user " + userId + " by Firebase Remote Config");
            return;
        }

        // A restart cancels the pending tick without interrupting one already running; the
        // generation bump below makes such a running tick stale, so it neither reschedules nor
        // reports.
        if (keepaliveEnabled) {
            logger.info("KEEP_ALIVE_PING: Keepalive already running — restarting for new session");
            if (keepaliveTask != null) {
                keepaliveTask.cancel(false);
                keepaliveTask = null;
            }
        }

        if (keepaliveExecutor == null) {
            initKeepalive();
        }

        keepaliveEnabled = true;
        keepalivePingCount = 0;
        // Example: with a 300,000 ms interval the first tick runs after 60,000 ms; with a 30,000
        // ms interval it runs after 30,000 ms, because the interval is the smaller of the two.
        final int generation = keepaliveGeneration.incrementAndGet();
        final long intervalMs = currentKeepaliveIntervalMs();
        final long initialDelayMs = Math.min(KEEPALIVE_INITIAL_DELAY_MS, intervalMs);
        scheduleKeepaliveTick(generation, initialDelayMs);
        // A maxPings of zero or less means no cap; it is read here only for the log and checked
        // again on every tick.
        int maxPings = FirebaseRemoteConfigManager.getConnectionKeepaliveMaxPings();
        logger.info("KEEP_ALIVE_PING: Keepalive started: interval=" + (intervalMs / 1000) +
                "s (network-dependent), initial_delay=" + (initialDelayMs / 1000) + "s, max_pings=" +
                (maxPings > 0 ? String.valueOf(maxPings) : "unlimited"));
    }

    /**
     * Schedule (or reschedule) the next keepalive tick. Each tick reschedules itself only
     * on completion, so ticks cannot overlap.
     */
    private void scheduleKeepaliveTick(final int generation, long delayMs) {
        // Reads the static executor into a local because destroy may null it; with no executor
        // nothing is scheduled and the keepalive silently stops ticking.
        final ScheduledExecutorService executor = keepaliveExecutor;
        if (executor == null) return;
        keepaliveTask = executor.schedule(new Runnable() {
            @Override
            public void run() {
                runKeepaliveTick(generation);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Each tick checks the preference, the logged-in user and remote config again, stops if any
     * now forbids keepalive, then PINGs and reschedules itself according to the verdict.
     */
    private void runKeepaliveTick(final int generation) {
        try {
            // Bails out without rescheduling when keepalive was stopped or restarted after this
            // tick was scheduled.
            if (!keepaliveTickMayAct(keepaliveEnabled, generation, keepaliveGeneration.get())) {
                return;
            }

            final PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
            if (preferences != null && !preferences.readBoolean("connection_keepalive_enabled", true)) {
                logger.info("KEEP_ALIVE_PING: Keepalive disabled by user preference, stopping");
                stopKeepalive();
                return;
            }
            final String userId = SessionManager.getInstance().getUserId();
            if (userId == null || userId.isEmpty()) {
                logger.info("KEEP_ALIVE_PING: No logged-in user, stopping keepalive");
                stopKeepalive();
                return;
            }
            if (!FirebaseRemoteConfigManager.INSTANCE.isConnectionKeepaliveEnabledForUser(userId)) {
                logger.info("KEEP_ALIVE_PING: Keepalive disabled by Firebase Remote Config, stopping");
                stopKeepalive();
                return;
            }

            int maxPings = FirebaseRemoteConfigManager.getConnectionKeepaliveMaxPings();
            // Example: with maxPings 10, ten counted ticks leave keepalivePingCount at 10, and the
            // eleventh tick stops keepalive here before sending anything.
            if (maxPings > 0 && keepalivePingCount >= maxPings) {
                logger.info("KEEP_ALIVE_PING: Keepalive limit reached (" + keepalivePingCount + " PINGs), stopping");
                stopKeepalive();
                return;
            }

            // A tick with no connection to PING is not counted toward the cap; it only waits one
            // more interval.
            if (!hasActiveConnection()) {
                // No connection to PING yet, try again on the next tick.
                scheduleKeepaliveTick(generation, currentKeepaliveIntervalMs());
                return;
            }

            if (Debug.RVNetClient.logLevel <= 2) {
                logger.info("KEEP_ALIVE_PING: Sending keepalive PING #" + (keepalivePingCount + 1));
            }
            // Blocks for up to PING_TIMEOUT_IN_SECONDS per pooled connection.
            final List<LanvodexPing> pings = pingLanvodex();
            // pingLanvodex can block for several seconds, and keepalive may be stopped or restarted
            // meanwhile; in that case the result is dropped.
            if (!keepaliveTickMayAct(keepaliveEnabled, generation, keepaliveGeneration.get())) {
                return;
            }

            switch (pingVerdict(pings)) {
                case DEAD: {
                    // A dead verdict counts toward the cap and hands teardown to SessionManager,
                    // but keepalive keeps ticking so the new connection is PINGed as well.
                    keepalivePingCount++;
                    logger.warn("KEEP_ALIVE_PING: Keepalive PING #" + keepalivePingCount +
                            " timed out (" + pings.size() + " attempted, 0 answered) - treating connection as dead, requesting teardown/rejoin");
                    SessionManager.getInstance().onKeepalivePingFailed("keepalive_ping_failed");
                    scheduleKeepaliveTick(generation, currentKeepaliveIntervalMs());
                    return;
                }
                case SKIP: {
                    logger.info("KEEP_ALIVE_PING: PING #" + (keepalivePingCount + 1) +
                            " inconclusive (" + pings.size() + " attempted, none answered or timed out) - connection churn, skipping tick (not counted toward cap)");
                    scheduleKeepaliveTick(generation, currentKeepaliveIntervalMs());
                    return;
                }
                case ALIVE:
                default: {
                    // ALIVE means pingVerdict saw at least one successful PING, so
                    // otherPingSuccessCnt is at least 1 and the division is safe. Example: RTTs of
                    // 40,000,000 ns and 60,000,000 ns give 40 + 60 = 100 ms over 2 successes, an
                    // average of 50 ms.
                    keepalivePingCount++;
                    int otherPingSuccessCnt = 0;
                    long totalRttMs = 0;
                    for (LanvodexPing ping : pings) {
                        if (ping.isSuccessfull()) {
                            otherPingSuccessCnt++;
                            totalRttMs += ping.rttNs / 1000000;
                        }
                    }
                    long avgRttMs = totalRttMs / otherPingSuccessCnt;
                    if (Debug.RVNetClient.logLevel <= 2) {
                        logger.info("KEEP_ALIVE_PING: Keepalive PING #" + keepalivePingCount +
                                " successful: " + otherPingSuccessCnt + "/" + pings.size() +
                                " connection(s), avg RTT " + avgRttMs + "ms");
                    }
                    scheduleKeepaliveTick(generation, currentKeepaliveIntervalMs());
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure in a tick wakes SessionManager and reschedules only while the tick is
            // still current, so an exception does not end keepalive.
            logger.error("KEEP_ALIVE_PING: Keepalive PING error: " + UtilsTrace.toStackTrace(e));
            SessionManager.getInstance().wakeMeUp("keepalive_error");
            if (keepaliveTickMayAct(keepaliveEnabled, generation, keepaliveGeneration.get())) {
                scheduleKeepaliveTick(generation, currentKeepaliveIntervalMs());
            }
        }
    }

    /**
     * Stop keepalive PINGs.
     */
    public void stopKeepalive() {
        // Cancels with interruption, so a tick blocked on a PING is interrupted. pingLanvodex then
        // records that PING as interrupted and restores the flag. The generation is not changed
        // here; keepaliveEnabled being false stops the tick at its next check.
        if (!keepaliveEnabled) return;
        // Cleared before cancelling so a tick that checks keepaliveTickMayAct in between sees
        // keepalive stopped.
        keepaliveEnabled = false;
        if (keepaliveTask != null) {
            keepaliveTask.cancel(true);
            keepaliveTask = null;
        }
        logger.info("KEEP_ALIVE_PING: Keepalive stopped (sent " + keepalivePingCount + " PINGs this session)");
    }

    /**
     * Check if keepalive is running.
     */
    public boolean isKeepaliveRunning() {
        // True while a tick is pending; since every acting tick schedules the next one before it
        // returns, this stays true from start to stop.
        return keepaliveEnabled && keepaliveTask != null && !keepaliveTask.isCancelled();
    }

    /**
     * Get the number of keepalive PINGs sent in the current keepalive session.
     */
    public int getKeepalivePingCount() {
        return keepalivePingCount;
    }

    /**
     * A tick may only act while keepalive is enabled and it belongs to the current generation.
     */
    static boolean keepaliveTickMayAct(boolean enabled, int generation, int currentGeneration) {
        // Pure function so it can be tested on its own. Example: enabled with generation 3 while
        // the counter is at 4 gives false, so a tick from the earlier start does nothing.
        return enabled && generation == currentGeneration;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Builds a media upload either as a SPDY Request through buildRequest or as an HTTP/2 body
     * through buildHttp2Body. Subclasses provide the media stream and length and the trailers; the
     * payload is the post body in UTF-8, then CRLF, then the media bytes.
     */
    private abstract static class FileUploadRequestHandler {
        protected SessionManagerRequest request;
        private int uploadOffset;
        protected Request spdyRequest;
        protected RequestBodyStreamer streamer;
        protected Request.Builder builder;
        public FileUploadRequestHandler(SessionManagerRequest request, int uploadOffset, Request.Builder builder) {
            this.request = request;
            this.uploadOffset = uploadOffset;
            this.builder = builder;
        }

        public Request getSpdyRequest() {
            return spdyRequest;
        }

        public RequestBodyStreamer getStreamer() {
            return streamer;
        }

        /**
         * A zero length closes the stream and fails with FileNotFoundException, which the dispatch
         * task maps to ERR_CACHE_CORRUPT; otherwise the payload is streamed with length -1,
         * meaning unknown.
         */
        public Http2RequestBodies.Http2Body buildHttp2Body() throws FileNotFoundException, UnsupportedEncodingException {
            MediaBodyInputStreamInfo mediaBodyInfo = getMediaBodyInputStreamInfo();
            if (mediaBodyInfo.lengthOfBinaryBody == 0) {
                IOUtils.closeQuietly(mediaBodyInfo.mediaBodyInputStream);
                throw new FileNotFoundException("File length is zero - messageId = " + request.getMessageId());
            }
            // The nested sequence streams are read in order: JSON header, CRLF, then media, so the
            // server can split the header off at the first CRLF.
            SequenceInputStream payload = new SequenceInputStream(
                    new ByteArrayInputStream(request.getPostBody().getBytes("UTF8")),
                    new SequenceInputStream(
                            new ByteArrayInputStream(BODY_SEPARATOR_BYTES),
                            mediaBodyInfo.mediaBodyInputStream));
            // The upload stops once the request has been cancelled.
            return Http2RequestBodies.streaming(payload, -1,
                    "application/octet-stream", false, () -> request.isCancelled());
        }

        /**
         * Builds the same header + CRLF + media stream, checks the media length, and wraps the
         * stream in a streaming body tagged with the request's hash. The Request is kept in
         * spdyRequest and the body writer in streamer for the caller to read.
         */
        public FileUploadRequestHandler buildRequest() throws FileNotFoundException, UnsupportedEncodingException, JSONException, IOException {
            byte[] rpc = request.getPostBody().getBytes("UTF8");
            InputStream rpcStream = new ByteArrayInputStream(rpc);
            InputStream separatorStream = new ByteArrayInputStream(BODY_SEPARATOR_BYTES);
            MediaBodyInputStreamInfo mediaBodyInfo = getMediaBodyInputStreamInfo();
            InputStream mediaStream = mediaBodyInfo.mediaBodyInputStream; // May be a video FileInputStream or byte-backed image stream.
            final InputStream combined = new SequenceInputStream(rpcStream, new SequenceInputStream(separatorStream, mediaStream));
            long overallLen = mediaBodyInfo.lengthOfBinaryBody;
            if (overallLen == 0) {
                if (Debug.RVNetClient.logLevel <= 8) {
                    logger.error("File length is zero - file has gone missing for request=" + request);
                }
                IOUtils.closeQuietly(mediaStream);
                throw new FileNotFoundException("File length is zero - file has gone missing for messageId = " + request.getMessageId());
            }
            // A length of -1 means unknown and the upload is just sent chunked; any other length
            // allows resuming from uploadOffset.
            if (overallLen != -1) {
                int overallLenHttp = rpc.length + BODY_SEPARATOR_BYTES.length;
                overallLenHttp += (int) overallLen;
                if (uploadOffset > 0) { // we are resuming from an existing fragment len:
                    // Skipping mediaStream trims only the media part: the sequence stream has not been
                    // read yet, so the JSON header and separator still go first. A short skip is
                    // logged, and the upload continues from wherever the stream stopped.
                    long skipped = mediaStream.skip(uploadOffset);
                    // Example: with uploadOffset 5000 on a 3000-byte file, skip returns 3000, the
                    // error is logged, and the request still goes out with the header, CRLF and no
                    // media bytes.
                    if (skipped < uploadOffset) {
                        logger.error("SPDY: Failed to skip to uploadOffset: " + uploadOffset + ", skipped bytes: " + skipped +
                                ", request: " + request);
                    }
                }
            } else {
                if (Debug.RVNetClient.logLevel <= 2) {
                    logger.info("SPDY: Chunked, overallLen: " + overallLen + " for request=" + request);
                }
            }
            Headers headers = getHeaders();
            streamer = new FullUploadRequestBodyStreamer(combined, request, headers);
            // dontRetry keeps OkHttp from replaying the request on its own, since the body stream
            // can only be read once.
            spdyRequest = builder.post(streamer).tag(request.hashCode()).dontRetry(true).build();

            return this;
        }

        @Nullable
        protected abstract Headers getHeaders() throws JSONException;

        @NonNull
        protected abstract MediaBodyInputStreamInfo getMediaBodyInputStreamInfo() throws FileNotFoundException;

        /**
         * Defaults of null and 0 mean that a handler which fills in nothing is treated as a
         * zero-length file and rejected.
         */
        protected static class MediaBodyInputStreamInfo {
            InputStream mediaBodyInputStream;
            long lengthOfBinaryBody;

            MediaBodyInputStreamInfo() {
                mediaBodyInputStream = null;
                lengthOfBinaryBody = 0;
            }
        }
    }

    /**
     * Sends the file at the streaming path. Its trailers carry video_duration_ms and
     * video_length_bytes from the post body's content_json; optLong yields 0 for a missing key,
     * and without content_json no trailers are sent.
     */
    private static class VideoFileUploadRequestHandler extends FileUploadRequestHandler {

        public VideoFileUploadRequestHandler(SessionManagerRequest request, int uploadOffset, Request.Builder builder) {
            super(request, uploadOffset, builder);
        }

        @Nullable
        @Override
        protected Headers getHeaders() throws JSONException {
            JSONObject obj = new JSONObject(request.getPostBody());
            JSONObject json = obj.optJSONObject("content_json");

            if (json != null) {
                return Headers.of("video_duration_ms", Long.toString(json.optLong("video_duration_ms")),
                        "video_length_bytes", Long.toString(json.optLong("video_length_bytes")));
            }

            return null;
        }

        @NonNull
        @Override
        protected MediaBodyInputStreamInfo getMediaBodyInputStreamInfo() throws FileNotFoundException {
            // FileInputStream throws FileNotFoundException when the file is gone; the dispatch
            // task reports that as ERR_CACHE_CORRUPT.
            File file = new File(request.getStreamingFilePath());
            MediaBodyInputStreamInfo streamInfo = new MediaBodyInputStreamInfo();
            streamInfo.mediaBodyInputStream = new FileInputStream(file);
            streamInfo.lengthOfBinaryBody = file.length();
            return streamInfo;
        }
    }

    /**
     * Takes the media from the streaming file when a path is set, otherwise from the request's
     * in-memory binary data; it sends no trailers.
     */
    private static class ImageFileUploadRequestHandler extends FileUploadRequestHandler {

        public ImageFileUploadRequestHandler(SessionManagerRequest request, int uploadOffset, Request.Builder builder) {
            super(request, uploadOffset, builder);
        }

        @NonNull
        @Override
        protected MediaBodyInputStreamInfo getMediaBodyInputStreamInfo() throws FileNotFoundException {
            MediaBodyInputStreamInfo streamInfo = new MediaBodyInputStreamInfo();

            if (StringUtils.isNotEmpty(request.getStreamingFilePath())) {
                File file = new File(request.getStreamingFilePath());
                streamInfo.mediaBodyInputStream = new FileInputStream(file);
                streamInfo.lengthOfBinaryBody = file.length();
                return streamInfo;
            } else {
                byte[] imageBytes = request.getBinaryData();
                streamInfo.mediaBodyInputStream = new ByteArrayInputStream(imageBytes);
                streamInfo.lengthOfBinaryBody = imageBytes.length;
                return streamInfo;
            }
        }

        @Override
        protected Headers getHeaders() {
            return null;
        }
    }

    /**
     * Sends the media bytes alone, without the JSON header and CRLF. It skips the zero-length
     * check and the resume offset, and it does not set dontRetry.
     */
    private static class VideoThumbnailFileUploadRequestHandler extends ImageFileUploadRequestHandler {
        public VideoThumbnailFileUploadRequestHandler(SessionManagerRequest request, int uploadOffset, Request.Builder builder) {
            super(request, uploadOffset, builder);
        }

        @Override
        public FileUploadRequestHandler buildRequest() throws FileNotFoundException {
            InputStream threadJPG = getMediaBodyInputStreamInfo().mediaBodyInputStream;

                // The streamer gets null trailers, so writeTo never touches spdyCall; this is why
                // buildCall does not take this streamer to wire the call into it.
                final InputStream combined = threadJPG;
                streamer = new FullUploadRequestBodyStreamer(combined, request, null);
                spdyRequest = builder.post(streamer).tag(request.hashCode()).build();

            return this;
        }

        @Override
        public Http2RequestBodies.Http2Body buildHttp2Body() throws FileNotFoundException {
            InputStream threadJPG = getMediaBodyInputStreamInfo().mediaBodyInputStream;
            return Http2RequestBodies.streaming(threadJPG, -1,
                    "application/octet-stream", false, () -> request.isCancelled());
        }
    }

    /**
     * Hands each thread its own ObjectMapper, created on first use on that thread. A null mapper
     * tells emitUsingJacksonParser to fall back to org.json; that happens below API 26 or when
     * creating the mapper fails.
     */
    private static class PerThreadParserHolder {
        private static Boolean jacksonAvailable = null;
        private static ThreadLocal<ObjectMapper> parserThreadLocal = null;

        /**
         * The lock covers only the one-time creation of the ThreadLocal; getting the mapper
         * afterwards is per thread.
         */
        public static synchronized ObjectMapper getMapperInstance() {
            if (parserThreadLocal == null) {
                parserThreadLocal = new ThreadLocal<ObjectMapper>() {
                    @Override
                    protected ObjectMapper initialValue() {
                        if (isJacksonAvailable()) {
                            try {
                                ObjectMapper mapper = new ObjectMapper();
                                // JsonOrgModule lets the mapper read straight into an org.json
                                // JSONObject, the type the SessionManager callbacks take.
                                mapper.registerModule(new JsonOrgModule());
                                return mapper;
                            } catch (Exception e) {
                                logger.warn("Jackson initialization failed, JSON parsing will use fallback: " + e.getMessage());
                                return null;
                            }
                        } else {
                            logger.info("Jackson not available, JSON parsing will use fallback");
                            return null;
                        }
                    }
                };
            }

            return parserThreadLocal.get();
        }

        private static boolean isJacksonAvailable() {
            // The answer is cached after the first call, so the SDK check runs once per process.
            if (jacksonAvailable != null) {
                return jacksonAvailable;
            }

            try {        // Jackson is only used on API 26+
                if (Build.VERSION.SDK_INT < 26) {
                    jacksonAvailable = false;
                    return false;
                }
                jacksonAvailable = true;
                return true;
            } catch (Exception e) {
                jacksonAvailable = false;
                return false;
            }
        }
    }

    /**
     * Base for streamed upload bodies. writeTo first gives the sink to the request so
     * cancelNetworkRequest can close it mid-upload, then writes the data and attaches trailers.
     * buildCall must call setSpdyCall before the body is written whenever getTrailers can return
     * non-null.
     */
    private abstract static class RequestBodyStreamer extends RequestBody {
        protected Headers headers;
        protected InputStream is;
        protected SessionManagerRequest request;
        protected Call spdyCall;

        public RequestBodyStreamer(InputStream is, SessionManagerRequest request, Headers headers) {
            super();
            this.is = is;
            this.request = request;
            this.headers = headers;
        }

        public void setSpdyCall(Call call) {
            this.spdyCall = call;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse("application/octet-stream");
        }

        protected Headers getTrailers() throws JSONException {
            return headers;
        }

        /**
         * On an IOException or a JSONException the request's completion is signalled before the
         * error leaves, so a waiting caller is released even though OkHttp owns the exception from
         * here on.
         */
        @Override public void writeTo(BufferedSink sink) throws IOException {
            try {
                request.setDataSink(sink);
                writeDataToSink(sink);
                // Trailers are skipped once cancelled, because the writer may have stopped early
                // and the body is incomplete.
                if (!request.isCancelled()) {
                    Headers trailers = getTrailers();
                    if (trailers != null) {
                        spdyCall.setRequestTrailers(trailers);
                    }
                } else {
                    logger.warn("Request was cancelled before we could add trailers.. request=" + request);
                }
            } catch (IOException e) {
                logger.error("Streaming upload exception for request=" + request + " " + UtilsTrace.toStackTrace(e));
                ErrorReporter.report(e);
                request.signalCompletion();
                throw e;
            } catch (JSONException e) {
                ErrorReporter.report(e);
                logger.error("Streaming upload exception for request=" + request + " " + UtilsTrace.toStackTrace(e));
                request.signalCompletion();
                // JSON failures from building the trailers are wrapped, since RequestBody.writeTo
                // may only throw IOException.
                throw new IOException(e);
            }
        }

        /**
         * Writes the request body to the sink.
         */
        protected abstract void writeDataToSink(BufferedSink sink) throws IOException;
    }

    /**
     * Copies the whole stream into the sink until it ends, with no cancellation check; cancelling
     * closes the sink instead, which makes the write fail.
     */
    private static class FullUploadRequestBodyStreamer extends RequestBodyStreamer {

        public FullUploadRequestBodyStreamer(InputStream is, SessionManagerRequest request, Headers headers) {
            super(is, request, headers);
        }

        @Override
        protected void writeDataToSink(@NonNull BufferedSink sink) throws IOException {
            Source source = Okio.source(is);
            sink.writeAll(source);
        }
    }

    /**
     * Audio upload body read from a header-plus-body stream. Its trailers give the recorded
     * duration and the cached audio size, which are known only after the stream has been read to
     * the end.
     */
    private static class AudioRequestBodyStreamer extends RequestBodyStreamer {
        HeaderPlusBodyUploadInputStream stream;

        public AudioRequestBodyStreamer(HeaderPlusBodyUploadInputStream is, SessionManagerRequest request) {
            super(is, request, null);
            stream = is;
        }

        protected static String getAudioFileSizeBytes(SessionManagerRequest request) {
            // The size in bytes is read from the offline audio cache at the moment the trailers
            // are built.
            return Long.toString(AudioMessageCache.offlineSize(request.getMessageId()));
        }

        protected static String getDuration(HeaderPlusBodyUploadInputStream stream) {
            return Integer.toString(stream.getDurationMs());
        }

        @Override
        protected Headers getTrailers() throws JSONException {
            return Headers.of("duration_ms", getDuration(stream),
                    "duration_bytes", getAudioFileSizeBytes(request));
        }

        /**
         * Reads 4 KB at a time and checks cancellation after every read. On cancel it returns
         * normally and writeTo then skips the trailers; each chunk is flushed so the bytes go out
         * as soon as the stream yields them.
         */
        @Override
        protected void writeDataToSink(@NonNull BufferedSink sink) throws IOException {
            int len;
            byte[] buffer = new byte[4096];
            long nextStatsBroadcast = 0;

            while ((len = this.is.read(buffer)) != -1) {
                if (request.isCancelled()) {
                    logger.error("Request has been canceled, aborting.. r=" + request);
                    return;
                }
                long now = System.currentTimeMillis();
                if (now - nextStatsBroadcast >= BROADCAST_UPLOAD_STATUS_INTERVAL / 2) {
                    nextStatsBroadcast = now;
                }
                sink.write(buffer, 0, len);
                sink.flush();
            }
        }
    }

    /**
     * Private chats send one trailer with encrypted metadata instead of plain duration fields. A
     * private hotline uses the one-to-one ratchet; every other thread id, group chats included,
     * uses the group ratchet.
     */
    private static class PrivateChatAudioRequestBodyStreamer extends AudioRequestBodyStreamer {
        public PrivateChatAudioRequestBodyStreamer(HeaderPlusBodyUploadInputStream is, SessionManagerRequest request) {
            super(is, request);
        }

        @Override
        protected Headers getTrailers() throws JSONException {
            JSONObject contentJson = new JSONObject();
            contentJson.put("audio_duration_ms", getDuration(stream));
            contentJson.put("audio_length_bytes", getAudioFileSizeBytes(request));
            if (Utils.isPrivateHotLine(request.getThreadId())) {
                return Headers.of("audio_update_ratchet", ((LanvodexEncryptionCode.getInstance().getRatchetJSON(request.getThreadId(), contentJson)).toString()));
            } else {
                return Headers.of("audio_update_group_ratchet", ((LanvodexEncryptionCode.getInstance().getGroupRatchetJSON(request.getThreadId(), contentJson)).toString()));
            }
        }
    }

    /**
     * Creates the SPDY client, then the HTTP/2-capable client, then the keepalive executor; the
     * preferences argument is not read.
     */
    public void initRVNetClient(LanvodexApplicationInterface app, PreferencesCache preferences) {
        lanvodexApplication = app;

        initOkHttp();
        initHttpClient();
        initKeepalive();
    }

    /**
     * Replaces any previous SPDY client. The new one uses ConnectionPool.getDefault() and the
     * error interceptor, and it offers only SPDY/3 during protocol negotiation.
     */
    private void initOkHttp() {
        spdyClient = new OkHttpClient();
        spdyClient.networkInterceptors().add(new SentryOkHttpErrorInterceptor());
        spdyClient.setConnectionPool(ConnectionPool.getDefault());
        spdyClient.setConnectTimeout(JOIN_LANVODEX_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);

        List<Protocol> protos = new ArrayList<Protocol>();
        protos.add(Protocol.SPDY_3);
        spdyClient.setProtocols(protos);
    }

    /**
     * No pool or timeouts are set here, so this client keeps OkHttp's defaults for them.
     */
    private void initHttpClient() {
        httpClient = new OkHttpClient();
        httpClient.networkInterceptors().add(new SentryOkHttpErrorInterceptor());
        httpClient.setProtocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));
    }

    OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Keeps the thread's prefix through ": " and appends the new name. Example: in
     * "RVNetClientThread-3 :  x", ':' sits at index 20, so the length is cut to 22 and
     * "RVNetClientThread-3 : " is followed by the name; a thread name without ':' keeps only its
     * first character.
     */
    private static void updateThreadName(String name) {
        // Thread name format is <thread_num> : <serviceId>, embrace this format...
        StringBuilder serviceName = new StringBuilder(Thread.currentThread().getName());
        serviceName.setLength(serviceName.indexOf(":") + 2);// we need to have a space after ":"
        serviceName.append(name);
        Thread.currentThread().setName(serviceName.toString());
    }

    private static byte[] ipStringToBytes(String ipAddr) {
        String[] octet = ipAddr.split("\\.");

        long addr32ToLong = Integer.parseInt(octet[0]) * 16777216L + Integer.parseInt(octet[1]) * 65536L +
            Integer.parseInt(octet[2]) * 256L + Integer.parseInt(octet[3]);

        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt((int) addr32ToLong);

        return b.array();
    }

    /**
     * Private; the single instance comes from getInstance.
     */
    private RVNetClient() {
    }

    /**
     * Shared instance, created by getInstance and nulled by destroy.
     */
    private static volatile RVNetClient instance = null;
    /**
     * The long-lived join request, recorded at dispatch and again when its call is built, so that
     * disconnectFromLanvodex and the HTTP/2 cancel path can reach it.
     */
    private volatile SessionManagerRequest joinLanvodexReq; // Keep track of the join_lanvodex request
    /**
     * The request currently running the HTTP/2 updates stream; openHttp2UpdatesStream sets it and
     * clears it when that stream ends.
     */
    private volatile SessionManagerRequest http2UpdatesReq = null;

    // --- HTTP/2 --------------------
    private final Http2Routing http2Routing = new Http2Routing(SessionManager::isJoinLanvodexEndpoint);
    /**
     * Holds the latest pushed /2/updates source; onPush sets it.
     */
    AtomicReference<BufferedSource> pushStreamBufferedSource = new AtomicReference<>();

    /**
     * Set to the stream of every incoming push, before the endpoint check.
     */
    AtomicReference<SpdyStream> spdyStreamAtomicReference = new AtomicReference<>();

    /**
     * Registered on every request built by getRequestBuilder. A push without a :path header is
     * refused by returning true; any other push is accepted and read on pushStreamExecutor.
     */
    private final PushObserver pushObserver = new PushObserver() {
        @Override
        public boolean onPush(Request spdyRequest, BufferedSource source, SpdyStream spdyStream) {
            spdyStreamAtomicReference.set(spdyStream);
            String endpoint = spdyRequest.headers().get(":path");
            if (Debug.RVNetClient.logLevel <= 2) {
                logger.info("onPush!  endpoint= CP=" + spdyClient.getConnectionPool());
            }
            if (endpoint == null) {
                if (Debug.RVNetClient.logLevel <= 8) {
                    logger.error("Null endpoint, for request=" + spdyRequest + " parent request=" + (joinLanvodexReq));
                }
                return true;
            }
            // We have a push, parse and get outta here

            pushStreamExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Each push gets a new request object marked as pushed, so it reaches
                    // SessionManager through the same callbacks as a dispatched request.
                    SessionManagerRequest request = new SessionManagerRequest();
                    request.setRequestAsPushedStream(true);
                    request.setEndpoint(endpoint);
                    request.setDataSource(source);

                    final long readTmo;
                    // Example: "/get_body" switches to JSON-then-binary with a 27,000 ms timeout,
                    // "/3/cs/timeline" gets 60,000 ms, and any endpoint not listed gets 30,000 ms.
                    if (endpoint.equals("/2/updates")) {
                        pushStreamBufferedSource.set(source);
                        readTmo = lanvodexApplication.isInForeground() ? PUSHED_UPDATES_READ_TIMEOUT_FG : PUSHED_UPDATES_READ_TIMEOUT_BG;
                    } else if (endpoint.equals("/get_body")) {
                        request.setScanMode(SCAN_MODE_JSON_THEN_BINARY);
                        readTmo = 27000L;
                    } else if (endpoint.equals("/3/cs/timeline")) {
                        readTmo = PUSHED_TIMELINE_READ_TIMEOUT;
                    } else {
                        readTmo = DEFAULT_READ_TIMEOUT;
                    }

                    logger.info("Setting read timeout on push stream to " + readTmo + " for request" + request);

                    // Sync requests skip renaming, since their thread may not follow the pool's
                    // name format.
                    if (!request.amISyncRequest()) {
                        updateThreadName(request.getEndpointString());
                    }

                    try {
                        // The read timeout goes on the push stream's own source, so a silent push
                        // fails after readTmo.
                        source.timeout().timeout(readTmo, TimeUnit.MILLISECONDS);
                        processInput(request, source, spdyRequest.trailers());
                        if (Debug.RVNetClient.logLevel <= 2) {
                            logger.info("onPush! endpoint= has completed!  request=" + request);
                        }

                        // A pushed body counts as complete only with the trailer complete=true; a
                        // missing or different value fails the request with 206 (HTTP_PARTIAL)
                        // instead of reporting success.
                        if (request.getEndpoint().equals("/get_body")) {
                            String trailerStr = null;
                            Headers trailers = spdyRequest.trailers();
                            if (trailers != null) {
                                trailerStr = trailers.get("complete");
                            } else {
                                logger.error("Pushed get body ended, but no trailers for " + " request=" + request);
                            }
                            if (!StringUtils.equals(trailerStr, "true")) {
                                logger.warn("No complete=true trailer or any trailers.. completion=" + trailerStr + " request=" + request);
                                SessionManager.getInstance().didFailWithError(request, "No complete=true trailer", HttpURLConnection.HTTP_PARTIAL);
                                return;
                            }
                        }

                        SessionManager.getInstance().didSucceedWithStatusCode(request, HttpURLConnection.HTTP_OK, "OK");
                    } catch (Exception e) {
                        if (Debug.RVNetClient.logLevel <= 8) {
                            logger.error("Got exeception processing callback from rvnetclient... on endpoint " + request.getEndpoint() + "\n" + UtilsTrace.toStackTrace(e) + " request=" + request + " isCancelled " + request.isCancelled());
                        }

                        // Errors after a cancel are not reported, since the cancel caused them.
                        if (!request.isCancelled()) {
                            SessionManager.getInstance().didFailWithError(request, e.toString(), ERR_PUSH_OBSERVER_SOCKET_EXCEPTION);
                        }
                    } finally {
                        // The source is closed and completion signalled on every path, success,
                        // failure or the early return after a missing trailer.
                        if (source != null) {
                            try {
                                source.close();
                            } catch (IOException e) {
                                if (Debug.RVNetClient.logLevel <= 8) {
                                    logger.error("Got exeception closing failed push stream.. " + UtilsTrace.toStackTrace(e) + " request=" + request);
                                }
                            }
                        }
                        request.signalCompletion();
                        updateThreadName(request.getEndpointString() + " (finished)");
                    }
                }
            });
            // return false if the request is allowed. Return true if the request should be canceled.
            return false;
        }

    };

    /**
     * Test hook: when not -1, the SPDY path still builds the call but does not run it, and reports
     * this code as an error; the HTTP/2 path ignores it.
     */
    private int networkCodeToTest = -1;

    public void setTestNetworkCodeErrorCode(int code) {
        networkCodeToTest = code;
    }

    public void clearNetworkCodeToTest() {
        networkCodeToTest = -1;
    }

    /**
     * Wraps one request in a Runnable that routes it to HTTP/2 or SPDY and reports a Status to
     * SessionManager. Each exception type maps to an ERR_ code. The subclasses are caught before
     * their parents (SocketTimeoutException before InterruptedIOException, SSLHandshakeException
     * before SSLException, FileNotFoundException before IOException), since Java rejects a catch
     * that an earlier one already covers.
     */
    public Runnable createNetworkRunnableTask(SessionManagerRequest request) {
        return new Runnable() {
            Status st = null;

            @Override
            public void run() {
                try {
                    if (shouldUseHttp2ForRequest(request)) {
                        // A request cancelled before it is sent makes no HTTP/2 call; the finally
                        // block still signals completion.
                        if (request.isCancelled()) return;
                        st = handleResponseHttp2(request);
                        if (st == null) {
                            return; // handleResponseHttp2 already reported the failure
                        }
                        logger.info("HTTP2 response received: code=" + st.code + "/ message = " + st.msg + "/ error = " + st.error + " /endpoint = " + request.getEndpoint());
                    } else {
                        final Call call = buildSpdyCall(request);
                        // A null call means the request was cancelled, which reports nothing, or
                        // buildCall already reported the failure, as it does for audio.
                        if (call == null) {
                            return;
                        }
                        if (networkCodeToTest != -1) {
                            st = new Status("RANDOM", networkCodeToTest);
                            st.error = true;
                        } else {
                            st = handleResponse(request, call);
                            logger.info("Join lanvodex response received: code=" + st.code + "/ message = " + st.msg + "/ error = " + st.error + " /endpoint = " + request.getEndpoint());
                        }
                    }

                    // A Status with error set goes to didFailWithError, so 4xx and 5xx responses
                    // arrive as failures carrying the response body as the message.
                    if (st.error) {
                        SessionManager.getInstance().didFailWithError(request, st.msg, st.code);
                    } else {
                        SessionManager.getInstance().didSucceedWithStatusCode(request, st.code, st.msg);
                    }
                } catch (UnknownHostException e) {
                    // Unknown hosts count as a connect failure, ERR_CONNECT_FAILED, and like every
                    // other catch they are reported only when the request was not cancelled.
                    if (!request.isCancelled()) {
                        if (Debug.RVNetClient.logLevel <= 8) {
                            logger.error("UnknownHostException SPDY (r=" + request.getEndpointString() + ")  " + UtilsTrace.toStackTrace(e));
                        }
                        SessionManager.getInstance().didFailWithError(request, e.getMessage(), ERR_CONNECT_FAILED);
                    }
                } catch (SocketTimeoutException e) {
                    if (Debug.RVNetClient.logLevel <= 8) {
                        logger.error("SocketTimeoutException SPDY (r=" + request.getEndpointString() + " , " + request.isCancelled() + ")  " + UtilsTrace.toStackTrace(e));
                    }
                    if (!request.isCancelled()) {
                        SessionManager.getInstance().didFailWithError(request, e.getMessage(), ERR_SOCKET_TIMEOUT);
                    }
                } catch (ConnectException e) {
                    if (Debug.RVNetClient.logLevel <= 8) {
                        logger.error("ConnectException SPDY (r=" + request.getEndpointString() + " , " + request.isCancelled() + ")  " + UtilsTrace.toStackTrace(e));
                    }
                    if (!request.isCancelled()) {
                        SessionManager.getInstance().didFailWithError(request, e.getMessage(), ERR_CONNECT_FAILED);
                    }
                } catch (InterruptedIOException e) {
                    if (Debug.RVNetClient.logLevel <= 8) {
                        logger.error("InterruptedIOException SPDY (r=" + request.getEndpointString() + " , " + request.isCancelled() + ")  " + UtilsTrace.toStackTrace(e));
                    }
                    if (!request.isCancelled()) {
                        SessionManager.getInstance().didFailWithError(request, e.getMessage(), ERR_SOCKET_TIMEOUT);
                    }
                } catch (SSLHandshakeException e) {
                    // Handshake and other SSL failures are also sent to the error reporter, unlike
                    // the other network errors.
                    logger.error("SSLHandshakeException SPDY (r=" + request.getEndpointString() + " , " + request.isCancelled() + ") " + UtilsTrace.toStackTrace(e));
                    if (!request.isCancelled()) {
                        SessionManager.getInstance().didFailWithError(request, e.getMessage(), ERR_SSL_HANDSHAKE_EXCEPTION);
                        ErrorReporter.report(e);
                    }
                } catch (SSLException e) {
                    logger.error("SSLException SPDY (r=" + request.getEndpointString() + " , " + request.isCancelled() + ") " + UtilsTrace.toStackTrace(e));
                    if (!request.isCancelled()) {
                        SessionManager.getInstance().didFailWithError(request, e.getMessage(), ERR_SSL_EXCEPTION);
                        ErrorReporter.report(e);
                    }
                } catch (FileNotFoundException e) {
                    // A missing upload file is reported as ERR_CACHE_CORRUPT.
                    if (!request.isCancelled()) {
                        logger.error("FileNotFoundException SPDY (r=" + request.getEndpointString() + ") " + UtilsTrace.toStackTrace(e));
                        SessionManager.getInstance().didFailWithError(request, e.getMessage(), ERR_CACHE_CORRUPT);
                    }
                }
                catch (IOException e) {
                    if (Debug.RVNetClient.logLevel <= 8) {
                        logger.error("IOException SPDY (r=" + request.getEndpointString() + " , " + request.isCancelled() + ") " + UtilsTrace.toStackTrace(e));
                    }

                    if (!request.isCancelled()) {
                        // Every other IOException, including the one thrown when a request is
                        // cancelled mid-response, becomes ERR_STREAM_CANCEL_EXCEPTION.
                        SessionManager.getInstance().didFailWithError(request, e.getMessage(), RVNetClient.ERR_STREAM_CANCEL_EXCEPTION);
                    }
                } catch (Exception e) {
                    if (Debug.RVNetClient.logLevel <= 8) {
                        logger.error("Exception SPDY (r=" + request.getEndpointString() + " , " + request.isCancelled() + ") " + UtilsTrace.toStackTrace(e));
                    }
                    if (!request.isCancelled()) {
                        // Anything else, including runtime errors out of buildCall, is reported as
                        // ERR_SOCKET_EXCEPTION.
                        SessionManager.getInstance().didFailWithError(request, e.getMessage(), ERR_SOCKET_EXCEPTION);
                    }
                } finally {
                    // Whatever happened, the response source is closed and completion signalled,
                    // so waiters on a sync request are released.
                    if (request.getDataSource() != null) {
                        try {
                            request.getDataSource().close();
                        } catch (IOException e) {
                            if (Debug.RVNetClient.logLevel <= 8) {
                                logger.error("Got exeception closing failed request.. " + UtilsTrace.toStackTrace(e));
                            }
                        }
                    }
                    request.signalCompletion();
                    updateThreadName(request.getEndpointString() + " (finished)");
                }
            }
        };
    }


    /**
     * Synchronized lazy creation of the single instance.
     */
    public static synchronized RVNetClient getInstance() {
        if (instance == null) {
            instance = new RVNetClient();
        }
        return instance;
    }

    /**
     * Expects the instance to exist, since it dereferences it at once. Keepalive stops first, so
     * no tick PINGs while the connections are torn down.
     */
    public static synchronized void destroy() {
        instance.stopKeepalive();
        instance.disconnectFromLanvodex("destroy_instance_kill");

        // Shut down the keepalive executor, forcing it if a tick does not finish in time.
        ScheduledExecutorService executor = RVNetClient.keepaliveExecutor;
        // A tick stuck past 5 s is interrupted by shutdownNow; clearing the static field lets a
        // later instance create a fresh executor.
        if (executor != null) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
            RVNetClient.keepaliveExecutor = null;
        }

        if (Debug.RVNetClient.logLevel <= 4) {
            logger.info("Destroy complete");
        }
        instance = null;
    }

    /**
     * Adds cv, network, st and sometimes ds to the request's query-arg map, changing it in place,
     * then builds "?k=v&k=v" in the map's iteration order. The values of "now" and
     * "Rv_session_key" are replaced with current ones; other values are URL-encoded, and null
     * becomes empty. There is always at least cv, so the string always starts with "?".
     */
    private static String makeQueryArgs(SessionManagerRequest request) {
        // the client version is hardcoded
        String version = "5.3.12.23230";
        Map<String, String> queryArgs = request.getQueryArgs();

        queryArgs.put("cv", version);
        queryArgs.put("network", LanvodexApplication.getInstance().getLastKnownNetworkType());
        // ds is added only for requests with a post body, plus the "2/cs/update_addressbook"
        // endpoint.
        if (!StringUtils.isEmpty(request.getPostBody()) || request.getEndpoint().equals("2/cs/update_addressbook")) {
            queryArgs.put("ds", request.getDispatchSrc() + (request.isDispatchBg() ? "bg" : ""));
        }
        queryArgs.put("st", Long.toString(request.getSubmitTime()));

        // generate the rest of the URL
        StringBuilder uri = new StringBuilder("");
        Iterator<String> keys = queryArgs.keySet().iterator();

        if (keys.hasNext()) {
            uri.append("?");
        }

        while (keys.hasNext()) {
            String key = keys.next();
            String value;

            switch (key) {
                case "now":
                    value = Utils.getNowSecsAsString();
                    break;
                case "Rv_session_key":
                    value = SessionManager.getInstance().sessionKey;
                    break;
                default:
                    value = queryArgs.get(key);
                    break;
            }

            try {
                // Passing the key through URI only validates it; a bad key throws
                // URISyntaxException, which is logged, and the key and value are appended as they
                // stand.
                key = new URI(key).toString();
                if (value == null) value = "";
                // Example: "a b&c" becomes "a+b%26c", so spaces and ampersands cannot break the
                // query string.
                value = new URI(URLEncoder.encode(value, "UTF-8")).toString();
            } catch (URISyntaxException e) {
                if (Debug.RVNetClient.logLevel <= 8) {
                    logger.error("URI: SYN : " + UtilsTrace.toStackTrace(e));
                }
            } catch (UnsupportedEncodingException e) {
                if (Debug.RVNetClient.logLevel <= 8) {
                    logger.error("URI: ENC : " + UtilsTrace.toStackTrace(e));
                }
            }
            uri.append(key).append("=").append(value);
            if (keys.hasNext()) {
                uri.append("&");
            }
        }

        return uri.toString();
    }

    /**
     * Wraps a platform trust manager, logging certificate failures and rethrowing them unchanged,
     * so trust decisions stay with the wrapped manager.
     */
    private static class LanvodexTrustManager implements X509TrustManager {
        private final X509TrustManager origTrustManager;

        public LanvodexTrustManager(X509TrustManager origTrustManager) {
            this.origTrustManager = origTrustManager;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return origTrustManager.getAcceptedIssuers();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certificates, String s) throws CertificateException {
            try {
                origTrustManager.checkClientTrusted(certificates, s);
            } catch (CertificateException e) {
                logger.error("CF >> " + UtilsTrace.toStackTrace(e));
                throw e;
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certificates, String s) throws CertificateException {
            try {
                origTrustManager.checkServerTrusted(certificates, s);
            } catch (CertificateException e) {
                logger.error("CF >> " + UtilsTrace.toStackTrace(e));
                throw e;
            }
        }
    }

    private String protocolAndHostForEndpoint() {
        String port = SessionManager.getInstance().getPort();
        return "https://" + SessionManager.getInstance().getHostname() + ":" + port;
    }

    /**
     * Sync requests run inline and return null instead of a Future, so callers must allow for
     * null; on the main thread a sync request is still submitted to the pool.
     */
    private Future dispatchNetworkRequest(SessionManagerRequest request, boolean isSync) {
        Runnable task = createNetworkRunnableTask(request);
        // Sync requests run on the calling thread unless it is the main thread
        if (isSync && !Utils.checkIfMain()) {
            task.run();
            return null;
        }
        return dispatchExecutor.submit(task);
    }

    /**
     * join_lanvodex is stored before it runs, so a disconnect during dispatch finds it.
     */
    public Future dispatchNetworkRequest(SessionManagerRequest request) {
        if (SessionManager.isJoinLanvodexEndpoint(request.getEndpoint())) {
            // Recorded before dispatch, so a disconnect can cancel join_lanvodex even before its call
            // is built.
            joinLanvodexReq = request;
            logger.error("Dispatching join lanvodex request. Sending out to server now!" + "isConnected=" + ConnectivityListener.getCurrentNetworkType());
        }

        return dispatchNetworkRequest(request, request.amISyncRequest());
    }

    /**
     * Same request building as buildSpdyCall, but on the HTTP/2-capable client.
     */
    Call buildHttpCall(SessionManagerRequest request) {
        return buildCall(request, httpClient);
    }

    Call buildSpdyCall(SessionManagerRequest request) {
        return buildCall(request, spdyClient);
    }

    SessionManagerRequest getJoinLanvodexReq() {
        return joinLanvodexReq;
    }

    /**
     * Builds the OkHttp call for one request: it adds retry query args, sets the resume offset for
     * audio GETs, pins the host IP and then picks a body by endpoint and content type. It returns
     * null when cancelled, or after it has reported a failure itself. Anything thrown is rethrown
     * unchecked, so the dispatch task's catches still see IOExceptions.
     */
    private Call buildCall(SessionManagerRequest request, OkHttpClient httpClient) {
        try {
            String endpoint = request.getEndpoint();
            updateThreadName(request.getEndpointString());

            String messageId = request.getMessageId();
            if (!TextUtils.isEmpty(messageId)) {
                request.addQueryArg("message_id", messageId);
            }
            // Example: attempt 3 adds retry_count=2; a first attempt adds none.
            if (request.getAttempt() > 1) {
                request.addQueryArg("retry_count", Integer.toString(request.getAttempt() - 1));
            }
            if (request.getLastFailure() != 0) {
                request.addQueryArg("retry_reason", Integer.toString(request.getLastFailure()));
            }
            if (request.getServerSentRetryCount() != 0) {
                request.addQueryArg("server_retry_count", Integer.toString(request.getServerSentRetryCount()));
            }

            String postString = request.getPostBody();
            byte[] postBinaryData = request.getBinaryData();
            // A request with neither a post string nor binary data is sent as GET.
            boolean isGet = (StringUtils.isEmpty(postString) && postBinaryData == null);

            // Example: 12,000 bytes of this message already cached gives offset=12000, so the
            // download resumes there; any earlier offset arg is removed first.
            if (isGet && request.getContentType().isAudioOrUpdate()) {
                int offset = (int) AudioMessageCache.offlineSize(request.getMessageId());
                if (offset > 0) {
                    if (Debug.RVNetClient.logLevel <= 4) {
                        logger.warn("We have an existing fragment of the file, appending at offset " + offset);
                    }
                    request.getQueryArgs().remove("offset");
                    request.addQueryArg("offset", Integer.toString(offset));
                }
            }

            String ip = SessionManager.getInstance().getHostIP();
            InetAddress addr = null;
            // The address is known only when SessionManager has a host IP; otherwise addr stays
            // null.
            if (!TextUtils.isEmpty(ip))
                addr = InetAddress.getByAddress(ipStringToBytes(ip));

            // A raw endpoint is used as the full URL, with no query args from makeQueryArgs.
            String uri = request.getRawEndpoint();
            if (uri == null) {
                uri = getPath(request);
            }

            Request spdyRequest = null;
            RequestBodyStreamer streamer = null;
            if (Debug.RVNetClient.logLevel <= 2) {
                logger.info("SPDY request to (" + ip + ")  for request: "
                        + request + " is join Lanvodex ? " + SessionManager.isJoinLanvodexEndpoint(request.getEndpoint()));
            }

            // A cancelled request gets no call and no failure report.
            if (request.isCancelled()) {
                if (Debug.RVNetClient.logLevel <= 4) {
                    logger.warn("Cancelled! SPDY request to (" + ip + ")  for request: " + request);
                }
                return null;
            }

            Request.Builder httpRequestBuilder = getRequestBuilder(uri, request, addr);

            // Set up the request.
            if (isGet) {
                // GETs return here, skipping the streamer wiring and the second cancel check
                // below.
                spdyRequest = httpRequestBuilder.get().tag(request.hashCode()).build();
                setRequestServiceTime(request);
                Call call = httpClient.newCall(spdyRequest);
                request.setNetworkRequestObject(call);
                return call;
            } else if (SessionManager.isJoinLanvodexEndpoint(request.getEndpoint())) {
                // join_lanvodex is posted as raw JSON with JOIN_LANVODEX_READ_TIMEOUT, 10 * 60 * 60 *
                // 1000 = 36,000,000 ms.
                spdyRequest = httpRequestBuilder.post(RequestBody.create(MediaType.parse("application/json"), request.getPostBody().getBytes()))
                    .tag(request.hashCode())
                    // Special read timeout for join_lanvodex
                    .readTimeout(JOIN_LANVODEX_READ_TIMEOUT)
                    .build();
                // Stored again with the call being built, so leaveLanvodexNetwork can cancel it.
                joinLanvodexReq = request;
            } else if (StringUtils.equalsAny(request.getEndpoint(), "ss/keys/1", "/ss/keys/get/1")) {
                spdyRequest = httpRequestBuilder.post(RequestBody.create(MediaType.parse("application/json"), request.getPostBody().getBytes()))
                        .tag(request.hashCode())
                        .readTimeout(JOIN_LANVODEX_READ_TIMEOUT)
                        .build();
            } else if (request.getEndpoint().equals(AGE_SIGNALS_URI)) {
                spdyRequest = httpRequestBuilder.post(RequestBody.create(MediaType.parse("application/json"), request.getPostBody().getBytes()))
                        .tag(request.hashCode())
                        .build();
            } else if (MessageHeader.CONTENT_TYPES.AUDIO.equals(request.getContentType()) &&
                    request.getEndpoint().startsWith("2/cs/post_message")) {
                // Audio posts stream from the audio cache. A missing stream, uploads not allowed
                // yet, or a zero length is reported here and gives null; a known length adds
                // duration headers unless the thread is private.
                AudioRequestBodyStreamer audioStreamer;
                String idOfMessage = request.getMessageId();

                byte[] audioHeader = request.getPostBody().getBytes("UTF8");
                HeaderPlusBodyUploadInputStream is = AudioCache.getInstance().getInputStreamForMessageId(request.getMessageId(), request.getPostBody());

                if (is == null) {
                    SessionManager.getInstance().didFailWithError(request, "Failed to get input stream", RVNetClient.ERR_INPUT_STREAM_NOT_FOUND);
                    return null;
                }

                if (!SessionManager.getInstance().canWeUploadAudio()) {
                    SessionManager.getInstance().didFailWithError(request, "wating for get Offset from server", RVNetClient.ERR_UNKNOWN);
                    return null;
                }

                if (SessionManager.getInstance().canWeUploadAudio()) {
                    int uploadOffset = AudioCache.getInstance().getUploadOffset(idOfMessage);
                    if (uploadOffset > 0) {
                        request.addQueryArg("offset", Integer.toString(uploadOffset));
                    }
                    // Rebuilds the builder from getPath so the offset arg just added reaches the
                    // URL; a raw endpoint is not used here.
                    httpRequestBuilder = getRequestBuilder(getPath(request), request, addr);
                }

                int overallLenHttp = AudioCache.getInstance().length(idOfMessage);
                if (overallLenHttp == 0) {
                    logger.error("File length is zero - file has gone missing for request=" + request);
                    SessionManager.getInstance().didFailWithError(request, "Failed to get input stream", RVNetClient.ERR_CACHE_CORRUPT);
                    return null;
                }

                // Group chats count as private here too, so they get the encrypted trailer instead
                // of plain duration headers.
                boolean privateHotline = (Utils.isPrivateHotLine(request.getThreadId()) || Utils.isPrivateGroupChat(request.getThreadId()));
                if (overallLenHttp != -1) {
                    int overallLen = audioHeader.length + overallLenHttp;

                    if (privateHotline) {
                        // skip for private hot line
                    } else {
                        httpRequestBuilder = httpRequestBuilder.header("duration_ms", Integer.toString(is.getDurationMs()))
                                .header("duration_bytes", Integer.toString(overallLenHttp));
                    }
                } else {
                    if (Debug.RVNetClient.logLevel <= 2) {
                        logger.info("SPDY: Chunked, overallLen: " + overallLenHttp + " for request=" + request);
                    }
                }
                if (privateHotline) {
                    audioStreamer = new PrivateChatAudioRequestBodyStreamer(is, request);
                } else {
                    audioStreamer = new AudioRequestBodyStreamer(is, request);
                }
                streamer = audioStreamer;
                // The call is wired into this streamer below, since its trailers need spdyCall.
                spdyRequest = httpRequestBuilder.post(streamer).tag(request.hashCode()).dontRetry(true).build();
            } else if (MessageHeader.CONTENT_TYPES.VIDEO.equals(request.getContentType()) &&
                    request.getEndpoint().startsWith("2/cs/post_message")) {
                // Offset 0: video uploads here always start from the beginning of the file.
                FileUploadRequestHandler videoUploadRequestHandler = new VideoFileUploadRequestHandler(request, 0, httpRequestBuilder);

                FileUploadRequestHandler fileUploadRequestHandler = videoUploadRequestHandler.buildRequest();
                spdyRequest = fileUploadRequestHandler.getSpdyRequest();
                streamer = fileUploadRequestHandler.getStreamer();
            } else if (request.getEndpoint().equals("2/cs/upload_body")) {
                // The thumbnail handler's streamer is not kept, because its trailers are null and
                // it never needs the call.
                FileUploadRequestHandler imageUploadRequestHandler = new VideoThumbnailFileUploadRequestHandler(request, 0, httpRequestBuilder);

                FileUploadRequestHandler fileUploadRequestHandler = imageUploadRequestHandler.buildRequest();
                spdyRequest = fileUploadRequestHandler.getSpdyRequest();
            } else if (MessageHeader.CONTENT_TYPES.IMAGE.equals(request.getContentType()) &&
                    request.getEndpoint().startsWith("2/cs/post_message")) {
                FileUploadRequestHandler imageUploadRequestHandler = new ImageFileUploadRequestHandler(request, 0, httpRequestBuilder);

                FileUploadRequestHandler fileUploadRequestHandler = imageUploadRequestHandler.buildRequest();
                spdyRequest = fileUploadRequestHandler.getSpdyRequest();
                streamer = fileUploadRequestHandler.getStreamer();
            } else {
                // POST may also have a file to be sent.
                if (postString != null || postBinaryData != null) {
                    // Generic POST: the body gets a CRLF terminator; update_addressbook deflates
                    // that text, and binary data is then appended raw after it.
                    String postBody = postString == null ? "" : postString;

                    // Example: "{}" becomes "{}\r\n", an empty body becomes "\r\n", and a body
                    // already ending in CRLF is left alone.
                    postBody = postBody.length() < 2 || !postBody.endsWith("\r\n") ? postBody + "\r\n" : postBody;
                    byte[] postPart = postBody.getBytes("UTF8");
                    if (request.getEndpoint().equals("4/cs/update_addressbook")) {
                        // add this header to the request so that the server consumes the stream correctly
                        httpRequestBuilder.addHeader("Content-Encoding", "deflate");
                        // Only the text part is compressed here; binary data added below goes
                        // after the compressed bytes, uncompressed.
                        Deflater deflater = new Deflater();
                        deflater.setInput(postPart);
                        deflater.finish();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024 * 8];
                        while (!deflater.finished()) {
                            int offset = deflater.deflate(buffer); // number of compressed bytes written to buffer
                            outputStream.write(buffer, 0, offset);
                        }
                        deflater.end();
                        postPart = outputStream.toByteArray();
                        if (Debug.RVNetClient.logLevel <= 4) {
                            logger.warn("After compression, address book body size=" + postPart.length);
                        }
                    }
                    byte[] binaryData = request.getBinaryData();
                    if (binaryData != null) { // Append binary data to the end
                        byte[] combined = new byte[postPart.length + binaryData.length];
                        System.arraycopy(postPart, 0, combined, 0, postPart.length);
                        System.arraycopy(binaryData, 0, combined, postPart.length, binaryData.length);
                        postPart = combined;
                    }

                    // Unlike the other branches, this body is not tagged with the request's hash.
                    spdyRequest = httpRequestBuilder.post(RequestBody.create(MediaType.parse("application/octet-stream"), postPart)).build();
                }
            }

            // Recorded just before the call is created, so the service time excludes the work
            // above.
            setRequestServiceTime(request);

            Call call = httpClient.newCall(spdyRequest);
            // Stored before the cancel check below, so cancelNetworkRequest can reach a call that
            // is built but not yet returned.
            request.setNetworkRequestObject(call);

            // Must happen before the call runs, since writeTo needs the call to attach trailers.
            if (streamer != null) {
                streamer.setSpdyCall(call);
            }

            // A cancel that arrived while building returns null after the call was stored, and the
            // request is not reported.
            if (request.isCancelled()) {
                return null;
            }

            return call;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private String getPath(SessionManagerRequest request) {
        StringBuilder url = new StringBuilder(protocolAndHostForEndpoint());
        String uriParams = makeQueryArgs(request);
        return url.append("/").append(request.getEndpoint()).append(uriParams).toString();
    }

    /**
     * Every request built here carries the push observer, so pushes arriving on its connection
     * reach onPush; the read and write timeouts come from the request, or 30,000 ms without one.
     */
    private Request.Builder getRequestBuilder(String uri, SessionManagerRequest request, InetAddress addr) {
        long socketTimeout = request.getSocketTimeout();
        Request.Builder httpRequestBuilder = new Request.Builder().url(uri)
                .tag(uri)
                .readTimeout(socketTimeout > 0 ? socketTimeout : DEFAULT_READ_TIMEOUT)
                .writeTimeout(socketTimeout > 0 ? socketTimeout : DEFAULT_WRITE_TIMEOUT)
                .hostIP(addr)
                .pushObserver(pushObserver);

        if (!StringUtils.isEmpty(request.getModifiedSince())) {
            httpRequestBuilder.addHeader("If-Modified-Since", request.getModifiedSince());
        }
        return httpRequestBuilder;
    }

    private void setRequestServiceTime(SessionManagerRequest request) {
        // The service time is stored on the request and echoed below as the selected_email query
        // arg.
        request.setServiceTime(System.currentTimeMillis() - request.getInceptionTime() / 1000);
        request.addQueryArg("selected_email", "" + request.getServicedTime());
    }

    /**
     * Runs the call on this thread. Responses from 200 to 399 are scanned by processInput, and
     * other codes become an error Status whose message is the response body. A cancel noticed
     * after the response arrives closes the body and throws, so the dispatch task reports nothing.
     */
    private Status handleResponse(SessionManagerRequest request, Call call) throws IOException {
        Response re = call.execute();
        int code = re.code();

        Status st = new Status(re.message(), code);
        BufferedSource bufferedSource = re.body().source();

        if (request.isCancelled()) {
            String errorMessage = "Request has been cancelled - " + request;
            logger.error(errorMessage);
            re.body().close();
            throw new IOException(errorMessage);
        }

        if (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_BAD_REQUEST) {
            request.setDataSource(bufferedSource);
            if (Debug.RVNetClient.logLevel <= 2) {
                logger.info("Got response to " + request.getEndpointString() + " , code = " + code + " + message = " + re.message() + " body len = " + re.body().contentLength() + " response = " + Utils.getResponseAsString(re));
            }
            // The Status from processInput replaces the one built from the response line, so a
            // success reaches SessionManager as 200.
            st = processInput(request, bufferedSource, null);

            // This check matches "get_body" without a leading slash; pushed bodies use
            // "/get_body".
            if (request.getEndpoint().equals("get_body")) {
                Headers trailers = call.getResponseHeaders();
                String trailerStr = null;
                if (trailers != null) {
                    trailerStr = trailers.get("complete");
                } else {
                    logger.error("get body ended, but no trailers for request=" + request);
                }
                // Example: a missing or "false" complete value turns the result into an error with
                // code 206 and message "completion status=false".
                if (!StringUtils.equals(trailerStr, "true")) {
                    st.code = 206;
                    st.error = true;
                    st.msg = "completion status=" + trailerStr;
                    return st;
                }
            }
        } else {
            String retryAfterSeconds = re.header("Retry-After");
            if (retryAfterSeconds != null) {
                logger.warn("Got a retry after: " + retryAfterSeconds + " seconds");
                // Retry-After is in seconds, so "5" becomes 5000 ms; a missing header resets the
                // delay to 0, as does a non-numeric value such as an HTTP date.
                try {
                    request.setRetryAfter(Integer.parseInt(retryAfterSeconds) * 1000);
                } catch (NumberFormatException nfe) {
                    request.setRetryAfter(0);
                }
            } else {
                request.setRetryAfter(0);
            }

            logger.error("SPDY: err code=: " + code + " for " + request.getEndpoint());
            // A 500 on join_lanvodex replaces the SPDY client, so the next join starts on a new
            // client.
            if (code == HttpURLConnection.HTTP_INTERNAL_ERROR && SessionManager.isJoinLanvodexEndpoint(request.getEndpoint())) {
                logger.error("Detected HTTP1.1 fall back, re-initializing spdyClient...");
                initOkHttp();
            }

            // The lines are joined without separators; a body of "a\nb" becomes the message "ab".
            final List<String> lines = IOUtils.readLines(new InputStreamReader(bufferedSource.inputStream()));
            StringBuilder responseStr = new StringBuilder();

            for (String line : lines) {
                responseStr.append(line);
            }

            st.error = true;
            st.msg = responseStr.toString();
        }

        return st;
    }

    // --- HTTP/2 dispatch ------------

    /** True when the HTTP/2 session is active. */
    public boolean isHttp2SessionActive() {
        // Read by routing and keepalive: while this is true, requests other than join_lanvodex go
        // over HTTP/2 and no SPDY PINGs are sent.
        return http2Routing.getSessionActive();
    }

    /**
     * Starts the HTTP/2 {@code /2/updates} stream request on the push stream executor and
     * returns its Future. When the stream ends, SessionManager is notified.
     */
    public Future openHttp2UpdatesStream(SessionManagerRequest request) {
        // Recorded before submit so cancelHttp2UpdatesStream can reach a stream that has not
        // started yet.
        http2UpdatesReq = request;
        Runnable task = createNetworkRunnableTask(request);
        return pushStreamExecutor.submit(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    // Cleared only if it is still this request, so the end of an old stream does
                    // not drop a newer one; SessionManager hears about the finish either way.
                    if (http2UpdatesReq == request) http2UpdatesReq = null;
                    SessionManager.getInstance().onHttp2UpdatesStreamFinished(request);
                }
            }
        });
    }

    /** Cancels the in-flight HTTP/2 updates stream, if any. */
    public void cancelHttp2UpdatesStream() {
        SessionManagerRequest req = http2UpdatesReq;
        if (req != null) {
            // Marked cancelled before cancelling, so the errors caused by the cancel are not
            // reported as failures.
            req.setCancelled(true);
            cancelNetworkRequest(req);
            Http2UpdatesChannel.markClosed();
        }
    }

    private void cancelHttp2JoinLanvodex() {
        // Read once into a local because another thread can clear joinLanvodexReq.
        SessionManagerRequest req = joinLanvodexReq;
        if (req == null) return;
        // The canceller exists only while the HTTP/2 call is running; handleResponseHttp2 clears
        // it in its finally block.
        Runnable canceller = req.getHttp2Canceller();
        if (canceller != null) {
            logger.warn("HTTP2: cancelling in-flight join_lanvodex on teardown");
            canceller.run();
        }
    }

    /**
     * Tears down any HTTP/2 session state: cancels the updates stream and resets routing and
     * the updates channel.
     */
    public void resetHttp2Session() {
        // Cancels the stream first, then resets routing and the channel, so the next request is
        // routed as if no session existed.
        cancelHttp2UpdatesStream();
        http2Routing.reset();
        Http2UpdatesChannel.reset();
    }

    private boolean shouldUseHttp2ForRequest(SessionManagerRequest request) {
        String endpoint = request.getEndpoint();
        // join_lanvodex always goes through shouldRoute, even while a session is active.
        if (!SessionManager.isJoinLanvodexEndpoint(endpoint) && http2Routing.getSessionActive()) {
            // Once the HTTP/2 session is active, every non-join_lanvodex request uses it.
            return true;
        }
        String host = SessionManager.getInstance().getHostname();
        // A request reaches shouldRoute only when the session is inactive or the request is
        // join_lanvodex.
        boolean http2Enabled = Http2NetClient.isEnabled();
        boolean useHttp2 = http2Routing.shouldRoute(endpoint, http2Enabled);
        if (Debug.RVNetClient.logLevel <= 2) {
            logger.info("HTTP2 gate: endpoint=" + endpoint
                    + " host=" + host
                    + " enabled=" + http2Enabled
                    + " sessionActive=" + http2Routing.getSessionActive()
                    + " -> useHttp2=" + useHttp2);
        }
        return useHttp2;
    }

    /**
     * Tells whether a body fetch for this request goes over HTTP/2.
     */
    boolean shouldFetchBodyOverHttp2(SessionManagerRequest request) {
        return shouldUseHttp2ForRequest(request);
    }

    /**
     * Synchronously issues the request over HTTP/2 and wraps the result as an okhttp Response.
     * Returns null if the request was already cancelled.
     */
    Response fetchBodyOverHttp2(SessionManagerRequest request) {
        String uri = request.getRawEndpoint();
        if (uri == null) {
            uri = getPath(request);
        }
        String postString = request.getPostBody();
        boolean isGet = TextUtils.isEmpty(postString);
        if (Debug.RVNetClient.logLevel <= 2) {
            logger.info("HTTP2 request to " + request.getEndpoint()
                    + " (body=" + !isGet + ", sync) for request: " + request);
        }
        if (request.isCancelled()) {
            return null;
        }
        Http2RequestBodies.Http2Body body = null;
        if (!isGet) {
            body = buildHttp2ByteBody(request.getEndpoint(), postString, null);
        }
        long socketTimeout = request.getSocketTimeout();
        final Http2Transport.Http2Call call = Http2Transport.newCall(uri, body, null,
                socketTimeout > 0 ? socketTimeout : DEFAULT_READ_TIMEOUT);
        // Lets cancelNetworkRequest abort the in-flight call.
        request.setHttp2Canceller(call::cancel);
        // Blocks until the response headers arrive; the body is read later through result.source.
        Http2Transport.Http2Result result = call.execute();
        Request fakeRequest = new Request.Builder().url(uri).tag(uri).build();
        return new Response.Builder()
                .request(fakeRequest)
                .protocol(Protocol.HTTP_2)
                .code(result.code)
                .message(result.message)
                .body(ResponseBody.create(null, -1, result.source))
                .build();
    }

    /**
     * Issues an HTTP/2 request and brings it to completion, passing the response body to
     * processInput. A GET sends no body; a POST sends the same payload the SPDY path sends.
     * Returns null when the request failed before it was sent (the failure is already reported).
     */
    private Status handleResponseHttp2(SessionManagerRequest request) throws IOException {
        // Populate the query args exactly as the SPDY path does, then let makeQueryArgs stringify them onto the URI.
        String messageId = request.getMessageId();
        // Example: attempt 2 with last failure -2 adds retry_count=1 and retry_reason=-2 to the
        // URL built below.
        if (!TextUtils.isEmpty(messageId)) request.addQueryArg("message_id", messageId);
        if (request.getAttempt() > 1) request.addQueryArg("retry_count", Integer.toString(request.getAttempt() - 1));
        if (request.getLastFailure() != 0) request.addQueryArg("retry_reason", Integer.toString(request.getLastFailure()));
        if (request.getServerSentRetryCount() != 0) request.addQueryArg("server_retry_count", Integer.toString(request.getServerSentRetryCount()));

        String uri = request.getRawEndpoint();
        if (uri == null) uri = getPath(request);

        String endpoint = request.getEndpoint();
        String postString = request.getPostBody();
        byte[] postBinaryData = request.getBinaryData();
        boolean isGet = StringUtils.isEmpty(postString) && postBinaryData == null;

        MessageHeader.CONTENT_TYPES contentType = request.getContentType();
        boolean isPostMessage = endpoint != null && endpoint.startsWith("2/cs/post_message");
        boolean isAudioPost = MessageHeader.CONTENT_TYPES.AUDIO.equals(contentType) && isPostMessage;
        boolean isVideoPost = MessageHeader.CONTENT_TYPES.VIDEO.equals(contentType) && isPostMessage;
        boolean isImagePost = MessageHeader.CONTENT_TYPES.IMAGE.equals(contentType) && isPostMessage;
        boolean isUploadBody = "2/cs/upload_body".equals(endpoint);

        // Resuming a download rebuilds the URI with the cached size as offset, which also drops
        // any raw endpoint.
        if (isGet && contentType != null && contentType.isAudioOrUpdate()) {
            int offset = (int) AudioMessageCache.offlineSize(request.getMessageId());
            if (offset > 0) {
                request.getQueryArgs().remove("offset");
                request.addQueryArg("offset", Integer.toString(offset));
                uri = getPath(request);
                if (Debug.RVNetClient.logLevel <= 4) {
                    logger.warn("HTTP2: resuming get_body at offset " + offset);
                }
            }
        }

        Http2RequestBodies.Http2Body body = null;
        HeaderPlusBodyUploadInputStream audioStream = null;
        Map<String, String> extraHeaders = null;
        boolean durationHeadersSent = false;
        // Audio uploads fail early, with no call made, when the stream is missing, uploads are not
        // allowed yet, or the cached length is 0; each failure is reported here and null returned.
        if (isAudioPost) {
            String idOfMessage = request.getMessageId();
            HeaderPlusBodyUploadInputStream audioInputStream = AudioCache.getInstance()
                    .getInputStreamForMessageId(idOfMessage, postString);
            if (audioInputStream == null) {
                SessionManager.getInstance().didFailWithError(request, "Failed to get input stream",
                        RVNetClient.ERR_INPUT_STREAM_NOT_FOUND);
                return null;
            }
            if (!SessionManager.getInstance().canWeUploadAudio()) {
                SessionManager.getInstance().didFailWithError(request, "waiting for get Offset from server",
                        RVNetClient.ERR_UNKNOWN);
                return null;
            }
            int uploadOffset = AudioCache.getInstance().getUploadOffset(idOfMessage);
            if (uploadOffset > 0) {
                request.getQueryArgs().remove("offset");
                request.addQueryArg("offset", Integer.toString(uploadOffset));
                uri = getPath(request);
            }
            int overallLenHttp = AudioCache.getInstance().length(idOfMessage);
            if (overallLenHttp == 0) {
                logger.error("File length is zero - file has gone missing for request=" + request);
                SessionManager.getInstance().didFailWithError(request, "Failed to get input stream",
                        RVNetClient.ERR_CACHE_CORRUPT);
                return null;
            }
            // With a known length the duration goes in request headers; with -1 there are none,
            // and the success callback below reports the duration instead.
            if (overallLenHttp != -1) {
                extraHeaders = new HashMap<String, String>(2);
                extraHeaders.put("duration_ms", Integer.toString(audioInputStream.getDurationMs()));
                extraHeaders.put("duration_bytes", Integer.toString(overallLenHttp));
                durationHeadersSent = true;
            }

            // The upload stops once the request has been cancelled; the stream is closed when done.
            body = Http2RequestBodies.streaming(audioInputStream, -1, "application/octet-stream", true,
                    () -> request.isCancelled());
            audioStream = audioInputStream;
        } else if (isVideoPost) {
            // The builder is null here because buildHttp2Body does not use it.
            Http2RequestBodies.Http2Body built =
                    new VideoFileUploadRequestHandler(request, 0, null).buildHttp2Body();
            body = built;
        } else if (isImagePost) {
            Http2RequestBodies.Http2Body built =
                    new ImageFileUploadRequestHandler(request, 0, null).buildHttp2Body();
            body = built;
        } else if (isUploadBody) {
            Http2RequestBodies.Http2Body built =
                    new VideoThumbnailFileUploadRequestHandler(request, 0, null).buildHttp2Body();
            body = built;
        } else if (!isGet) {
            body = buildHttp2ByteBody(endpoint, postString, postBinaryData);
            // update_addressbook sends its body deflated, so the server is told through
            // Content-Encoding.
            if ("4/cs/update_addressbook".equals(endpoint)) {
                extraHeaders = Collections.singletonMap("Content-Encoding", "deflate");
            }
        }

        // Apply the same modified-since contract used by the SPDY request builder.
        if (!StringUtils.isEmpty(request.getModifiedSince())) {
            Map<String, String> merged = new HashMap<String, String>(4);
            if (extraHeaders != null) merged.putAll(extraHeaders);
            merged.put("If-Modified-Since", request.getModifiedSince());
            extraHeaders = merged;
        }
        // Timeouts are 60 s for join_lanvodex, 110 s for /2/updates and 60 s for /3/cs/timeline;
        // other requests use their own socket timeout, or 30 s without one.
        long timeout = DEFAULT_READ_TIMEOUT;
        if (SessionManager.isJoinLanvodexEndpoint(endpoint)) {
            timeout = HTTP2_JOIN_LANVODEX_READ_TIMEOUT;
        } else if ("/2/updates".equals(endpoint)) {
            timeout = 110000L;
        } else if ("/3/cs/timeline".equals(endpoint)) {
            timeout = PUSHED_TIMELINE_READ_TIMEOUT;
        } else {
            long socketTimeout = request.getSocketTimeout();
            if (socketTimeout > 0) timeout = socketTimeout;
        }

        if (Debug.RVNetClient.logLevel <= 2) {
            logger.info("HTTP2 request to " + request.getEndpoint() + " (body=" + (body != null) +
                    ") for request: " + request);
        }
        // join_lanvodex returns after its first JSON object, so the call completes while the server
        // keeps the stream open.
        boolean isJoinLanvodex = SessionManager.isJoinLanvodexEndpoint(endpoint);
        final Http2Transport.Http2Call call =
                Http2Transport.newCall(uri, body, extraHeaders, timeout);
        // Lets cancelNetworkRequest abort the call while it waits for data.
        request.setHttp2Canceller(call::cancel);

        Http2Transport.Http2Result result = call.execute();
        Status st;
        try {
            int code = result.code;
            st = new Status(result.message, code);
            BufferedSource bufferedSource = result.source;

            // A cancel noticed here throws; the finally block still closes the result and clears
            // the canceller.
            if (request.isCancelled()) {
                throw new IOException("Request has been cancelled - " + request);
            }

            if (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_BAD_REQUEST) {
                request.setDataSource(bufferedSource);
                // join_lanvodex stops reading after its first JSON object, so this call returns
                // while the stream stays open on the server.
                st = processInput(request, bufferedSource, null, isJoinLanvodex);
            } else {
                String retryAfterSeconds = result.retryAfter;
                if (retryAfterSeconds != null) {
                    logger.warn("HTTP2 got a retry after: " + retryAfterSeconds + " seconds");
                    try {
                        request.setRetryAfter(Integer.parseInt(retryAfterSeconds) * 1000);
                    } catch (NumberFormatException nfe) {
                        request.setRetryAfter(0);
                    }
                } else {
                    request.setRetryAfter(0);
                }
                logger.error("HTTP2: err code=: " + code + " for " + request.getEndpoint());
                final List<String> lines = IOUtils.readLines(new InputStreamReader(bufferedSource.inputStream()));
                StringBuilder responseStr = new StringBuilder();
                for (String line : lines) {
                    responseStr.append(line);
                }
                st.error = true;
                st.msg = responseStr.toString();
            }
        } finally {
            // Runs after processInput has consumed the body, and also on error or cancel, so the
            // stream is always released.
            result.close();
            request.setHttp2Canceller(null);
        }
        // Without duration headers, SessionManager is told about the finished audio upload here.
        if (isAudioPost && !durationHeadersSent && !st.error && !request.isCancelled() && audioStream != null) {
            SessionManager.getInstance().onHttp2AudioUploadSucceeded(request, audioStream.getDurationMs());
        }
        return st;
    }

    /**
     * The JSON endpoints send the post string as is. Other bodies get a CRLF, then the binary
     * data, and update_addressbook then deflates the whole payload, binary included. Example: "x"
     * with 3 binary bytes gives "x\r\n" + 3 bytes, 6 in all, before compression.
     */
    private Http2RequestBodies.Http2Body buildHttp2ByteBody(String endpoint, String postString, byte[] postBinaryData) {
        try {
            if (SessionManager.isJoinLanvodexEndpoint(endpoint) ||
                    StringUtils.equalsAny(endpoint, "ss/keys/1", "/ss/keys/get/1") ||
                    AGE_SIGNALS_URI.equals(endpoint)) {
                return Http2RequestBodies.bytes(postString.getBytes("UTF8"), "application/json");
            }

            String body = postString == null ? "" : postString; // POST body may be empty when binary data carries the payload.
            body = body.length() < 2 || !body.endsWith("\r\n") ? body + "\r\n" : body;
            byte[] postPart = body.getBytes("UTF8");
            if (postBinaryData != null) { // Append binary data to the end
                byte[] combined = new byte[postPart.length + postBinaryData.length];
                System.arraycopy(postPart, 0, combined, 0, postPart.length);
                System.arraycopy(postBinaryData, 0, combined, postPart.length, postBinaryData.length);
                postPart = combined;
            }
            if ("4/cs/update_addressbook".equals(endpoint)) {
                postPart = deflate(postPart);
            }
            return Http2RequestBodies.bytes(postPart, "application/octet-stream");
        } catch (UnsupportedEncodingException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Loops until the deflater reports finished, because one deflate call can fill the 8 KB
     * buffer; end() frees the native zlib memory.
     */
    private static byte[] deflate(byte[] bytes) {
        Deflater deflater = new Deflater();
        deflater.setInput(bytes);
        deflater.finish();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        while (!deflater.finished()) {
            int offset = deflater.deflate(buffer);
            outputStream.write(buffer, 0, offset);
        }
        deflater.end();
        return outputStream.toByteArray();
    }

    /**
     * Parses one CRLF-terminated object and hands it to SessionManager. Parse errors are logged
     * and dropped, and the buffer is wiped on every path so the next object starts empty.
     */
    private void emitUsingJacksonParser(SessionManagerRequest request, ByteArrayList jsonBuffer, ObjectMapper parser) {
        // Buffers of two bytes or fewer, such as a bare "\r\n", are skipped without parsing.
        if (jsonBuffer.size() <= 2) {
            logger.warn("Ignoring empty response body for endpoint " + request.getEndpoint());
            return;
        }
        try {
            JSONObject json;
            if (parser != null) {
                json = parser.readValue(jsonBuffer.getContents(), 0, jsonBuffer.size(), JSONObject.class);
            } else {
                String jsonStr = new String(jsonBuffer.getContents(), 0, jsonBuffer.size(), "UTF-8");
                json = new JSONObject(jsonStr);
            }
            // For join_lanvodex the raw bytes are kept and the auth results are parsed before the
            // generic JSON callback sees the object.
            if (SessionManager.isJoinLanvodexEndpoint(request.getEndpoint())) {
                // join_lanvodex results are parsed as auth first, before the generic JSON
                // callback.
                request.setResponseData(jsonBuffer);
                SessionManager.getInstance().parseAuthResults(request, json);
            }
            SessionManager.getInstance().didReceiveJSONObject(request, json);
        } catch (Exception e) {
            logger.error("Exception happened while parsing JSON: " + UtilsTrace.toStackTrace(e));
        } finally {
            jsonBuffer.wipe();
        }
    }

    private Status processInput(SessionManagerRequest request, BufferedSource ostream, Headers respheader) throws IOException {
        return processInput(request, ostream, respheader, false);
    }

    /**
     * Reads the source in 4 KB segments until it ends and either emits CRLF-delimited JSON objects
     * or forwards binary chunks, depending on the scan mode. The mode starts from the request and
     * can switch to binary mid-stream. In JSON mode the returned message is the text left after
     * the last object.
     */
    private Status processInput(SessionManagerRequest request, BufferedSource ostream, Headers respheader, boolean returnAtFirstJsonObject) throws IOException {
        byte[] socketBuf = new byte[4096];
        int bytesRead;
        int scanMode = request.getScanMode();
        ByteArrayList preBoundaryBuffer = new ByteArrayList(4 * 1024);

        ObjectMapper parser = PerThreadParserHolder.getMapperInstance();
        // A one-element array so lookForObjectBoundary can carry a trailing '\r' across segments.
        boolean[] suspectCRLF = {false};
        while ((bytesRead = ostream.read(socketBuf, 0, socketBuf.length)) != -1) {
            // After a cancel, later segments are read and dropped until the source ends or is
            // closed by cancelNetworkRequest.
            if (!request.isCancelled()) {
                if (scanMode == SCAN_MODE_JSON) {
                    int numBytesWrittenToPreBuffer = lookForObjectBoundary(request, socketBuf, bytesRead, suspectCRLF, preBoundaryBuffer, parser);
                    // A non-zero offset means an object was completed in this segment, so the
                    // join_lanvodex HTTP/2 call can finish without waiting for the server to end the
                    // stream.
                    if (returnAtFirstJsonObject && numBytesWrittenToPreBuffer > 0) {
                        if (Debug.RVNetClient.logLevel <= 2) {
                            logger.info("HTTP2: first object delivered, ending read for " + request.getEndpoint());
                        }
                        return new Status(preBoundaryBuffer.toString(), HttpURLConnection.HTTP_OK);
                    }
                } else if (scanMode == SCAN_MODE_JSON_THEN_BINARY) {
                    int sysOffset = lookForObjectBoundary(request, socketBuf, bytesRead, suspectCRLF, preBoundaryBuffer, parser);
                    // Example: a 4096-byte segment whose JSON header ends at offset 300 moves
                    // bytes 300 to 4095 to the front, and the remaining 3796 bytes go out as the
                    // first binary chunk.
                    if (sysOffset > 0 && request.getScanMode() == RVNetClient.SCAN_MODE_BINARY) {
                        System.arraycopy(socketBuf, sysOffset, socketBuf, 0, socketBuf.length - sysOffset);
                        bytesRead -= sysOffset;
                        scanMode = SCAN_MODE_BINARY;
                    }
                }

                if (request.isCancelled()) {
                    if (Debug.RVNetClient.logLevel <= 2) {
                        logger.info("Request has been cancelled, returning! Request=" + request);
                    }
                    return new Status(preBoundaryBuffer.toString(), HttpURLConnection.HTTP_OK);
                }

                if (scanMode == SCAN_MODE_BINARY) {
                    // socketBuf is reused for the next read, so SessionManager must copy the bytes
                    // it keeps.
                    SessionManager.getInstance().didReceiveChunk(request, bytesRead, socketBuf);
                }
            }
        }
        Status st = new Status("", HttpURLConnection.HTTP_OK);
        // The message is filled only if the request is still in JSON mode; binary bodies return an
        // empty message.
        if (request.getScanMode() == SCAN_MODE_JSON) {
            st.msg = preBoundaryBuffer.toString();
        }
        if (Debug.RVNetClient.logLevel <= 2) {
            logger.info("Request Completed " + request.toString());
        }

        return st;
    }

    /**
     * Looks for the boundary indicating the complete end of a JSON object from within a sequence of
     * bytes, and emits every complete object found.
     *
     * Note that one concern is if the CRLF is split across segments. For example, "...\r" could
     * appear at the end of one segment followed by "\n..." at the start of the next.
     * We guard against this by remembering a \r at the end of the buffer; if a subsequent segment
     * starts with \n, the object is emitted at that point.
     *
     * @param socketBuf       The bytes in which to look for the boundary
     * @param bytesInSegment  The number of bytes that are populated in the previous argument
     * @param suspectCRLF     Set to true if the segment ends with \r. If the next buffer starts
     *                        with \n this will be taken as the boundary.
     * @param preJSONBuffer   The buffer of bytes preceding the boundary. This value will be set by this
     *                        routine.
     * @param parser          The parser used for the emitted objects, or null to use the fallback.
     * @return                The offset in socketBuf just past the last boundary found.
     */
    private int lookForObjectBoundary(SessionManagerRequest request, byte[] socketBuf, int bytesInSegment,
                                      boolean[] suspectCRLF, ByteArrayList preJSONBuffer, ObjectMapper parser) {
        // segSegLen is the length of the object being completed; sysOffset is where the next
        // object starts.
        int segSegLen = 0;
        int sysOffset = 0;
        //We were unsure of the previous one ended in CRLF check for a LF
        if (suspectCRLF[0] == true && 10 == socketBuf[sysOffset]) {
            // The split CRLF is completed by this segment's first byte, and the object is emitted
            // with its '\n'.
            preJSONBuffer.appendBytes(socketBuf, 0, 1);
            sysOffset++;
            emitUsingJacksonParser(request, preJSONBuffer, parser);
        }
        // Reset even when the first byte was not '\n'; a '\r' not followed by '\n' is then
        // ordinary data.
        suspectCRLF[0] = false;

        for (int i = sysOffset; i < bytesInSegment; i++) {
            //scan for CRLF delimiters
            if (13 == socketBuf[i]) {
                //we need to check the boundary that is one past the bytes
                if (i == bytesInSegment - 1) {
                    // A '\r' as the last byte is still appended to the buffer by the code below,
                    // so only the '\n' is left for the next segment.
                    suspectCRLF[0] = true; //set this to true, we will check it next time around
                    break;
                } else if (10 == socketBuf[i + 1]){
                    // Example: segment "{a}\r\n{b" finds '\r' at 3, appends bytes 0 to 4, emits
                    // "{a}\r\n", and moves sysOffset to 5.
                    segSegLen = (i + 2) - sysOffset;
                    preJSONBuffer.appendBytes(socketBuf, sysOffset, segSegLen);
                    emitUsingJacksonParser(request, preJSONBuffer, parser);
                    sysOffset = i + 2;
                    // Stops scanning once an emitted object has switched the request to binary,
                    // leaving the rest to processInput.
                    if (request.getScanMode() == RVNetClient.SCAN_MODE_BINARY) {
                        break;
                    }
                }
            }
        }

        int bytesLeft = bytesInSegment - sysOffset;
        // Bytes after the last boundary, "{b" in the example above, stay buffered as the start of
        // the next object.
        preJSONBuffer.appendBytes(socketBuf, sysOffset, bytesLeft);

        return sysOffset;
    }


    /**
     * Outcome of one connection's PING: a positive RTT with none of the flags set counts as
     * success, and all flags false with RTT -1 counts as unanswered.
     */
    protected static class LanvodexPing {
        boolean timedOut = false;
        boolean cancelled = false;
        boolean interrupted = false;
        long rttNs = -1;

        public boolean isSuccessfull() {
            return rttNs > 0 && !timedOut && !cancelled && !interrupted;
        }
    }

    /**
     * Disposition of a single keepalive PING tick.
     */
    enum PingVerdict {
        /** At least one PING succeeded -> success accounting. */
        ALIVE,
        /** Dead connection: at least one PING timed out and none succeeded -> re-handshake. */
        DEAD,
        /** No PING answered and none timed out, or none attempted -> skip the tick WITHOUT
         *  incrementing keepalivePingCount. */
        SKIP
    }

    /**
     * Classifies one keepalive tick from the per-connection PING results. An empty result list
     * is neutral.
     *
     * @param pings one entry per attempted PING, across all pooled connections
     * @return the verdict driving the keepalive count / re-handshake logic
     */
    @VisibleForTesting
    static PingVerdict pingVerdict(List<LanvodexPing> pings) {
        // Examples: an empty list gives SKIP; a timed-out PING plus a successful one gives ALIVE;
        // a timed-out one plus a cancelled one gives DEAD; a single cancelled or interrupted PING
        // gives SKIP.
        if (pings.isEmpty()) return PingVerdict.SKIP;
        boolean sawTimeout = false;
        for (LanvodexPing ping : pings) {
            if (ping.isSuccessfull()) return PingVerdict.ALIVE;
            if (ping.timedOut) sawTimeout = true;
        }
        return sawTimeout ? PingVerdict.DEAD : PingVerdict.SKIP;
    }

    public List<LanvodexPing> pingLanvodex() {
        List<LanvodexPing> pings = new ArrayList<LanvodexPing>();
        // No PING is sent while the HTTP/2 session is active or without an active connection.
        if (http2Routing.getSessionActive() || !hasActiveConnection()) return pings;

        ConnectionPool pool = spdyClient.getConnectionPool();
        if (pool == null) return pings;

        // PINGs go out on every pooled SPDY connection; each result is then waited for in turn, so
        // three silent connections can block about 15 s.
        List<Ping> okPings = pool.executePingOnAllConnections();
        if (okPings == null || okPings.isEmpty()) return pings;
        for (Ping ping: okPings) {
            if (ping == null) continue;
            LanvodexPing p = new LanvodexPing();
            try {
                // The branches below map -1 to cancelled and -2 to timed out; any other
                // non-positive value leaves the PING unanswered.
                long pingTimeNs = ping.roundTripTime(PING_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
                if (pingTimeNs > 0) {
                    p.rttNs = pingTimeNs;
                } else if (pingTimeNs == -1) {
                    p.cancelled = true;
                } else if (pingTimeNs == -2) {
                    p.timedOut = true;
                }
            } catch (InterruptedException e) {
                p.interrupted = true;
                // The interrupt flag is restored so the cancelled keepalive task can see it.
                Thread.currentThread().interrupt();
                logger.warn("KEEP_ALIVE_PING: Interrupted while waiting for PING response");
                Utils.handleException(logger, new Exception("KEEP_ALIVE_PING: Interrupted while waiting for PING response"));
            }
            pings.add(p);
        }
        return pings;
    }

    public List<Long> getLastSpdyFrameTs() {
        // Returns an empty list when there is no active connection.
        return hasActiveConnection()
            ? this.spdyClient.getConnectionPool().getListofLastFrameTsInMsOnAllConnections()
            : new ArrayList<Long>();
    }

    /**
     * Test if there is an active connection.
     */
    public boolean hasActiveConnection() {
        // Without an HTTP/2 session, a SPDY client must exist and its pool must hold an active
        // connection.
        if (http2Routing.getSessionActive()) {
            // The HTTP/2 session is the active transport: connected iff its updates stream
            // is still open.
            return Http2UpdatesChannel.isOpen();
        }
        return this.spdyClient != null && this.spdyClient.getConnectionPool().hasActiveConnections();
    }

    /**
     * Evicts all HTTP/2 connections held by the transport.
     */
    public void evictHttp2Connections() {
        Http2Transport.evictConnections();
    }

    /**
     * The order matters. join_lanvodex is marked cancelled first, so the failures caused by the
     * teardown below are not reported for it. HTTP/2 state goes next, then every SPDY connection
     * is evicted, a "join_lanvodex_kill|" counter with the reason is recorded, and the join request
     * is cancelled and dropped.
     */
    public void disconnectFromLanvodex(String everythingCausedGoodBy) {
        // Marked first so failures caused by the teardown below are not reported for
        // join_lanvodex.
        markJoinLanvodexForDeath();
        cancelHttp2UpdatesStream();
        cancelHttp2JoinLanvodex();
        evictHttp2Connections();

        ConnectionPool cp = spdyClient.getConnectionPool();
        if (cp != null) {
            int conn = cp.getConnectionCount();
            if (Debug.RVNetClient.logLevel <= 4) {
                logger.warn("In leaveLanvodexNetwork we have " + conn + " connections");
            }
            // Closes every pooled SPDY connection, including ones used by other requests in
            // flight.
            cp.evictAll();
            if (Debug.RVNetClient.logLevel <= 4) {
                logger.warn("After leaveLanvodexNetwork we have " + cp.getConnectionCount() + " connections");
            }
        }

        // Counts each disconnect under its reason, for example
        // "join_lanvodex_kill|destroy_instance_kill" from destroy.
        LanvodexMetrics.addMetrics(new LanvodexMetrics
                .LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_COUNTER, "join_lanvodex_kill|" + everythingCausedGoodBy, 1));

        leaveLanvodexNetwork();
    }

    /**
     * Closing the data source breaks a read blocked on the open join_lanvodex response.
     */
    private void leaveLanvodexNetwork() {
        if (joinLanvodexReq != null) {
            // The cancelled flag is set before call.cancel, so the dispatch task treats the
            // resulting IOException as a cancel and does not report it.
            joinLanvodexReq.setCancelled(true);
            Call call = (Call) joinLanvodexReq.getNetworkRequestObject();
            if (call != null) {
                if (Debug.RVNetClient.logLevel <= 8) {
                    logger.error("Cancelling join_lanvodex call in okhttp.." + "request=" + joinLanvodexReq);
                }

                call.cancel();
            }
            if (joinLanvodexReq.getDataSource() != null) {
                try {
                    joinLanvodexReq.getDataSource().close();
                } catch (IOException e) {
                    if (Debug.RVNetClient.logLevel <= 8) {
                        logger.error("Exception closing input stream of request=" + joinLanvodexReq + " ex; " + UtilsTrace.toStackTrace(e));
                    }
                }
            }
            // Dropped so the next join starts clean and a second disconnect does nothing here.
            joinLanvodexReq = null;
            if (Debug.RVNetClient.logLevel <= 4) {
                logger.warn("Join Lanvodex is now nulled out ");
            }
        }
    }

    public void markJoinLanvodexForDeath() {
        // Only flags the request; the call and its stream stay open until leaveLanvodexNetwork.
        if (null != joinLanvodexReq) {
            joinLanvodexReq.setCancelled(true);
        }
    }

    /**
     * Aborts a request by cancelling its SPDY call, running its HTTP/2 canceller and closing its
     * source and sink. It does not set the cancelled flag; callers that want the failures
     * suppressed set it first.
     */
    public void cancelNetworkRequest(SessionManagerRequest mRequest) {
        if (Debug.RVNetClient.logLevel <= 4) {
            logger.warn("Canceling call object for request=" + mRequest);
        }

        Call call = (Call) mRequest.getNetworkRequestObject();

        if (call != null) {
            call.cancel();
        }

        // Cancelling a SPDY call alone does not count as signalled; only a canceller, a source or
        // a sink does.
        boolean signalled = false;

        // Break any blocking read on an HTTP/2 call
        Runnable http2Canceller = mRequest.getHttp2Canceller();
        if (http2Canceller != null) {
            http2Canceller.run();
            signalled = true;
        }

        if (mRequest.getDataSource() != null) {
            try {
                mRequest.getDataSource().close();
            } catch (IOException e) {
                if (Debug.RVNetClient.logLevel <= 8) {
                    logger.error("Exception closing input stream of request=" + mRequest + " ex; " + UtilsTrace.toStackTrace(e));
                }
            }
            signalled = true;
        }

        if (mRequest.getDataSink() != null) {
            // We have an upload (either normal or streaming), close it
            try {
                mRequest.getDataSink().close();
            } catch (IOException e) {
                if (Debug.RVNetClient.logLevel <= 8) {
                    logger.error("Exception closing output stream of request=" + mRequest + " ex; " + UtilsTrace.toStackTrace(e));
                }
            }
            signalled = true;
        }

        // Body fetches, with or without the leading slash, are reported as 206 failures on cancel,
        // so SessionManager treats the body as partial.
        if (mRequest.getEndpoint().equals("get_body") ||
                mRequest.getEndpoint().equals("/get_body")) {
            SessionManager.getInstance().didFailWithError(mRequest, "Cancelled", HttpURLConnection.HTTP_PARTIAL);
        }

        // Guard against bugs in other components that failed to signal completion properly
        if (!signalled) {
            if (Debug.RVNetClient.logLevel <= 4) {
                logger.warn("Signalling completiong because request had no input or output streams, and thus was never submitted to RVNetClient");
            }
            // With nothing to close, no writer or reader will signal completion, so it is
            // signalled here.
            mRequest.signalCompletion();
        }
    }
}
